/*
 * Tests the boot and package-update receivers and PermissionAutobackService. The receivers are
 * called directly with intents and checked through Robolectric's queue of started services:
 * "dousatyuu" decides whether DetectService starts, and "notification" whether NotifiService
 * follows it. The autoback tests deny an app op and start the service with boolean extras naming
 * what is needed. They then grant the permission from the test thread and wait for the service's
 * polling to open AutoRotateMainActivityNew in a new task.
 */
package jp.gartenia.android.autorotatecontrolpro;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.Process;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSettings;

@RunWith(RobolectricTestRunner.class)
public class ReceiversTest {
    final Application app = RuntimeEnvironment.getApplication();
    final SharedPreferences prefs = app.getSharedPreferences("app", 0);

    /**
     * getNextStartedService removes one intent per call, so successive calls walk the start order,
     * and the result is null once the queue is empty.
     */
    String nextStarted() {
        Intent i = shadowOf(app).getNextStartedService();
        return i == null ? null : i.getComponent().getClassName();
    }

    @Test
    public void bootAndUpdateStartDetectionAndNotification() {
        prefs.edit().putBoolean("dousatyuu", true).putBoolean("notification", true).commit();
        new StartupReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        // DetectService is started before NotifiService.
        assertEquals(DetectService.class.getName(), nextStarted());
        assertEquals(NotifiService.class.getName(), nextStarted());

        prefs.edit().putBoolean("notification", false).commit();
        // With "notification" false, the update receiver starts only DetectService, so the queue
        // is empty right after.
        new UpdateBroadcastReceiver().onReceive(app, new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
        assertEquals(DetectService.class.getName(), nextStarted());
        assertNull(nextStarted());
    }

    @Test
    public void nothingStartsWithoutDetectionOrForOtherUpdateActions() {
        prefs.edit().putBoolean("dousatyuu", true).commit();
        // Neither an intent without an action nor BOOT_COMPLETED makes UpdateBroadcastReceiver
        // start anything. A single null check at the end covers all four calls, because any start
        // would still be waiting in the queue.
        new UpdateBroadcastReceiver().onReceive(app, new Intent());
        new UpdateBroadcastReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        prefs.edit().putBoolean("dousatyuu", false).commit();
        new StartupReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        new UpdateBroadcastReceiver().onReceive(app, new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
        assertNull(nextStarted());
    }

    /**
     * Sets the app-op mode for this app's own uid and package.
     */
    void op(String op, int mode) {
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(op, Process.myUid(), app.getPackageName(), mode);
    }

    /**
     * Each name in needs becomes a true boolean extra; startCommand(0, 1) delivers onStartCommand
     * with flags 0 and startId 1.
     */
    ServiceController<PermissionAutobackService> autoback(String... needs) {
        Intent i = new Intent(app, PermissionAutobackService.class);
        for (String n : needs) i.putExtra(n, true);
        return Robolectric.buildService(PermissionAutobackService.class, i).create().startCommand(0, 1);
    }

    // The main screen stays closed while polling, then opens once grant has run.
    Intent mainAfter(Runnable grant) throws Exception {
        // Real time passes so the background poll runs at least once while the permission is still
        // denied; idling the main looper then runs anything it posted, and still no activity may
        // have started.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedActivity());
        grant.run();
        // peekNextStartedActivity leaves the intent in the queue, so the next line can still take
        // it.
        DetectServiceTest.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent main = shadowOf(app).getNextStartedActivity();
        assertEquals(AutoRotateMainActivityNew.class.getName(), main.getComponent().getClassName());
        assertTrue((main.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        return main;
    }

    @Test
    public void usageAutobackSavesAndOpensMainScreenOnceGranted() throws Exception {
        op(AppOpsManager.OPSTR_GET_USAGE_STATS, AppOpsManager.MODE_IGNORED);
        // The "save" extra makes a grant also store "app_betsu" and "syokai_permission_ok_zumi".
        ServiceController<PermissionAutobackService> c = autoback("usage", "save");
        mainAfter(() -> op(AppOpsManager.OPSTR_GET_USAGE_STATS, AppOpsManager.MODE_ALLOWED));
        assertTrue(prefs.getBoolean("app_betsu", false));
        assertTrue(prefs.getBoolean("syokai_permission_ok_zumi", false));
        assertTrue(shadowOf(c.get()).isStoppedBySelf());
        // Destroying the service ends any polling left running before the next test.
        c.destroy();
    }

    @Test
    public void secondStartCommandLeavesOnePollThatOpensMainScreenOnce() throws Exception {
        op(AppOpsManager.OPSTR_WRITE_SETTINGS, AppOpsManager.MODE_IGNORED);
        // A second onStartCommand (startId 2) on the same service must not leave two polls
        // running.
        ServiceController<PermissionAutobackService> c = autoback("system").startCommand(0, 2);
        mainAfter(() -> op(AppOpsManager.OPSTR_WRITE_SETTINGS, AppOpsManager.MODE_ALLOWED));
        // Waiting well past one poll interval and idling again shows that no second main screen is
        // opened.
        Thread.sleep(1600);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedActivity());
        c.destroy();
    }

    @Test
    public void autobackPollsOnlyTheFirstRequestedOfSystemOverlayUsage() throws Exception {
        // Usage access is granted, but the overlay is polled.
        ServiceController<PermissionAutobackService> c = autoback("overlay", "usage", "save");
        // Overlay comes before usage, so only the overlay grant opens the main screen; usage is
        // never checked, so "save" stores nothing.
        mainAfter(() -> ShadowSettings.setCanDrawOverlays(true));
        assertFalse(prefs.contains("app_betsu"));
        c.destroy();
        // System comes before overlay, so this time the write-settings grant is the one that ends
        // the poll.
        op(AppOpsManager.OPSTR_WRITE_SETTINGS, AppOpsManager.MODE_IGNORED);
        c = autoback("system", "overlay");
        mainAfter(() -> op(AppOpsManager.OPSTR_WRITE_SETTINGS, AppOpsManager.MODE_ALLOWED));
        c.destroy();
    }
}
