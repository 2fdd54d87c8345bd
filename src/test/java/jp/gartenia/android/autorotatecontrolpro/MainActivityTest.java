/*
 * Robolectric tests of AutoRotateMainActivityNew: the permission gate that opens
 * MP_PermissionActivity and finishes, the defaults seeded into the 'app' prefs, the stored state
 * shown on screen, and the clicks on its switches, dialogs and menu. Each test sets up state
 * through the prefs, the shadow AppOpsManager, NotificationManager and ActivityManager, and
 * packages installed by app. It then builds the activity and reads back the started activities,
 * services, prefs and view text. services drains the shadow queues as it reads them, so each call
 * sees only what happened since the one before, and the assertions that expect an empty string
 * rely on that.
 */
package jp.gartenia.android.autorotatecontrolpro;

import static android.app.AppOpsManager.*;
import static android.content.Intent.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AppOpsManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.*;
import android.os.Looper;
import android.os.Process;
import android.widget.Switch;
import android.widget.TextView;
import java.util.List;
import java.util.function.BooleanSupplier;
import jp.gartenia.android.lib_mypermission.MP_PermissionActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    static final String PKG = "jp.gartenia.android.autorotatecontrolpro";
    final Application app = RuntimeEnvironment.getApplication();
    final SharedPreferences p = app.getSharedPreferences("app", 0);

    /**
     * Runs everything queued on the main looper, such as dialogs shown by a click.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void await(BooleanSupplier c) throws InterruptedException {
        // Runs up to 1000 rounds of 10 ms, about 10 s, draining the looper each round. The final
        // assert fails the test on timeout.
        for (int i = 0; i < 1000 && !c.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
        assertTrue(c.getAsBoolean());
    }

    /** Installs pkg and lets it answer ACTION_MAIN with the category. */
    static void app(String pkg, String label, String category) {
        ApplicationInfo ai = new ApplicationInfo();
        ai.packageName = pkg;
        // nonLocalizedLabel lets loadLabel return the label without any string resource.
        ai.nonLocalizedLabel = label;
        PackageInfo pi = new PackageInfo();
        pi.packageName = pkg;
        pi.applicationInfo = ai;
        ResolveInfo ri = new ResolveInfo();
        ri.activityInfo = new ActivityInfo();
        ri.activityInfo.packageName = pkg;
        ri.activityInfo.name = pkg + ".A";
        // The ResolveInfo carries the same ApplicationInfo, so code that reads the label from
        // resolve results gets it.
        ri.activityInfo.applicationInfo = ai;
        var pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        pm.installPackage(pi);
        pm.setApplicationIcon(pkg, new android.graphics.drawable.ColorDrawable());
        // The app is listed only for ACTION_MAIN with this one category, so a CATEGORY_HOME app is
        // not also a launcher app.
        pm.addResolveInfoForIntent(new Intent(ACTION_MAIN).addCategory(category), ri);
    }

    AutoRotateMainActivityNew main() {
        // setup runs create, start, postCreate, resume and visible in that order.
        return Robolectric.buildActivity(AutoRotateMainActivityNew.class).setup().get();
    }

    /** Short class names of the services started (or stopped) since the last call. */
    String services(boolean started) {
        StringBuilder s = new StringBuilder();
        Intent i;
        // Each call removes one intent from the queue and returns null once it is empty, so the
        // loop empties it. A class inside the app's package gives a short name such as
        // ".DetectService", so two starts read ".DetectService.NotifiService".
        while ((i = started ? shadowOf(app).getNextStartedService() : shadowOf(app).getNextStoppedService()) != null) {
            s.append(i.getComponent().getShortClassName());
        }
        return s.toString();
    }

    void op(String op, int mode) {
        // Sets the mode for this process's uid and the app package, the pair that
        // PermissionUtils.hasUsagePermission checks.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(op, Process.myUid(), PKG, mode);
    }

    static String text(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void firstStartWithoutUsageAccessSeedsPrefsAndOpensPermissionScreen() {
        op(OPSTR_GET_USAGE_STATS, MODE_IGNORED);
        long t = System.currentTimeMillis();
        AutoRotateMainActivityNew a = main();
        // Expected first-run defaults: notification true, dousatyuu false, selected_app 0,
        // priority 5, and reviewtime2 no earlier than the moment before the build.
        assertTrue(p.getBoolean("notification", false));
        assertFalse(p.getBoolean("dousatyuu", true));
        assertEquals(0, p.getInt("selected_app", -1));
        assertEquals(5, p.getInt("priority", 0));
        assertTrue(p.getLong("reviewtime2", 0) >= t);
        Intent i = shadowOf(app).getNextStartedActivity();
        assertEquals(MP_PermissionActivity.class.getName(), i.getComponent().getClassName());
        // Both flags are set although only usage is denied, so the extras list the permissions
        // requested, not only the missing ones.
        assertTrue(i.getBooleanExtra("usage", false) && i.getBooleanExtra("system", false));
        assertEquals(a.getString(R.string.mp_setsumei6), i.getStringExtra("usage_desc"));
        assertEquals(a.getString(R.string.mp_setsumei5), i.getStringExtra("system_desc"));
        assertEquals(AutoRotateMainActivityNew.class.getName(), i.getStringExtra("class_name"));
        assertTrue(a.isFinishing());
        // The gate finishes the activity without starting any service.
        assertEquals("", services(true));
    }

    @Test
    public void missingWriteSettingsOrNotificationsAlsoGatesAndStoredChoicesSurvive() {
        // Values stored before the first start are expected to survive the default seeding below.
        p.edit().putInt("priority", 2).putBoolean("notification", false).commit();
        op(OPSTR_WRITE_SETTINGS, MODE_IGNORED);
        assertTrue(main().isFinishing());
        assertTrue(shadowOf(app).getNextStartedActivity().getBooleanExtra("system", false));
        assertEquals(2, p.getInt("priority", 0));
        assertFalse(p.getBoolean("notification", true));

        op(OPSTR_WRITE_SETTINGS, MODE_ALLOWED);
        shadowOf(app.getSystemService(android.app.NotificationManager.class)).setNotificationsEnabled(false);
        AutoRotateMainActivityNew a = main();
        assertTrue(a.isFinishing());
        Intent i = shadowOf(app).getNextStartedActivity();
        // With only notifications disabled, the intent still asks for usage as well.
        assertTrue(i.getBooleanExtra("notification", false) && i.getBooleanExtra("usage", false));
        assertEquals(a.getString(R.string.mp_setsumei_notification), i.getStringExtra("notification_desc"));
    }

    @Test
    public void mainScreenShowsStoredStateAndStartsServices() {
        // The priority is the position in te66 to te70 plus one, so 3 picks te68. selected_app 7
        // is shown as "7" followed by te0012.
        p.edit().putBoolean("dousatyuu", true).putInt("priority", 3).putInt("selected_app", 7).commit();
        // This build uses the same steps as setup except visible.
        AutoRotateMainActivityNew a = Robolectric.buildActivity(AutoRotateMainActivityNew.class)
                .create().start().postCreate(null).resume().get();
        assertEquals("7" + a.getString(R.string.te0012), text(a, R.id.selected_app_text));
        assertEquals(a.getString(R.string.te68), text(a, R.id.priority_text));
        assertTrue(((Switch) a.findViewById(R.id.onoff2)).isChecked());
        // notification was never put in this test, so the switch shows its default of true.
        assertTrue(((Switch) a.findViewById(R.id.img_onoff5)).isChecked());
        assertEquals(a.getString(R.string.app_name), ((TextView) a.getActionBar().getCustomView()).getText().toString());
        // Both services start because dousatyuu is true and neither appears among the running
        // services.
        assertEquals(".DetectService.NotifiService", services(true));
        assertFalse(a.isFinishing());
    }

    @Test
    public void recountAddsOnlyCheckedHomeAndLauncherApps() throws Exception {
        app("com.home", "Home", CATEGORY_HOME);
        app("a.on", "On", CATEGORY_LAUNCHER);
        app("a.off", "Off", CATEGORY_LAUNCHER);
        app("a.new", "New", CATEGORY_LAUNCHER);
        p.edit().putBoolean("com.home", true).putBoolean("a.on", true).putBoolean("a.off", false)
                .putInt("selected_app", 9).commit();
        AutoRotateMainActivityNew a = main();
        // Only com.home and a.on are stored as true. a.off is false and a.new has no key, so the
        // expected count is 2. It arrives asynchronously, hence the await.
        await(() -> p.getInt("selected_app", 9) == 2);
        assertEquals("2" + a.getString(R.string.te0012), text(a, R.id.selected_app_text));
    }

    @Test
    public void servicesStartOnlyWhenDetectionOnAndNotAlreadyRunning() {
        ActivityManager.RunningServiceInfo r = new ActivityManager.RunningServiceInfo();
        // AppUtil.isServiceRunning matches a class name that ends in ".DetectService", so this
        // entry counts as running and only NotifiService is started.
        r.service = new ComponentName(PKG, PKG + ".DetectService");
        shadowOf(app.getSystemService(ActivityManager.class)).setServices(List.of(r));
        p.edit().putBoolean("dousatyuu", true).commit();
        main();
        assertEquals(".NotifiService", services(true));

        shadowOf(app.getSystemService(ActivityManager.class)).setServices(List.of());
        p.edit().putBoolean("notification", false).commit();
        main();
        // With notification false and nothing running, only DetectService starts.
        assertEquals(".DetectService", services(true));

        p.edit().putBoolean("dousatyuu", false).commit();
        main();
        assertEquals("", services(true));
    }

    @Test
    public void removedKeysFallBackToDefaults() {
        ActivityController<AutoRotateMainActivityNew> c = Robolectric.buildActivity(AutoRotateMainActivityNew.class).create();
        // The keys are removed after create but before start, so the screen must fall back to its
        // defaults while it shows them.
        p.edit().remove("priority").remove("notification").remove("selected_app").remove("reviewtime2").commit();
        AutoRotateMainActivityNew a = c.start().postCreate(null).resume().get();
        assertEquals(a.getString(R.string.te70), text(a, R.id.priority_text));
        assertTrue(((Switch) a.findViewById(R.id.img_onoff5)).isChecked());
        assertEquals("0" + a.getString(R.string.te0012), text(a, R.id.selected_app_text));
        // The test expects a missing reviewtime2 not to mark the review as done.
        assertFalse(p.contains("reviewzumi_new"));
    }

    @Test
    public void detectionSwitchFlipsAndRestartsOrStopsServices() {
        AutoRotateMainActivityNew a = main();
        Switch s = a.findViewById(R.id.onoff2);
        a.findViewById(R.id.ripple2).performClick();
        assertTrue(p.getBoolean("dousatyuu", false));
        assertTrue(s.isChecked());
        // Turning detection on restarts both services, so each appears once as stopped and once as
        // started.
        assertEquals(".DetectService.NotifiService", services(true));
        assertEquals(".DetectService.NotifiService", services(false));

        a.findViewById(R.id.ripple2).performClick();
        assertFalse(p.getBoolean("dousatyuu", true));
        assertFalse(s.isChecked());
        // Turning it off stops both and starts no NotifiService.
        assertEquals(".DetectService.NotifiService", services(false));
        assertFalse(services(true).contains("Notifi"));

        p.edit().putBoolean("notification", false).commit();
        // dousatyuu is false again after the second click, so this click turns detection on, and
        // with notification false only DetectService starts.
        a.findViewById(R.id.ripple2).performClick();
        assertEquals(".DetectService", services(true));
    }

    @Test
    public void notificationSwitchFlipsAndStopsOrRestartsNotifiService() {
        AutoRotateMainActivityNew a = main();
        Switch s = a.findViewById(R.id.img_onoff5);
        a.findViewById(R.id.ripple5).performClick();
        assertFalse(p.getBoolean("notification", true));
        assertFalse(s.isChecked());
        assertEquals(".NotifiService", services(false));
        a.findViewById(R.id.ripple5).performClick();
        assertTrue(p.getBoolean("notification", false));
        assertTrue(s.isChecked());
        // Turning notifications back on starts nothing while dousatyuu is false.
        assertEquals("", services(true));

        p.edit().putBoolean("dousatyuu", true).commit();
        a.findViewById(R.id.ripple5).performClick();
        a.findViewById(R.id.ripple5).performClick();
        // With dousatyuu true, the off click stops NotifiService and the on click restarts it,
        // which gives two stops and one start.
        assertEquals(".NotifiService.NotifiService", services(false));
        assertEquals(".NotifiService", services(true));
    }

    @Test
    public void priorityDialogChecksStoredChoiceAndStoresPick() {
        p.edit().putBoolean("dousatyuu", true).commit();
        AutoRotateMainActivityNew a = main();
        // Drains the starts made while the activity opened, so the loop sees only the starts that
        // picks cause.
        services(true);
        int[] names = {R.string.te66, R.string.te67, R.string.te68, R.string.te69, R.string.te70};
        for (int i = 0; i < 5; i++) {
            a.findViewById(R.id.ripple6).performClick();
            idle();
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(5, shadowOf(d).getItems().length);
            // The checked row is priority minus one, so the seeded 5 checks row 4, and each later
            // round checks the row picked before it.
            assertEquals(p.getInt("priority", 0) - 1, d.getListView().getCheckedItemPosition());
            shadowOf(d).clickOnItem(i);
            idle();
            assertEquals(i + 1, p.getInt("priority", 0));
            assertEquals(a.getString(names[i]), text(a, R.id.priority_text));
            // Each pick restarts NotifiService while dousatyuu is true, and the dialog closes.
            assertEquals(".NotifiService", services(true));
            assertFalse(d.isShowing());
        }
    }

    @Test
    public void infoDialogShowsHowItWorks() {
        AutoRotateMainActivityNew a = main();
        a.findViewById(R.id.ripple4).performClick();
        idle();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(d.isShowing());
        // The dialog uses a custom title view and a TextView body rather than the standard title
        // and message.
        assertEquals(a.getString(R.string.te500), ((TextView) shadowOf(d).getCustomTitleView()).getText().toString());
        assertEquals(a.getString(R.string.info_text), ((TextView) shadowOf(d).getView()).getText().toString());
        assertEquals(a.getString(R.string.te2027), d.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
    }

    @Test
    public void menuOpensPolicyStoreSearchAndShare() {
        AutoRotateMainActivityNew a = main();
        assertTrue(shadowOf(a).clickMenuItem(R.id.action_policy));
        assertEquals(PrivacyActivityNew.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(shadowOf(a).clickMenuItem(R.id.action_hdm));
        Intent i = shadowOf(app).getNextStartedActivity();
        assertEquals(ACTION_VIEW, i.getAction());
        // The hdm item opens a market search by publisher through ACTION_VIEW.
        assertEquals("market://search?q=pub:Example Apps", i.getDataString());
        assertTrue(shadowOf(a).clickMenuItem(R.id.action_share));
        i = shadowOf(app).getNextStartedActivity();
        assertEquals(ACTION_CHOOSER, i.getAction());
        assertEquals(a.getString(R.string.te300), i.getStringExtra(EXTRA_TITLE));
        // The chooser wraps a plain-text ACTION_SEND whose text is the app name, a newline and the
        // store page for PKG.
        Intent send = i.getParcelableExtra(EXTRA_INTENT, Intent.class);
        assertEquals(ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals(a.getString(R.string.app_name) + "\nhttps://play.google.com/store/apps/details?id=" + PKG,
                send.getStringExtra(EXTRA_TEXT));
    }

    @Test
    public void inAppReviewCompletesOnlyAfterThirtyMinutes() {
        long now = System.currentTimeMillis();
        // 29 minutes is 1740000 ms and 31 minutes is 1860000 ms, which lie on either side of the
        // 1800000 ms threshold the test name gives.
        p.edit().putLong("reviewtime2", now - 29 * 60_000).commit();
        main();
        assertFalse(p.contains("reviewzumi_new"));
        p.edit().putLong("reviewtime2", now - 31 * 60_000).commit();
        main();
        // Only the older reviewtime2 leads to reviewzumi_new being stored as true.
        assertTrue(p.getBoolean("reviewzumi_new", false));
    }
}
