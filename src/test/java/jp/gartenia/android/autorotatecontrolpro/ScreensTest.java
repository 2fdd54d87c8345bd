/*
 * Tests AppListActivity, PrivacyActivityNew and Review under Robolectric, using the static helpers
 * app, idle, await and text and the PKG constant from MainActivityTest. The app list tests
 * register apps, seed per-package booleans in "app" preferences, and wait until the list has an
 * adapter. They then read the order and checked flags of the AppEntry items and the stored
 * "selected_app" count. The Review tests check that both buttons set "reviewzumi" and close the
 * screen, and that only button2 opens a store page, without crashing when nothing can handle it.
 */
package jp.gartenia.android.autorotatecontrolpro;

import static android.content.Intent.*;
import static jp.gartenia.android.autorotatecontrolpro.MainActivityTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;
import helpers.AppEntry;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    final Application app = RuntimeEnvironment.getApplication();
    final SharedPreferences p = app.getSharedPreferences("app", 0);

    /**
     * setup() returns before the list is filled, so this waits until listView has an adapter.
     */
    static AppListActivity list(Intent i) throws Exception {
        AppListActivity a = Robolectric.buildActivity(AppListActivity.class, i).setup().get();
        await(() -> a.listView.getAdapter() != null);
        return a;
    }

    /** Labels in list order, "+" after a checked one. */
    static String labels(ListAdapter ad) {
        // For example, a checked Home followed by an unchecked Bee gives "Home+ Bee ".
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < ad.getCount(); i++) {
            AppEntry e = (AppEntry) ad.getItem(i);
            s.append(e.label).append(e.checked ? "+ " : " ");
        }
        return s.toString();
    }

    @Test
    public void appListShowsAppsTogglesReloadsAndCloses() throws Exception {
        app("com.home", "Home", CATEGORY_HOME);
        app("a.b", "Bee", CATEGORY_LAUNCHER);
        // PKG is this app's own package, listed as "Auto-rotate Control".
        p.edit().putBoolean("a.b", true).putBoolean("com.home", false).putBoolean(PKG, false).commit();
        // Clicking ripple3 on the main screen starts AppListActivity; idle() runs the click's
        // posted work before the intent is taken.
        Robolectric.buildActivity(AutoRotateMainActivityNew.class).setup().get().findViewById(R.id.ripple3).performClick();
        idle();
        AppListActivity a = list(shadowOf(app).getNextStartedActivity());
        ListAdapter ad = a.listView.getAdapter();
        assertFalse(a.pullToRefresh.isRefreshing());
        // Only Bee is checked, so it comes first, followed by the unchecked Home and then this
        // app.
        assertEquals("Bee+ Home Auto-rotate Control ", labels(ad));
        View row = ad.getView(1, null, a.listView);
        assertNotNull(((ImageView) row.findViewById(R.id.image)).getDrawable());
        assertEquals("Home", ((TextView) row.findViewById(R.id.text10)).getText().toString());
        assertFalse(((CheckBox) row.findViewById(R.id.image_mute)).isChecked());

        // The set button toggles Home's preference on and stores the checked count, here 2 (Bee
        // and Home).
        row.findViewById(R.id.set).performClick();
        assertTrue(p.getBoolean("com.home", false));
        assertEquals(2, p.getInt("selected_app", 0));
        // Passing the old row as the convertView shows that a reused row is bound to the item's
        // new checked state.
        assertTrue(((CheckBox) ad.getView(1, row, a.listView).findViewById(R.id.image_mute)).isChecked());

        // A down event followed by a move 390 px lower is a pull-down that starts a reload, and
        // the reload installs a new adapter.
        long t = SystemClock.uptimeMillis();
        a.pullToRefresh.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        a.pullToRefresh.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 10, 400, 0));
        await(() -> a.listView.getAdapter() != ad);
        // After the reload, the checked home app Home comes before the checked Bee.
        assertEquals("Home+ Bee+ Auto-rotate Control ", labels(a.listView.getAdapter()));

        a.findViewById(R.id.back_img).performClick();
        idle();
        assertTrue(a.isFinishing());
    }

    @Test
    public void appListPutsCheckedHomeThenCheckedAppsFirstAndStoresCount() throws Exception {
        app("com.home", "Home", CATEGORY_HOME);
        app("a.z", "Zed", CATEGORY_LAUNCHER);
        app("a.b", "Bee", CATEGORY_LAUNCHER);
        app("a.c", "Cee", CATEGORY_LAUNCHER);
        p.edit().putBoolean("com.home", true).putBoolean("a.z", true).putBoolean("a.b", true)
                .putBoolean("a.c", false).putInt("selected_app", 9).commit();
        AppListActivity a = list(null);
        // Checked apps come first, the home app and then the rest by label (Bee, Zed), followed by
        // unchecked apps by label; the stale count 9 is replaced by 3.
        assertEquals("Home+ Bee+ Zed+ Auto-rotate Control Cee ", labels(a.listView.getAdapter()));
        assertEquals(3, p.getInt("selected_app", 0));
        // This app's own entry is stored as false when it has no value yet.
        assertTrue(p.contains(PKG));
        assertFalse(p.getBoolean(PKG, true));
    }

    @Test
    public void appListRowTapDuringReloadTogglesTheShownApp() throws Exception {
        // No other apps are registered, so item 0 is this app's own entry.
        AppListActivity a = list(null);
        ListAdapter ad = a.listView.getAdapter();
        // A reload has just begun and replaced the activity's list with a new, empty one.
        a.items = new java.util.ArrayList<>();
        // The old adapter's row still toggles its own item and its preference, even though the
        // activity's list has been replaced.
        ad.getView(0, null, a.listView).findViewById(R.id.set).performClick();
        assertTrue(p.getBoolean(PKG, false));
        assertTrue(((AppEntry) ad.getItem(0)).checked);
    }

    @Test
    public void privacyPolicyLoadsAndBackArrowCloses() {
        // The screen loads a fixed policy URL into its WebView and sets a WebViewClient on it.
        PrivacyActivityNew a = Robolectric.buildActivity(PrivacyActivityNew.class).setup().get();
        WebView w = a.findViewById(R.id.webview);
        assertEquals("https://www.app-vendor.example/privacy", shadowOf(w).getLastLoadedUrl());
        assertNotNull(shadowOf(w).getWebViewClient());
        a.findViewById(R.id.arrow_back).performClick();
        idle();
        assertTrue(a.isFinishing());
    }

    @Test
    public void reviewPromptButtonsRecordAndClose() {
        Review r = Robolectric.buildActivity(Review.class).setup().get();
        // The description is te603 with the app name filled in.
        assertEquals(r.getString(R.string.te603, r.getString(R.string.app_name)), text(r, R.id.setsumei));
        // Back is ignored, so the prompt can only be left through its buttons.
        r.onBackPressed();
        assertFalse(r.isFinishing());
        r.findViewById(R.id.button1).performClick();
        assertTrue(p.getBoolean("reviewzumi", false));
        assertTrue(r.isFinishing());
        // button1 records the flag and closes without starting anything.
        assertNull(shadowOf(app).getNextStartedActivity());

        // Clearing the preferences shows that button2 sets the flag on its own.
        p.edit().clear().commit();
        r = Robolectric.buildActivity(Review.class).setup().get();
        r.findViewById(R.id.button2).performClick();
        assertTrue(p.getBoolean("reviewzumi", false));
        assertTrue(r.isFinishing());
        Intent i = shadowOf(app).getNextStartedActivity();
        assertEquals(ACTION_VIEW, i.getAction());
        // button2 opens this app's store details page in a new task.
        assertEquals("market://details?id=" + PKG, i.getDataString());
        assertTrue((i.getFlags() & FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void withoutAStoreAppReviewStillClosesAndMenuDoesNotCrash() {
        // With checkActivities(true), starting an intent that nothing resolves throws
        // ActivityNotFoundException, so this checks that both screens handle that case.
        shadowOf(app).checkActivities(true);
        Review r = Robolectric.buildActivity(Review.class).setup().get();
        r.findViewById(R.id.button2).performClick();
        assertTrue(p.getBoolean("reviewzumi", false));
        assertTrue(r.isFinishing());
        AutoRotateMainActivityNew a = Robolectric.buildActivity(AutoRotateMainActivityNew.class).setup().get();
        assertTrue(shadowOf(a).clickMenuItem(R.id.action_hdm));
        assertFalse(a.isFinishing());
    }
}
