/*
 * Handles the notification's toggle button. It reads the "enabled" value NotifiService stored,
 * writes it under the current package's key, and calls RotationHelper to enable or disable
 * auto-rotate. It then restarts NotifiService so the notification shows the new state, and stops
 * itself.
 */
package jp.gartenia.android.autorotatecontrolpro;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;

import helpers.RotationHelper;

public class NotifiSwitchService extends Service {

    public boolean enabled = false;
    public SharedPreferences prefs = null;
    public static Context appContext;

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, final int flags, final int startId) {
        // Enters the foreground under id 111111, shared with DetectService and
        // PermissionAutobackService.
        startForeground(111111, RotationHelper.getForegroundNotificationBuilder(getApplicationContext()).build());
        appContext = getApplicationContext();
        prefs = getSharedPreferences("app", MODE_MULTI_PROCESS);
        // A missing key reads false, which disables auto-rotate for the current package.
        enabled = prefs.getBoolean("enabled", false);
        if (!enabled) {
            final SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean(prefs.getString("current_package_name", "test"),false);
            editor.apply();
        RotationHelper.disableAutoRotate(appContext);}
        else {final SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean(prefs.getString("current_package_name", "test"),true);
            editor.apply();
            RotationHelper.enableAutoRotate(appContext);}

        // The new choice is already stored before NotifiService starts, so the rebuilt
        // notification shows it.
        try {Intent intent0 = new Intent(getApplicationContext(), NotifiService.class);
            startService(intent0);} catch (Exception e) {e.getStackTrace();}
        try {
            stopSelf();
        } catch (Exception e) {e.getStackTrace();}

        // The work is one-shot, so the service is not restarted after being killed.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(final Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
