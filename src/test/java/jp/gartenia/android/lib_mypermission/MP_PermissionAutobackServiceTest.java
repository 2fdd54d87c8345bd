/*
 * Checks under Robolectric that the autoback service relaunches MP_PermissionActivity in a new
 * task once its step's condition holds, and then launches nothing more. The service is started
 * with a permission step's name as a boolean extra. Each test either sets the usage-stats app op
 * through the shadow AppOpsManager or sets the static overlay flag. It then polls the queue of
 * started activities while the service's Timer thread runs. The flag is static and one test sets
 * it, so reset clears it before every test.
 */
package jp.gartenia.android.lib_mypermission;

import static android.app.AppOpsManager.OPSTR_GET_USAGE_STATS;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class MP_PermissionAutobackServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Sets the op for this process's uid and package, so the app's own usage access reads as the
     * given mode.
     */
    private void usage(int mode) {
        shadowOf(app.getSystemService(AppOpsManager.class))
                .setMode(OPSTR_GET_USAGE_STATS, android.os.Process.myUid(), app.getPackageName(), mode);
    }

    /** Lets the Timer thread tick for about ms, running what it posts; returns the last started activity. */
    private Intent started(int ms) throws InterruptedException {
        Intent i = null;
        // Checks every 50 ms and stops at the first intent found, so started(800) looks at most 16
        // times; a ms below 50 checks nothing and gives null.
        for (int k = 0; k < ms / 50 && i == null; k++) {
            Thread.sleep(50);
            // Runs the work the Timer thread posted to the main looper, so a launch it makes
            // reaches the queue before the check.
            shadowOf(Looper.getMainLooper()).idle();
            i = shadowOf(app).getNextStartedActivity();
        }
        return i;
    }

    @Before
    public void reset() {
        PermissionUtils.overlayWatching = false;
    }

    private ServiceController<MP_PermissionAutobackService> start(String need) {
        return Robolectric.buildService(MP_PermissionAutobackService.class, new Intent().putExtra(need, true))
                .create().startCommand(0, 1);
    }

    @Test
    public void relaunchesWizardOnceUsageIsGranted() throws Exception {
        usage(AppOpsManager.MODE_IGNORED);
        ServiceController<MP_PermissionAutobackService> c = start("usage");
        assertEquals(111111, shadowOf(c.get()).getLastForegroundNotificationId());
        assertNull(started(800));

        usage(AppOpsManager.MODE_ALLOWED);
        Intent i = started(3000);
        assertEquals(MP_PermissionActivity.class.getName(), i.getComponent().getClassName());
        assertTrue((i.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        // A further 1.2 s with no launch shows the polling ends after one relaunch.
        assertNull(started(1200));
        c.destroy();
    }

    @Test
    public void secondStartCommandLeavesOnePollThatRelaunchesOnce() throws Exception {
        usage(AppOpsManager.MODE_IGNORED);
        // A second start command, id 2, on the same service must still give a single relaunch.
        ServiceController<MP_PermissionAutobackService> c = start("usage").startCommand(0, 2);
        assertNull(started(800));
        usage(AppOpsManager.MODE_ALLOWED);
        assertNotNull(started(3000));
        assertNull(started(1200));
        c.destroy();
    }

    /** The overlay step waits for the op-change flag the wizard's watcher sets, not for the permission. */
    @Test
    public void overlayStepRelaunchesWhenWatchFlagIsSet() throws Exception {
        ServiceController<MP_PermissionAutobackService> c = start("overlay");
        assertNull(started(800));
        // No app op is changed here, so the flag alone has to trigger the launch.
        PermissionUtils.overlayWatching = true;
        assertEquals(MP_PermissionActivity.class.getName(), started(3000).getComponent().getClassName());
        c.destroy();
    }
}
