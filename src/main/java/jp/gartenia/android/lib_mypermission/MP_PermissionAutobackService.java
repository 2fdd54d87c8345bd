/*
 * Waits in the foreground while the user is away on a system settings screen, and brings
 * MP_PermissionActivity back once the requested permission is granted. onStartCommand reads one
 * boolean extra per permission kind plus an access_package string. startPolling then runs a Timer
 * every 500 ms whose task posts checkAndLaunch to a main-thread Handler. checkAndLaunch watches
 * only the first true flag, in the order overlay, usage, system, storage, location, bluetooth,
 * manage_external_storage, access, notification. When that permission's check passes, it clears
 * launchPending, cancels the timer and launches the activity.
 */
package jp.gartenia.android.lib_mypermission;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;

import java.util.Timer;
import java.util.TimerTask;

@SuppressLint("NewApi")
public class MP_PermissionAutobackService extends Service
{
    /**
     * There is one flag per permission kind, each filled from its intent extra in onStartCommand.
     * Only the first true flag in checkAndLaunch's order is watched.
     */
    public boolean notificationPermission = false;
    public boolean overlayPermission = false;
    public boolean usagePermission = false;
    public boolean systemPermission = false;
    public boolean storagePermission = false;
    public boolean locationPermission = false;
    public boolean bluetoothPermission = false;
    public boolean manageStoragePermission = false;
    public boolean accessPermission = false;
    /**
     * Set to the service itself in onStartCommand and passed to the PermissionUtils checks.
     */
    public Context context;
    /**
     * Static, so it is shared with other classes. This service only ever sets it to false, at the
     * moment it launches the activity.
     */
    public static boolean launchPending;
    /**
     * Created by startPolling and set back to null whenever it is cancelled, so a null value means
     * no poll is running.
     */
    public Timer timer;
    /**
     * Created in startPolling on the calling thread, which is the main thread when called from
     * onStartCommand, so the checks posted to it run on the main thread.
     */
    public Handler handler;
    /**
     * Holds the package passed to the access check. After onStartCommand it is empty rather than
     * null when the extra is absent.
     */
    public String accessPackage = "";

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Goes foreground once per service instance, before any start command is handled. Later
        // start commands only refresh the flags and restart the poll.
        startForeground(111111, PermissionUtils.getForegroundNotificationBuilder(getApplicationContext()).build());
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        try
        {
            // The Timer runs its own thread, so without this cancel the poll would keep posting
            // checks after the service is gone.
            if (timer != null)
            {
                timer.cancel();
                timer = null;
            }
        } catch (Exception e)
        {
            e.getStackTrace();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        context = this;
        // Each start command overwrites every flag, with a missing extra giving false. A flag set
        // by an earlier request is therefore cleared unless the new intent sends it again.
        notificationPermission = intent.getBooleanExtra("notification", false);
        overlayPermission = intent.getBooleanExtra("overlay", false);
        usagePermission = intent.getBooleanExtra("usage", false);
        systemPermission = intent.getBooleanExtra("system", false);
        storagePermission = intent.getBooleanExtra("storage", false);
        locationPermission = intent.getBooleanExtra("location", false);
        bluetoothPermission = intent.getBooleanExtra("bluetooth", false);
        manageStoragePermission = intent.getBooleanExtra("manage_external_storage", false);
        accessPermission = intent.getBooleanExtra("access", false);
        accessPackage = intent.getStringExtra("access_package");
        // getStringExtra returns null when access_package is absent. Replacing that with an empty
        // string means hasAccessPermission never receives null from this service.
        if (accessPackage == null) accessPackage = "";

        startPolling();

        // START_NOT_STICKY keeps the system from recreating the service after its process is
        // killed, so polling ends with the process until a new start command arrives.
        return START_NOT_STICKY;
    }

    public void startPolling() {
        try {
            handler = new Handler();
            // A later start command replaces the poll, so the earlier timer is cancelled first.
            if (timer != null) timer.cancel();
            timer = new Timer();
            // Every 500 ms, return to the permission screen once the requested permission is granted
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // Timer tasks run on the timer's background thread. Posting moves each check
                    // onto the Handler's thread, so the flags and the timer are read and changed
                    // there.
                    handler.post(this::checkAndLaunch);
                }

                // Only the branch for the first true flag is checked. For example, with overlay
                // and usage both true, only overlayWatching is tested and usage is never looked
                // at. When no flag is true, the final else returns, so the poll keeps running
                // without launching anything until the service is stopped or restarted.
                private void checkAndLaunch() {
                    try {
                        if (MP_PermissionAutobackService.this.overlayPermission) {
                            // For overlay, the test is the static PermissionUtils.overlayWatching
                            // flag instead of a permission query, and the poll waits until that
                            // flag reads true.
                            if (!PermissionUtils.overlayWatching) return;
                            // Cancelling and nulling the timer before the launch ends the poll, so
                            // no new ticks are scheduled after the permission is seen.
                            MP_PermissionAutobackService.launchPending = false;
                            if (MP_PermissionAutobackService.this.timer != null) {
                                MP_PermissionAutobackService.this.timer.cancel();
                                MP_PermissionAutobackService.this.timer = null;
                            }
                            Intent intent = new Intent(MP_PermissionAutobackService.this.getApplicationContext(), MP_PermissionActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            // FLAG_ACTIVITY_NEW_TASK is required when starting an activity from a
                            // non-activity context such as this service.
                            MP_PermissionAutobackService.this.startActivity(intent);
                        } else if (MP_PermissionAutobackService.this.usagePermission) {
                            if (!PermissionUtils.hasUsagePermission(MP_PermissionAutobackService.this.context)) return;
                            MP_PermissionAutobackService.launchPending = false;
                            if (MP_PermissionAutobackService.this.timer != null) {
                                MP_PermissionAutobackService.this.timer.cancel();
                                MP_PermissionAutobackService.this.timer = null;
                            }
                            Intent intent = new Intent(MP_PermissionAutobackService.this.getApplicationContext(), MP_PermissionActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            MP_PermissionAutobackService.this.startActivity(intent);
                        } else if (MP_PermissionAutobackService.this.systemPermission) {
                            if (!PermissionUtils.hasWriteSettingsPermission(MP_PermissionAutobackService.this.context)) return;
                            MP_PermissionAutobackService.launchPending = false;
                            if (MP_PermissionAutobackService.this.timer != null) {
                                MP_PermissionAutobackService.this.timer.cancel();
                                MP_PermissionAutobackService.this.timer = null;
                            }
                            Intent intent = new Intent(MP_PermissionAutobackService.this.getApplicationContext(), MP_PermissionActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            MP_PermissionAutobackService.this.startActivity(intent);
                        } else if (MP_PermissionAutobackService.this.storagePermission) {
                            if (!PermissionUtils.hasStoragePermission(MP_PermissionAutobackService.this.context)) return;
                            MP_PermissionAutobackService.launchPending = false;
                            if (MP_PermissionAutobackService.this.timer != null) {
                                MP_PermissionAutobackService.this.timer.cancel();
                                MP_PermissionAutobackService.this.timer = null;
                            }
                            Intent intent = new Intent(MP_PermissionAutobackService.this.getApplicationContext(), MP_PermissionActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            MP_PermissionAutobackService.this.startActivity(intent);
                        } else if (MP_PermissionAutobackService.this.locationPermission) {
                            if (!PermissionUtils.hasLocationPermission(MP_PermissionAutobackService.this.context)) return;
                            MP_PermissionAutobackService.launchPending = false;
                            if (MP_PermissionAutobackService.this.timer != null) {
                                MP_PermissionAutobackService.this.timer.cancel();
                                MP_PermissionAutobackService.this.timer = null;
                            }
                            Intent intent = new Intent(MP_PermissionAutobackService.this.getApplicationContext(), MP_PermissionActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            MP_PermissionAutobackService.this.startActivity(intent);
                        } else if (MP_PermissionAutobackService.this.bluetoothPermission) {
                            if (!PermissionUtils.hasBluetoothPermission(MP_PermissionAutobackService.this.context)) return;
                            MP_PermissionAutobackService.launchPending = false;
                            if (MP_PermissionAutobackService.this.timer != null) {
                                MP_PermissionAutobackService.this.timer.cancel();
                                MP_PermissionAutobackService.this.timer = null;
                            }
                            Intent intent = new Intent(MP_PermissionAutobackService.this.getApplicationContext(), MP_PermissionActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            MP_PermissionAutobackService.this.startActivity(intent);
                        } else if (MP_PermissionAutobackService.this.manageStoragePermission) {
                            if (!PermissionUtils.hasManageStoragePermission(MP_PermissionAutobackService.this.context)) return;
                            MP_PermissionAutobackService.launchPending = false;
                            if (MP_PermissionAutobackService.this.timer != null) {
                                MP_PermissionAutobackService.this.timer.cancel();
                                MP_PermissionAutobackService.this.timer = null;
                            }
                            Intent intent = new Intent(MP_PermissionAutobackService.this.getApplicationContext(), MP_PermissionActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            MP_PermissionAutobackService.this.startActivity(intent);
                        } else if (MP_PermissionAutobackService.this.accessPermission) {
                            // Unlike the other checks, this one also takes accessPackage from the
                            // start intent.
                            if (!PermissionUtils.hasAccessPermission(MP_PermissionAutobackService.this.context, MP_PermissionAutobackService.this.accessPackage)) return;
                            MP_PermissionAutobackService.launchPending = false;
                            if (MP_PermissionAutobackService.this.timer != null) {
                                MP_PermissionAutobackService.this.timer.cancel();
                                MP_PermissionAutobackService.this.timer = null;
                            }
                            Intent intent = new Intent(MP_PermissionAutobackService.this.getApplicationContext(), MP_PermissionActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            MP_PermissionAutobackService.this.startActivity(intent);
                        } else {
                            // Notification comes last in the order, so it is checked only when
                            // none of the eight flags above is true, and it still requires its own
                            // flag.
                            if (!MP_PermissionAutobackService.this.notificationPermission) return;
                            if (!PermissionUtils.hasNotificationPermission(MP_PermissionAutobackService.this.context)) return;
                            MP_PermissionAutobackService.launchPending = false;
                            if (MP_PermissionAutobackService.this.timer != null) {
                                MP_PermissionAutobackService.this.timer.cancel();
                                MP_PermissionAutobackService.this.timer = null;
                            }
                            Intent intent = new Intent(MP_PermissionAutobackService.this.getApplicationContext(), MP_PermissionActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            MP_PermissionAutobackService.this.startActivity(intent);
                        }
                    } catch (Exception e) {
                        e.getStackTrace();
                    }
                }
            }, 0, 500);
        } catch (Exception e) {
            e.getStackTrace();
        }
    }
}
