/*
 * Polls usage events every 700 ms while running as a foreground service, works out which app is in
 * front, and applies that app's stored auto-rotate choice from the shared "app" preferences. Each
 * package name is a boolean preference key holding its choice. "current_package_name" records the
 * package last acted on. The rotation observer copies manual changes of the system setting back
 * under that key, so a toggle made by hand is remembered for that app. onStartCommand assigns
 * prefs and resolves the launcher package before polling begins. After each switch or observed
 * change, NotifiService is restarted when "notification" is on (default true).
 */
package jp.gartenia.android.autorotatecontrolpro;

import android.app.Service;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.ContentObserver;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;

import java.util.Timer;
import java.util.TimerTask;

import helpers.ScreenReceiver;
import helpers.ServiceController;
import helpers.RotationHelper;

public class DetectService extends Service implements ServiceController {

    /**
     * Assigned only in onStartCommand; until then getPreferences returns null, and both the poll
     * and the observer read through it.
     */
    public SharedPreferences prefs = null;
    /**
     * Static application context handed to RotationHelper; set in onStartCommand.
     */
    public static Context appContext;
    public String channelId= "my_channel_id_0111111";
    /**
     * currentPackage is the latest poll result and lastPackage the one last acted on; the poll
     * does work only when they differ, and the starting value "test" makes the first real package
     * count as a change.
     */
    public String currentPackage = "test";
    public String lastPackage = "test";
    /**
     * Replaced by the resolved home-screen package in onStartCommand; if resolving fails it keeps
     * its starting value.
     */
    public String homePackage = "test";
    public Handler handler;
    public Timer timer;
    public ScreenReceiver screenReceiver;
    /**
     * Mirrors the system accelerometer-rotation setting into the current package's key: 0 stores
     * false, any other value stores true. For example, turning auto-rotate on while
     * "current_package_name" names some app stores true for that app, so the next poll that lands
     * on it enables rotation again. The Handler is bound to the thread that constructs the
     * service.
     */
    public ContentObserver rotationObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            if (Settings.System.getInt(getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0) == 0) {
                final SharedPreferences.Editor editor = getPreferences(DetectService.this).edit();
                editor.putBoolean(getPreferences(DetectService.this).getString("current_package_name", "test"), false);
                editor.apply();
            } else {
                final SharedPreferences.Editor editor = getPreferences(DetectService.this).edit();
                editor.putBoolean(getPreferences(DetectService.this).getString("current_package_name", "test"), true);
                editor.apply();
            }
            if (getPreferences(DetectService.this).getBoolean("notification", true)) {
                Intent intent = new Intent(DetectService.this.getApplicationContext(), NotifiService.class);
                DetectService.this.startService(intent);
            }
        }
    };
    /**
     * App that was in front before the launcher came up; getForegroundPackage returns it when the
     * launcher is paused and nothing resumed in the query window.
     */
    public String previousPackage = "test";
    /**
     * Set when the launcher resumed with no pause in the window; cleared on the next package
     * change, which then saves lastPackage as previousPackage unless lastPackage was the launcher
     * itself.
     */
    public boolean launcherPending = false;

    /**
     * Returns the field as is, so it is null before onStartCommand has run.
     */
    public static SharedPreferences getPreferences(DetectService service) {
        return service.prefs;
    }

    @Override
    public void startMonitoring() {
        try {
            // The null check keeps repeated calls from creating a second 700 ms timer.
            if (timer == null) {
                startPolling();
            }
        } catch (Exception e) {
            e.getStackTrace();
        }
    }

    @Override
    public void stopMonitoring() {
        try {
            if (timer != null) {
                // A cancelled Timer cannot be scheduled again, so it is nulled to let
                // startMonitoring or onStartCommand create a fresh one.
                timer.cancel();
                timer = null;
            }
        } catch (Exception e) {
            e.getStackTrace();
        }
    }

    /**
     * Creates a Handler on the calling thread and a Timer that fires at once and then every 700
     * ms. Each tick only posts the real work to the handler, so the preference writes and rotation
     * calls run on the handler's thread rather than on the Timer's background thread.
     */
    public void startPolling() {
        try {
            handler = new Handler();
            timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                currentPackage = getForegroundPackage();
                                // While the same package stays in front nothing happens, so the
                                // work below runs once per app switch.
                                if (!currentPackage.equals(lastPackage)) {
                                    // The trial is over when this is not the full version and more
                                    // than trial_period milliseconds have passed since
                                    // "reviewtime2". That stored time defaults to 0, in which case
                                    // the difference is the whole current epoch time and the trial
                                    // counts as over. This branch leaves lastPackage unchanged, so
                                    // it repeats on every tick while the packages differ.
                                    if (!RotationHelper.isFullVersion() && System.currentTimeMillis() - getPreferences(DetectService.this).getLong("reviewtime2", 0) > Integer.parseInt(getString(R.string.trial_period))) {
                                        final SharedPreferences.Editor editor = getPreferences(DetectService.this).edit();
                                        editor.putBoolean("trial_timeout_message_hyoujizumi", true);
                                        editor.apply();
                                        Intent intent = new Intent(DetectService.this.getApplicationContext(), TrialService.class);
                                        DetectService.this.startService(intent);                                    } else {
                                        try {
                                            // Consumes the launcher flag on the first switch after
                                            // the launcher came up, remembering the app left
                                            // behind for getForegroundPackage.
                                            if (launcherPending) {
                                                launcherPending = false;
                                                if (!lastPackage.equals(homePackage)) {
                                                    previousPackage = lastPackage;
                                                }
                                            }
                                        } catch (Exception e) {
                                            e.getStackTrace();
                                        }
                                        lastPackage = currentPackage;
                                        final SharedPreferences.Editor editor = getPreferences(DetectService.this).edit();
                                        // Stored so the observer, NotifiService and
                                        // NotifiSwitchService all use the package now in front as
                                        // their key.
                                        editor.putString("current_package_name", currentPackage);
                                        editor.apply();

                                        // A package with no stored choice reads false, so rotation
                                        // is disabled for any app never set.
                                        if (getPreferences(DetectService.this).getBoolean(currentPackage, false)) {
                                            RotationHelper.enableAutoRotate(appContext);
                                        } else {
                                            RotationHelper.disableAutoRotate(appContext);
                                        }
                                        if (getPreferences(DetectService.this).getBoolean("notification", true)) {
                                            Intent intent = new Intent(DetectService.this.getApplicationContext(), NotifiService.class);
                                            DetectService.this.startService(intent);
                                        }
                                    }
                                }
                            } catch (Exception e) {
                                e.getStackTrace();
                            }
                        }
                    });
                }
            }, 0L, 700L);
        } catch (Exception e) {
            e.getStackTrace();
        }
    }

    // Returns the package most recently brought to the foreground; when only the launcher
    // went to the background, the app that was shown before the launcher is returned.
    public String getForegroundPackage() {
        UsageStatsManager usageStatsManager = (UsageStatsManager) getSystemService(Context.USAGE_STATS_SERVICE);
        long time = System.currentTimeMillis();
        // Only the last 2 seconds of events are read; with a 700 ms poll, consecutive windows
        // overlap.
        UsageEvents usageEvents = usageStatsManager.queryEvents(time - 2000, time);
        String lastResumePackageName = null;
        String lastPausePackageName = null;
        if (usageEvents != null) {
            // Later events overwrite earlier ones, so each variable ends with the package of the
            // last matching event read, or stays null if there was none.
            while (usageEvents.hasNextEvent()) {
                try {
                    // A fresh Event is filled on each pass by getNextEvent.
                    UsageEvents.Event event = new UsageEvents.Event();
                    usageEvents.getNextEvent(event);
                    int eventType = event.getEventType();
                    if (eventType == UsageEvents.Event.ACTIVITY_RESUMED) {
                        lastResumePackageName = event.getPackageName();
                    }
                    if (eventType == UsageEvents.Event.ACTIVITY_PAUSED) {
                        lastPausePackageName = event.getPackageName();
                    }
                } catch (Exception e) {
                    e.getStackTrace();
                }
            }
        }
        try {
            // The launcher resumed and nothing paused in the window, which marks the launcher as
            // having just come up.
            if (lastResumePackageName != null && lastResumePackageName.equals(homePackage) && lastPausePackageName == null) {
                launcherPending = true;
            }
        } catch (Exception e) {
            e.getStackTrace();
        }
        try {
            // The launcher was paused with no resume in the window, so the app saved before the
            // launcher is reported instead of null.
            if (lastPausePackageName != null && lastPausePackageName.equals(homePackage) && lastResumePackageName == null) {
                return previousPackage;
            }
        } catch (Exception e) {
            e.getStackTrace();
        }
        // With no resume in the window, for example 2 seconds with no events at all, lastPackage
        // is returned and the poll sees no change.
        return lastResumePackageName != null ? lastResumePackageName : lastPackage;
    }

    /**
     * LocalBinder declares no methods, so a bound client gets only a handle to the binding.
     */
    public final IBinder binder = new LocalBinder();

    public class LocalBinder extends Binder {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind for later binds instead of onBind.
        return true;
    }

    @Override
    public void onRebind(Intent intent) {
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, final int flags, final int startId) {
        // Enters the foreground under id 111111, the id NotifiSwitchService and
        // PermissionAutobackService also use.
        startForeground(111111, RotationHelper.getForegroundNotificationBuilder(getApplicationContext()).build());
        // Same preference file name and mode as the other services here, so all of them read and
        // write one set of keys.
        prefs = getSharedPreferences("app", MODE_MULTI_PROCESS);
        try {
            // The null check keeps a repeated start command from registering a second receiver;
            // the receiver is given this instance.
            if (screenReceiver == null) {
                screenReceiver = new ScreenReceiver(this);
                registerReceiver(screenReceiver, new IntentFilter(Intent.ACTION_SCREEN_ON));
                registerReceiver(screenReceiver, new IntentFilter(Intent.ACTION_SCREEN_OFF));
            }
        } catch (Exception e) {
            e.getStackTrace();
        }

        appContext = getApplicationContext();
        try {
            // Dropped first, so repeated start commands leave a single registration.
            getContentResolver().unregisterContentObserver(rotationObserver);
            getContentResolver().registerContentObserver(
                    Settings.System.getUriFor(Settings.System.ACCELEROMETER_ROTATION),
                    true,
                    rotationObserver);
        } catch (Exception e) {
            e.getStackTrace();
        }
        try {
            PackageManager pm = getPackageManager();
            // Resolves the activity that handles the HOME intent; its package is treated as the
            // launcher by getForegroundPackage.
            Intent homeIntent = new Intent(Intent.ACTION_MAIN);
            homeIntent.addCategory(Intent.CATEGORY_HOME);
            ResolveInfo ri = pm.resolveActivity(homeIntent, PackageManager.MATCH_DEFAULT_ONLY);
            if (ri != null) homePackage = ri.activityInfo.packageName;
        } catch (Exception e) {
            e.getStackTrace();
        }
        // onStartCommand can run many times; the check keeps one polling timer.
        if (timer == null) {
            startPolling();
        }
        // START_STICKY lets the system recreate the service after it is killed and call
        // onStartCommand again.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Each cleanup step has its own try, so a failure such as unregistering a receiver that
        // was never registered does not skip the rest.
        try {
            getContentResolver().unregisterContentObserver(rotationObserver);
        } catch (Exception e) {
            e.getStackTrace();
        }
        try {
            unregisterReceiver(screenReceiver);
        } catch (Exception e) {
            e.getStackTrace();
        }
        try {
            if (timer != null) {
                timer.cancel();
                timer = null;
            }
        } catch (Exception e) {
            e.getStackTrace();
        }
    }

}
