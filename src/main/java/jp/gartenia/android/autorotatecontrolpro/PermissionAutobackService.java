/*
 * Polls every 700 ms after the user is sent to grant a permission, and brings the main activity
 * back to the front once it is granted. The start intent's boolean extras choose one poll, checked
 * in this order: "system" (writing system settings), "overlay" and "usage" (usage-stats access).
 * "save" matters only to the usage poll, where it also sets "app_betsu" and
 * "syokai_permission_ok_zumi". Each start cancels any earlier timer; on success the timer is
 * cancelled, and only the usage poll also stops the service.
 */
package jp.gartenia.android.autorotatecontrolpro;

import android.annotation.TargetApi;
import android.app.AppOpsManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;

import java.util.Timer;
import java.util.TimerTask;

import helpers.RotationHelper;

public class PermissionAutobackService extends Service {

    public SharedPreferences prefs = null;
    public boolean overlayRequested = false;
    public boolean saveRequested = false;
    public boolean systemRequested = false;
    public boolean usageRequested = false;
    public Handler handler;
    public Timer timer;
    public String channelId= "my_channel_id_0111111";
    public static Context appContext;
    /**
     * This class only ever clears it, in each poll's success branch.
     */
    public static boolean usagePending;
    /**
     * Starts true and is overwritten by every checkOverlayPermission call.
     */
    public static boolean overlayGranted = true;

    @Override
    public void onCreate() {
        super.onCreate();
        prefs = getSharedPreferences("app", MODE_MULTI_PROCESS);
    }

    @Override
    public int onStartCommand(Intent intent, final int flags, final int startId) {
        appContext = this;
        prefs = getSharedPreferences("app", MODE_MULTI_PROCESS);
        startForeground(111111, RotationHelper.getForegroundNotificationBuilder(getApplicationContext()).build());
        // The flags are read fresh on each start; a missing extra reads false.
        overlayRequested = intent.getBooleanExtra("overlay", false);
        saveRequested = intent.getBooleanExtra("save", false);
        systemRequested = intent.getBooleanExtra("system", false);
        usageRequested = intent.getBooleanExtra("usage", false);

        // When several extras are true, "system" wins over "overlay", which wins over "usage";
        // with none set, no poll starts.
        if(systemRequested) {
            startSystemPolling();
        } else if (overlayRequested) {
            startOverlayPolling();
        } else if (usageRequested) {
            startUsagePolling();
        }
        // Not restarted after being killed, since a restart would carry none of the extras.
        return START_NOT_STICKY;
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    public boolean checkUsagePermission() {
        final AppOpsManager appOps = (AppOpsManager) getSystemService(Context.APP_OPS_SERVICE);
        int mode = appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS,
                android.os.Process.myUid(), getPackageName());

        boolean granted = mode == AppOpsManager.MODE_ALLOWED;
        return granted;
    }

    public static boolean checkWriteSettings(final PermissionAutobackService context) {
        return context.canWriteSettings();
    }

    public boolean checkOverlayPermission() {
        // Stores the result in the static overlayGranted as a side effect, then returns it.
        return overlayGranted = Settings.canDrawOverlays(this);
    }

    public final boolean canWriteSettings() {
        return Settings.System.canWrite(this);
    }

    public void startUsagePolling() {
        try {
            // The Handler is bound to the thread calling this method, and each tick posts its
            // check to it.
            handler = new Handler();
            // A later start command replaces the poll, so the earlier timer is cancelled first.
            if (timer != null) timer.cancel();
            timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            try {

                                // The timer is cancelled before the launch so later ticks do not
                                // open the main activity again.
                                if (checkUsagePermission()) {
                                    usagePending = false;
                                    if (timer != null) {
                                        timer.cancel();
                                        timer = null;
                                    }

                                    if (saveRequested) {
                                        prefs =  getSharedPreferences("app", MODE_MULTI_PROCESS);
                                        SharedPreferences.Editor editor = prefs.edit();
                                        editor.putBoolean("app_betsu", true);
                                        editor.putBoolean("syokai_permission_ok_zumi", true);
                                        editor.apply();
                                    }
                                    Intent launchIntent = new Intent(PermissionAutobackService.this.getApplicationContext(), AutoRotateMainActivityNew.class);
                                    // Starting an activity from a service context needs
                                    // FLAG_ACTIVITY_NEW_TASK.
                                    launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    startActivity(launchIntent);
                                    // Stopping here leads to onDestroy; the overlay and
                                    // write-settings polls do not stop the service.
                                    stopSelf();
                                }
                            } catch (Exception e) {}
                        }
                    });
                }
            }, 0L, 700L);
        } catch (Exception e) {
            e.getStackTrace();
        }
    }


    public void startOverlayPolling() {
        try {
            handler = new Handler();
            // A later start command replaces the poll, so the earlier timer is cancelled first.
            if (timer != null) timer.cancel();
            timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            try {

                                // On success only the timer ends; the service itself keeps
                                // running.
                                if (checkOverlayPermission()) {
                                    usagePending = false;
                                    if (timer != null) {
                                        timer.cancel();
                                        timer = null;
                                    }
                                    Intent launchIntent = new Intent(PermissionAutobackService.this.getApplicationContext(), AutoRotateMainActivityNew.class);
                                    launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    startActivity(launchIntent);
                                }
                            } catch (Exception e) {}
                        }
                    });
                }
            }, 0L, 700L);
        } catch (Exception e) {
            e.getStackTrace();
        }
    }



    public void startSystemPolling() {
        try {
            handler = new Handler();
            // A later start command replaces the poll, so the earlier timer is cancelled first.
            if (timer != null) timer.cancel();
            timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            try {

                                // Checks through the static wrapper, which calls
                                // Settings.System.canWrite on this service.
                                if (checkWriteSettings(PermissionAutobackService.this)) {
                                    usagePending = false;
                                    if (timer != null) {
                                        timer.cancel();
                                        timer = null;
                                    }
                                    Intent launchIntent = new Intent(PermissionAutobackService.this.getApplicationContext(), AutoRotateMainActivityNew.class);
                                    launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    startActivity(launchIntent);
                                }
                            } catch (Exception e) {}
                        }
                    });
                }
            }, 0L, 700L);
        } catch (Exception e) {
            e.getStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            // Covers a poll still running when the service is destroyed.
            if (timer != null) {
                timer.cancel();
                timer = null;
            }
        } catch (Exception e) {
            e.getStackTrace();
        }
    }


    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
