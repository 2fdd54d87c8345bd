/*
 * Restarts the app's services after this app is updated, in the same way StartupReceiver does. It
 * starts DetectService when dousatyuu is true and adds NotifiService when notification is also
 * true, and both flags default to true.
 */
package jp.gartenia.android.autorotatecontrolpro;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

public class UpdateBroadcastReceiver extends BroadcastReceiver
{
    public Context context;
    public SharedPreferences prefs = null;

    @Override
    public void onReceive(final Context context, Intent intent)
    {


        // Any other action that reaches this receiver is ignored. ACTION_MY_PACKAGE_REPLACED is
        // delivered only to the app that was replaced.
        if (Intent.ACTION_MY_PACKAGE_REPLACED.equals(intent.getAction())) {
            try
            {
                this.context = context;
                prefs = context.getSharedPreferences("app", Context.MODE_MULTI_PROCESS);

                if (prefs.getBoolean("dousatyuu", true)) {
                    this.context.startForegroundService(new Intent(this.context.getApplicationContext(), DetectService.class));

                    if (prefs.getBoolean("notification", true)) {
                        this.context.startForegroundService(new Intent(this.context.getApplicationContext(), NotifiService.class));
                    }
                }
            } catch (Exception e)
            {
                e.getStackTrace();
            }
        }
    }
}
