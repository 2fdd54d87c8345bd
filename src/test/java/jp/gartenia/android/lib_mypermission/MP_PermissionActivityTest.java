/*
 * Tests the permission wizard MP_PermissionActivity. It reads a "class_name" target and boolean
 * extras naming the needed permissions, numbers the requested rows in a fixed order, enables only
 * the first one still missing, and starts the target once nothing is missing. Static fields in
 * PermissionUtils and MP_PermissionActivity outlive a single test, so reset clears them before
 * each one. Views are looked up by resource name. Row taps are checked through the started
 * MP_PermissionAutobackService with matching extras and the settings activity or runtime
 * permission request that follows.
 */
package jp.gartenia.android.lib_mypermission;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.BLUETOOTH_CONNECT;
import static android.Manifest.permission.POST_NOTIFICATIONS;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static android.app.AppOpsManager.OPSTR_GET_USAGE_STATS;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSettings;

@RunWith(RobolectricTestRunner.class)
public class MP_PermissionActivityTest {
    /**
     * Passed as "class_name"; the test only checks that an activity with this class name is
     * started.
     */
    private static final String TARGET = "jp.gartenia.android.autorotatecontrolpro.Review";
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Clears the overlay watch, its timestamp, the launch guard time and the stored target,
     * because static state would otherwise carry over from earlier tests.
     */
    @Before
    public void reset() {
        PermissionUtils.overlayWatching = false;
        PermissionUtils.overlayCheckTime = 0;
        MP_PermissionActivity.lastLaunchTime = 0;
        MP_PermissionActivity.targetClass = null;
    }

    private void usage(int mode) {
        shadowOf(app.getSystemService(AppOpsManager.class))
                .setMode(OPSTR_GET_USAGE_STATS, android.os.Process.myUid(), app.getPackageName(), mode);
    }

    /**
     * A null target leaves "class_name" with no usable value; each need becomes a true boolean
     * extra.
     */
    private Intent intent(String target, String... needs) {
        Intent i = new Intent(app, MP_PermissionActivity.class).putExtra("class_name", target);
        for (String n : needs) i.putExtra(n, true);
        return i;
    }

    private ActivityController<MP_PermissionActivity> launch(String target, String... needs) {
        return Robolectric.buildActivity(MP_PermissionActivity.class, intent(target, needs)).setup();
    }

    /**
     * getIdentifier returns 0 for an unknown name, and findViewById(0) then returns null.
     */
    private int id(String name) {
        return app.getResources().getIdentifier(name, "id", app.getPackageName());
    }

    private View v(Activity a, String name) {
        return a.findViewById(id(name));
    }

    /** Row with id suffix n: active = enabled, animation shown, number in the active colour. */
    private void row(Activity a, String n, boolean active) {
        assertEquals(n, active, v(a, "ripple" + n).isEnabled());
        assertEquals(n, active ? View.VISIBLE : View.INVISIBLE, v(a, "anim" + n).getVisibility());
        // Active numbers are opaque white, and inactive ones opaque grey (0xff555555).
        assertEquals(n, active ? 0xffffffff : 0xff555555, ((TextView) v(a, "text" + n)).getCurrentTextColor());
    }

    private Intent next() {
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void usageStepOpensSettingsAndGrantedWizardStartsTarget() {
        usage(AppOpsManager.MODE_IGNORED);
        ActivityController<MP_PermissionActivity> c = launch(TARGET, "usage", "system");
        Activity a = c.get();
        // With usage and system requested, the usage row is numbered 1 and the system row (suffix
        // 3) is numbered 2.
        assertEquals("2", ((TextView) v(a, "text3")).getText().toString());
        row(a, "2", true);
        // Tapping the usage row first starts the autoback service with "usage" set, then opens
        // usage access settings.
        v(a, "ripple2").performClick();
        Intent s = shadowOf(app).getNextStartedService();
        assertEquals(MP_PermissionAutobackService.class.getName(), s.getComponent().getClassName());
        assertTrue(s.getBooleanExtra("usage", false));
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, next().getAction());

        usage(AppOpsManager.MODE_ALLOWED);
        // Pausing and resuming makes the wizard check again; with usage now allowed it starts the
        // target and finishes.
        c.pause().resume();
        assertEquals(TARGET, next().getComponent().getClassName());
        assertTrue(a.isFinishing());
    }

    @Test
    public void rowsNumberedInFixedOrderAndOnlyFirstMissingActive() {
        ShadowSettings.setCanDrawOverlays(true);
        Activity a = launch(null, "overlay", "usage", "system", "location", "manage_external_storage",
                "access", "notification").get();
        // Row suffixes in display order: the numbers 1..7 follow this list, not the suffixes.
        String[] order = {"1", "2", "3", "7", "9", "4", "10"};
        for (int k = 0; k < order.length; k++) {
            assertEquals(String.valueOf(k + 1), ((TextView) v(a, "text" + order[k])).getText().toString());
        }
        // Rows that were not requested are GONE rather than just disabled.
        assertEquals(View.GONE, v(a, "ripple6").getVisibility());
        assertEquals(View.GONE, v(a, "ripple8").getVisibility());
        // Overlay and usage are not missing, so location (suffix 7) is the first missing row and
        // the only active one.
        for (String n : order) row(a, n, n.equals("7"));
    }

    @Test
    public void runtimeRequestThenRationaleThenAppDetails() {
        // Notifications disabled makes the notification row count as missing.
        shadowOf(app.getSystemService(NotificationManager.class)).setNotificationsEnabled(false);
        // Each step names the extra, the row suffix and the runtime permission its tap must
        // request.
        String[][] steps = {{"storage", "6", WRITE_EXTERNAL_STORAGE}, {"bluetooth", "8", BLUETOOTH_CONNECT},
            {"notification", "10", POST_NOTIFICATIONS}};
        for (String[] s : steps) {
            Activity b = launch(null, s[0]).get();
            v(b, "ripple" + s[1]).performClick();
            PermissionsRequest p = shadowOf(b).getLastRequestedPermission();
            assertArrayEquals(new String[] {s[2]}, p.requestedPermissions);
            // A denied result (-1) still records "<name>_syokaizumi" in the "mp" preferences.
            b.onRequestPermissionsResult(p.requestCode, p.requestedPermissions, new int[] {-1});
            assertTrue(s[0], app.getSharedPreferences("mp", 0).getBoolean(s[0] + "_syokaizumi", false));
        }

        Activity a = launch(null, "location").get();
        v(a, "ripple7").performClick();
        PermissionsRequest r = shadowOf(a).getLastRequestedPermission();
        assertArrayEquals(new String[] {ACCESS_FINE_LOCATION}, r.requestedPermissions);
        a.onRequestPermissionsResult(r.requestCode, r.requestedPermissions, new int[] {-1});
        assertTrue(app.getSharedPreferences("mp", 0).getBoolean("location_syokaizumi", false));

        // After the first request, a true rationale means the next tap requests the permission
        // again instead of opening app details.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(ACCESS_FINE_LOCATION, true);
        v(a, "ripple7").performClick();
        PermissionsRequest again = shadowOf(a).getLastRequestedPermission();
        assertNotSame(r, again);
        assertNotEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, next().getAction());

        // With the rationale false after a first request, a tap makes no new request and opens
        // this package's app details settings.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(ACCESS_FINE_LOCATION, false);
        v(a, "ripple7").performClick();
        assertSame(again, shadowOf(a).getLastRequestedPermission());
        Intent d = next();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, d.getAction());
        assertEquals("package:" + app.getPackageName(), d.getDataString());
    }

    @Test
    public void accessDialogCancelOnlyClosesOkOpensAccessibilitySettings() {
        // "access_package" is handed on to the autoback service, and "access_desc_dialog" is the
        // dialog text.
        Intent i = intent(null, "access").putExtra("access_package", "com.example.acc")
                .putExtra("access_desc_dialog", "Turn it on");
        Activity a = Robolectric.buildActivity(MP_PermissionActivity.class, i).setup().get();
        v(a, "ripple4").performClick();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Turn it on", ((TextView) d.findViewById(id("access_text"))).getText().toString());
        // Cancel closes the dialog without starting any service or activity.
        d.findViewById(id("cancel_btn")).performClick();
        assertFalse(d.isShowing());
        assertNull(next());

        v(a, "ripple4").performClick();
        d = ShadowAlertDialog.getLatestAlertDialog();
        // OK starts the autoback service with "access" and the package, then opens accessibility
        // settings.
        d.findViewById(id("ok_btn")).performClick();
        assertFalse(d.isShowing());
        Intent s = shadowOf(app).getNextStartedService();
        assertTrue(s.getBooleanExtra("access", false));
        assertEquals("com.example.acc", s.getStringExtra("access_package"));
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, next().getAction());
    }

    @Test
    public void overlayPassedOverFor20sAfterItsChange() {
        usage(AppOpsManager.MODE_IGNORED);
        PermissionUtils.overlayWatching = true;
        // While the overlay is being watched and the check time is recent, the overlay row is
        // passed over, so the usage row is active instead.
        PermissionUtils.overlayCheckTime = System.currentTimeMillis();
        ActivityController<MP_PermissionActivity> c = launch(null, "overlay", "usage");
        Activity a = c.get();
        row(a, "2", true);
        row(a, "1", false);

        // Moving the check time 20001 ms back goes just past the 20 s window, so on resume the
        // overlay row is active again.
        PermissionUtils.overlayCheckTime -= 20001;
        c.pause().resume();
        row(a, "1", true);
        row(a, "2", false);
        v(a, "ripple1").performClick();
        // After the tap the watch flag reads false, and the autoback service starts with "overlay"
        // before the overlay settings screen opens.
        assertFalse(PermissionUtils.overlayWatching);
        assertTrue(shadowOf(app).getNextStartedService().getBooleanExtra("overlay", false));
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, next().getAction());
    }

    @Test
    public void nothingMissingStartsTargetOncePer100msOrNothingWithoutClassName() {
        // With nothing missing and no class_name, the wizard finishes without starting anything.
        assertTrue(launch(null, "usage").get().isFinishing());
        assertNull(next());

        // The guard is cleared again so that the next launch can start the target.
        MP_PermissionActivity.lastLaunchTime = 0;
        // onCreate starts the target; onResume right after is held off by the guard.
        Activity a = launch(TARGET, "usage").get();
        assertEquals(TARGET, next().getComponent().getClassName());
        // Only one start is queued, because onResume falls within 100 ms of the start in onCreate.
        assertNull(next());
        assertTrue(a.isFinishing());
        // Moving the last launch 101 ms back is just past the 100 ms guard, so a new launch starts
        // the target again.
        MP_PermissionActivity.lastLaunchTime -= 101;
        launch(TARGET, "usage");
        assertEquals(TARGET, next().getComponent().getClassName());
    }
}
