/*
 * Tests the foreground status notification built by NotifiService and the toggle service
 * NotifiSwitchService under Robolectric, with all state passed through the "app" SharedPreferences
 * file. Each test seeds preferences ("current_package_name", that package's own boolean,
 * "priority", "enabled") and starts a service through a ServiceController. It then reads the last
 * foreground notification's channel, small icon and priority, and the texts and colours of its
 * inflated RemoteViews. The switch tests check that the toggle service writes the accelerometer
 * rotation setting and the per-package flag, restarts NotifiService and stops itself.
 */
package jp.gartenia.android.autorotatecontrolpro;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class NotificationServicesTest {
    /**
     * Used both as the value of "current_package_name" and as the boolean key whose value the
     * notification shows.
     */
    static final String A = "com.example.a";
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Mode 0 is MODE_PRIVATE, and the file name must match the one the services read.
     */
    final SharedPreferences prefs = app.getSharedPreferences("app", 0);

    /**
     * Reads a TextView's text from an inflated notification view.
     */
    String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    @Test
    public void statusNotificationShowsCurrentAppStateAndRebuildsOnNightMode() {
        // An 8x8 bitmap icon for A lets the current_app_icon ImageView end up with a drawable.
        shadowOf(app.getPackageManager()).setApplicationIcon(A,
                new BitmapDrawable(app.getResources(), Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)));
        // commit() writes synchronously, so the service sees these values when it builds the
        // notification in onCreate and onStartCommand.
        prefs.edit().putString("current_package_name", A).putBoolean(A, true).putInt("priority", 3).commit();
        ServiceController<NotifiService> c = Robolectric.buildService(NotifiService.class).create().startCommand(0, 1);
        NotifiService s = c.get();
        assertEquals(777111, shadowOf(s).getLastForegroundNotificationId());
        Notification n = shadowOf(s).getLastForegroundNotification();
        assertEquals("arc_my_channel_id_01", n.getChannelId());
        assertEquals(R.drawable.status_icon2, n.getSmallIcon().getResId());
        // contentView is a custom RemoteViews; apply() inflates it into a real view tree so that
        // texts and colours can be read.
        assertEquals(R.layout.arc_notification_layout2_sdk31, n.contentView.getLayoutId());
        View v = n.contentView.apply(app, null);
        assertEquals(app.getString(R.string.te0013), text(v, R.id.text0));
        assertEquals(Color.parseColor("#3790d8"), ((TextView) v.findViewById(R.id.text0)).getCurrentTextColor());
        assertEquals(app.getString(R.string.notifi2), text(v, R.id.button_text1));
        assertNotNull(((ImageView) v.findViewById(R.id.current_app_icon)).getDrawable());
        // With A true, "enabled" is stored as false, the opposite of the shown state, so it holds
        // the state the button will apply.
        assertFalse(prefs.getBoolean("enabled", true));

        // Passing the unchanged configuration does not rebuild, so the notification still shows
        // te0013 even after A turns false below.
        s.onConfigurationChanged(app.getResources().getConfiguration());
        prefs.edit().putBoolean(A, false).commit();
        // Only a night-mode change rebuilds it.
        s.onConfigurationChanged(app.getResources().getConfiguration());
        v = shadowOf(s).getLastForegroundNotification().contentView.apply(app, null);
        assertEquals(app.getString(R.string.te0013), text(v, R.id.text0));
        // "+night" switches the UI mode, so the next onConfigurationChanged rebuilds from the
        // current prefs. Because A is false, it shows te0014, a grey colour, notifi1 and
        // status_icon3, and stores "enabled" as true.
        RuntimeEnvironment.setQualifiers("+night");
        s.onConfigurationChanged(app.getResources().getConfiguration());
        n = shadowOf(s).getLastForegroundNotification();
        v = n.contentView.apply(app, null);
        assertEquals(app.getString(R.string.te0014), text(v, R.id.text0));
        assertEquals(Color.parseColor("#9d9d9d"), ((TextView) v.findViewById(R.id.text0)).getCurrentTextColor());
        assertEquals(app.getString(R.string.notifi1), text(v, R.id.button_text1));
        assertEquals(R.drawable.status_icon3, n.getSmallIcon().getResId());
        assertTrue(prefs.getBoolean("enabled", false));
    }

    @Test
    public void priorityPicksChannelAndNotificationPriority() {
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        // 0 stands for an unset "priority", which reads as 5.
        int[][] cases = {{1, -2}, {2, -1}, {3, 0}, {4, 1}, {5, 2}, {0, 2}};
        for (int[] c : cases) {
            // The unset case removes the key rather than storing 0.
            if (c[0] == 0) prefs.edit().remove("priority").commit();
            else prefs.edit().putInt("priority", c[0]).commit();
            // A fresh service for each case makes the notification be built again with the current
            // priority.
            NotifiService s = Robolectric.buildService(NotifiService.class).create().startCommand(0, 1).get();
            Notification n = shadowOf(s).getLastForegroundNotification();
            // Only priority 1 uses the second channel, whose importance is MIN, while every other
            // value shares channel 01 at LOW.
            String channel = c[0] == 1 ? "arc_my_channel_id_02" : "arc_my_channel_id_01";
            assertEquals(channel, n.getChannelId());
            assertEquals(c[0] == 1 ? NotificationManager.IMPORTANCE_MIN : NotificationManager.IMPORTANCE_LOW,
                    nm.getNotificationChannel(channel).getImportance());
            assertEquals(c[1], n.priority);
        }
    }

    /**
     * Seeds the target state in "enabled" (null removes the key), runs NotifiSwitchService once,
     * and checks that it stops itself and starts NotifiService next. It returns
     * ACCELEROMETER_ROTATION, or -1 if that was never written.
     */
    int switchFor(Boolean enabled) {
        SharedPreferences.Editor e = prefs.edit().putString("current_package_name", A);
        (enabled == null ? e.remove("enabled") : e.putBoolean("enabled", enabled)).commit();
        NotifiSwitchService s = Robolectric.buildService(NotifiSwitchService.class).create().startCommand(0, 1).get();
        assertTrue(shadowOf(s).isStoppedBySelf());
        assertEquals(NotifiService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        return Settings.System.getInt(app.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, -1);
    }

    @Test
    public void notificationButtonAppliesTheTargetState() {
        // A target of true turns rotation on (1) and stores A as true.
        assertEquals(1, switchFor(true));
        assertTrue(prefs.getBoolean(A, false));
    }

    @Test
    public void notificationButtonWithUnsetTargetTurnsRotationOff() {
        // A starts as true so that the flip to false is visible; an unset target behaves like
        // false and turns rotation to 0.
        prefs.edit().putBoolean(A, true).commit();
        assertEquals(0, switchFor(null));
        assertFalse(prefs.getBoolean(A, true));
    }
}
