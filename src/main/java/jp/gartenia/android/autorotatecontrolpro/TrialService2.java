/*
 * Handles a tap on TrialService's notification. It goes foreground, stops TrialService, and then
 * opens the store page for the package name returned by RotationHelper.getStorePackageName().
 * Because it returns START_STICKY, a restart by the system repeats these steps.
 */
package jp.gartenia.android.autorotatecontrolpro;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.IBinder;

import helpers.RotationHelper;

public class TrialService2 extends Service
{

    public SharedPreferences prefs = null;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }


    @Override
    public void onCreate() {
        super.onCreate();
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
            startForeground(111111, RotationHelper.getForegroundNotificationBuilder(getApplicationContext()).build());

            prefs = getSharedPreferences("app", MODE_MULTI_PROCESS);

            try
            {
                // Stopping TrialService also removes its foreground notification, so that
                // notification is gone by the time the store page opens.
                stopService(new Intent(getApplicationContext(), TrialService.class));
            }catch(Exception e)
            {
                e.getStackTrace();
            }

            try
            {
                Uri uri = Uri.parse("market://details?id="+ RotationHelper.getStorePackageName());
                Intent intent2 = new Intent(Intent.ACTION_VIEW, uri);
                intent2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // FLAG_ACTIVITY_NEW_TASK is required to start an activity from a service context.
                // If no store app is installed, startActivity throws and the exception is caught.
                startActivity(intent2);
            } catch (Exception e) {
                e.getStackTrace();
            }


            return START_STICKY;
    }
}
