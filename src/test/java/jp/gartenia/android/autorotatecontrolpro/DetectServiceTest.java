/*
 * Robolectric tests that drive DetectService with fake usage events and check the stored
 * current_package_name, the system auto-rotate value and which services are started or stopped.
 * start seeds the 'app' prefs and creates the service, and event feeds the shadow
 * UsageStatsManager. The tests then poll with waitFor, because the result is not there at the
 * moment an event is added. The trial test runs TrialService and then TrialService2 from the
 * intents that the step before it started.
 */
package jp.gartenia.android.autorotatecontrolpro;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.usage.UsageEvents.Event;
import android.app.usage.UsageStatsManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.provider.Settings;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class DetectServiceTest {
    /**
     * start stores only A as keeping auto-rotate. B has no key, and HOME is registered as the
     * launcher in one test.
     */
    static final String A = "com.example.a", B = "com.example.b", HOME = "com.example.home";
    final Application app = RuntimeEnvironment.getApplication();
    final SharedPreferences prefs = app.getSharedPreferences("app", 0);
    ServiceController<DetectService> detect;

    @After
    public void stop() {
        // The trial test destroys the service itself and sets detect to null, so this check skips
        // a second destroy.
        if (detect != null) detect.destroy();
    }

    void event(String pkg, long time, int type) {
        shadowOf(app.getSystemService(UsageStatsManager.class)).addEvent(pkg, time, type);
    }

    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Runs up to 100 rounds of 50 ms, about 5 s, and drains the main looper each round so that
        // work posted there runs. The final assert fails the test on timeout.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    void waitForApp(String pkg) throws InterruptedException {
        waitFor(() -> pkg.equals(prefs.getString("current_package_name", null)));
    }

    int rotation() {
        // The default of -1 marks a setting that was never written, apart from 0 for off and 1 for
        // on.
        return Settings.System.getInt(app.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, -1);
    }

    void start(long reviewtime2) {
        // commit writes synchronously, so the values are present before create runs. The trial
        // test shows an old reviewtime2 ending the trial, so passing now keeps detection running.
        prefs.edit().putLong("reviewtime2", reviewtime2).putBoolean("notification", true)
                .putBoolean("dousatyuu", true).putBoolean(A, true).commit();
        detect = Robolectric.buildService(DetectService.class).create().startCommand(0, 1);
    }

    @Test
    public void foregroundAppSetsItsRotationAndRefreshesNotification() throws Exception {
        start(System.currentTimeMillis());
        event(A, System.currentTimeMillis(), Event.ACTIVITY_RESUMED);
        waitForApp(A);
        // A was stored as true, so the test expects auto-rotate on and, with notification set to
        // true, a start of NotifiService.
        assertEquals(1, rotation());
        assertEquals(NotifiService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        event(B, System.currentTimeMillis(), Event.ACTIVITY_RESUMED);
        waitForApp(B);
        assertEquals(0, rotation());
    }

    @Test
    public void trialExpiryStopsDetectionAndOffersTheStore() throws Exception {
        // reviewtime2 lies 604800000 ms, plus one more minute (60000 ms), before now. The test
        // expects that age to end the trial on the first event, before any foreground app is
        // recorded.
        start(System.currentTimeMillis() - 604800000L - 60000L);
        event(A, System.currentTimeMillis(), Event.ACTIVITY_RESUMED);
        waitFor(() -> shadowOf(app).peekNextStartedService() != null);
        Intent trial = shadowOf(app).getNextStartedService();
        assertEquals(TrialService.class.getName(), trial.getComponent().getClassName());
        assertTrue(prefs.getBoolean("trial_timeout_message_hyoujizumi", false));
        assertFalse(prefs.contains("current_package_name"));
        detect.destroy();
        detect = null;
        // Clearing the list lets the later getNextStartedService calls see only what TrialService
        // and its notification start.
        shadowOf(app).clearStartedServices();

        TrialService ts = Robolectric.buildService(TrialService.class, trial).create().startCommand(0, 1).get();
        assertFalse(prefs.getBoolean("dousatyuu", true));
        assertEquals(200, shadowOf(ts).getLastForegroundNotificationId());
        Notification n = shadowOf(ts).getLastForegroundNotification();
        assertEquals(app.getString(R.string.te240), String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)));
        assertEquals(app.getString(R.string.te230), String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)));
        // The stops are expected in this order: DetectService first, then NotifiService.
        assertEquals(DetectService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals(NotifiService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        // send fires the notification's content PendingIntent, which Robolectric records as a
        // started service.
        n.contentIntent.send();
        Intent tap = shadowOf(app).getNextStartedService();
        assertEquals(TrialService2.class.getName(), tap.getComponent().getClassName());

        Robolectric.buildService(TrialService2.class, tap).create().startCommand(0, 1);
        assertEquals(TrialService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        Intent market = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        // The market link carries the same package that RotationHelper.getStorePackageName
        // returns.
        assertEquals("market://details?id=jp.gartenia.android.autorotatecontrolpro", market.getDataString());
    }

    @Test
    public void launcherPauseAloneReportsTheAppShownBeforeIt() throws Exception {
        ResolveInfo home = new ResolveInfo();
        home.activityInfo = new ActivityInfo();
        home.activityInfo.packageName = HOME;
        home.activityInfo.name = HOME + ".Launcher";
        // Makes HOME the only activity the package manager reports for the home intent.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), home);
        start(System.currentTimeMillis());
        event(A, System.currentTimeMillis(), Event.ACTIVITY_RESUMED);
        waitForApp(A);
        long t = System.currentTimeMillis();
        event(HOME, t, Event.ACTIVITY_RESUMED);
        // Seen once the resumes have left the 2 s window.
        event(HOME, t + 2001, Event.ACTIVITY_PAUSED);
        // The pause at t + 2001 comes just over 2000 ms after the resume. The test expects HOME to
        // be reported first, with auto-rotate off because HOME has no key, and then A again, with
        // auto-rotate back on.
        waitForApp(HOME);
        assertEquals(0, rotation());
        waitForApp(A);
        assertEquals(1, rotation());
    }

    void userSetsRotation(int value) {
        Settings.System.putInt(app.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, value);
        // notifyChange tells the observers of that setting's URI, and the idle runs any callbacks
        // queued on the main looper before the caller asserts.
        app.getContentResolver().notifyChange(Settings.System.getUriFor(Settings.System.ACCELEROMETER_ROTATION), null);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void screenOffStopsPollingScreenOnRestartsAndManualRotationIsStored() throws Exception {
        start(System.currentTimeMillis());
        event(A, System.currentTimeMillis(), Event.ACTIVITY_RESUMED);
        waitForApp(A);
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        shadowOf(Looper.getMainLooper()).idle();
        // The sleep and the second idle give the screen-off handling time to take effect before
        // B's event is added.
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
        // B's event is stamped 500 ms ahead. After a full second the stored app must still be A,
        // which shows nothing was polled while the screen was off.
        event(B, System.currentTimeMillis() + 500, Event.ACTIVITY_RESUMED);
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(A, prefs.getString("current_package_name", null));
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        waitForApp(B);

        shadowOf(app).clearStartedServices();
        userSetsRotation(1);
        // A manual change while B is in front is expected to be stored under B's key and to
        // restart NotifiService. Setting 0 then stores false.
        assertTrue(prefs.getBoolean(B, false));
        assertEquals(NotifiService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        userSetsRotation(0);
        assertFalse(prefs.getBoolean(B, true));
    }
}
