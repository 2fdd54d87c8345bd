/*
 * Builds and posts the foreground notification showing whether auto-rotate is on for the app in
 * front, with a toggle button and a link to the main screen. It reads "priority" (default 5) and
 * the stored choice for "current_package_name" from the shared "app" preferences and rebuilds
 * everything on each start command, so other services refresh it by calling startService again.
 * Before building, it stores "enabled" as the opposite of the current choice. NotifiSwitchService
 * reads "enabled" when the button is pressed and applies it. A change of night mode also triggers
 * a rebuild.
 */
package jp.gartenia.android.autorotatecontrolpro;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.IBinder;
import android.widget.RemoteViews;

import notification.NotificationHelper;

public class NotifiService extends Service {

    public NotificationManager notificationManager;
    public NotificationHelper.NotificationBuilder notificationBuilder;
    public RemoteViews remoteViews;
    public Intent mainIntent,toggleOnIntent,toggleOffIntent;
    public PendingIntent toggleOnPending,toggleOffPending;
    public SharedPreferences prefs;
    /**
     * Night-mode bits of the configuration. lastUiMode starts at 0, which no defined night-mode
     * value equals, so the first configuration change always rebuilds.
     */
    public int uiMode = 0;
    public int lastUiMode = 0;
    /**
     * Priority 1 posts on highPriorityChannelId with IMPORTANCE_MIN; every other priority posts on
     * channelId with IMPORTANCE_LOW.
     */
    public String highPriorityChannelId = "arc_my_channel_id_02";
    public String channelId = "arc_my_channel_id_01";

    /**
     * Draws the drawable at its intrinsic size into an ARGB_8888 bitmap, because RemoteViews takes
     * a bitmap here. A drawable without an intrinsic size reports -1, createBitmap throws, and the
     * caller catches it.
     */
    public final Bitmap drawableToBitmap(Drawable drawable) {
        Bitmap bitmap = Bitmap.createBitmap(
                drawable.getIntrinsicWidth(),
                drawable.getIntrinsicHeight(),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * Rebuilds the whole notification from preferences: channel and builder first, then the toggle
     * intents, layout, texts and icons, and finally startForeground, which replaces any
     * notification already shown under 777111.
     */
    public void updateNotification() {
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Creating a channel whose id already exists does not change its importance, so each
        // importance level is tied to its own id.
        if (!(prefs.getInt("priority", 5) == 1)) {
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel notificationChannel = new NotificationChannel(channelId, "Auto-rotate Control", importance);
            notificationChannel.setDescription("Auto-rotate Control");
            notificationChannel.enableLights(false);
            notificationChannel.setLightColor(Color.RED);
            notificationChannel.setShowBadge(false);
            notificationChannel.setVibrationPattern(new long[]{0, 1000, 500, 1000});
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }
        if (prefs.getInt("priority", 5) == 1) {
            int importance = NotificationManager.IMPORTANCE_MIN;
            NotificationChannel notificationChannel = new NotificationChannel(highPriorityChannelId, "Auto-rotate Control", importance);
            notificationChannel.setDescription("Auto-rotate Control");
            notificationChannel.enableLights(false);
            notificationChannel.setLightColor(Color.RED);
            notificationChannel.setShowBadge(false);
            notificationChannel.setVibrationPattern(new long[]{0, 1000, 500, 1000});
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }
        // The builder must be attached to the same channel id that was just created.
        if (!(prefs.getInt("priority", 5) == 1)) {
            notificationBuilder = new NotificationHelper.NotificationBuilder(NotifiService.this, channelId);
        }
        if (prefs.getInt("priority", 5) == 1) {
            notificationBuilder = new NotificationHelper.NotificationBuilder(NotifiService.this, highPriorityChannelId);
        }
        // Values 1..5 are passed on as PRIORITY_MIN..PRIORITY_MAX, e.g. 3 becomes PRIORITY_DEFAULT.
        // Any other value skips the call.
        if (prefs.getInt("priority", 5) == 1) {
            notificationBuilder.setPriority(Notification.PRIORITY_MIN);
        } else if (prefs.getInt("priority", 5) == 2) {
            notificationBuilder.setPriority(Notification.PRIORITY_LOW);
        } else if (prefs.getInt("priority", 5) == 3) {
            notificationBuilder.setPriority(Notification.PRIORITY_DEFAULT);
        } else if (prefs.getInt("priority", 5) == 4) {
            notificationBuilder.setPriority(Notification.PRIORITY_HIGH);
        } else if (prefs.getInt("priority", 5) == 5) {
            notificationBuilder.setPriority(Notification.PRIORITY_MAX);
        }
        // setWhen(0) fixes the timestamp, so rebuilds do not show a new time.
        notificationBuilder.setWhen(0);
        notificationBuilder.setContentTitle(getString(R.string.full2));
        notificationBuilder.setOngoing(true);
        notificationBuilder.setAutoCancel(false);
        notificationBuilder.setGroup("arc_notifi_service");
        // The decorated custom-view style is applied only from API 33 upward; older versions get
        // the custom view without it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            notificationBuilder.setStyle(new Notification.DecoratedCustomViewStyle());
        }

        // "enabled" stores the state the button should switch to. For example, a stored true for
        // the current app writes false, so a press makes NotifiSwitchService store false and
        // disable rotation.
        if (prefs.getBoolean(prefs.getString("current_package_name", "test"),false)) {
            final SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("enabled", false);
            editor.apply();
            toggleOffIntent = new Intent(getApplicationContext(), NotifiSwitchService.class);
            // Both PendingIntents target NotifiSwitchService with request code 1 and no extras, so
            // they resolve to the same PendingIntent; which action runs is decided by "enabled",
            // not by the intent.
            toggleOffPending = PendingIntent.getService(getApplicationContext(), 1, toggleOffIntent, PendingIntent.FLAG_MUTABLE);
        } else {
            final SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("enabled", true);
            editor.apply();
            toggleOnIntent = new Intent(getApplicationContext(), NotifiSwitchService.class);
            toggleOnPending = PendingIntent.getService(getApplicationContext(), 1, toggleOnIntent, PendingIntent.FLAG_MUTABLE);
        }
        mainIntent = new Intent(getApplicationContext(), AutoRotateMainActivityNew.class);
        PendingIntent mainPending = PendingIntent.getActivity(getApplicationContext(), 4, mainIntent, PendingIntent.FLAG_MUTABLE);
        // API 31 and above get their own layout file; both must contain the view ids set below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            remoteViews = new RemoteViews(getPackageName(), R.layout.arc_notification_layout2_sdk31);
        } else {
            remoteViews = new RemoteViews(getPackageName(), R.layout.arc_notification_layout2);
        }
        if (prefs.getBoolean(prefs.getString("current_package_name", "test"),false)) {
            remoteViews.setOnClickPendingIntent(R.id.button1, toggleOffPending);
        } else {
            remoteViews.setOnClickPendingIntent(R.id.button1, toggleOnPending);
        }
        remoteViews.setOnClickPendingIntent(R.id.view3, mainPending);

        // A stored true shows the "on" text, blue colour and status_icon2; otherwise the "off"
        // text, grey and status_icon3.
        if (prefs.getBoolean(prefs.getString("current_package_name", "test"),false)) {
            remoteViews.setTextViewText(R.id.button_text1, getString(R.string.notifi2));
            remoteViews.setTextColor(R.id.text0, Color.parseColor("#3790d8"));
            remoteViews.setTextViewText(R.id.text0, getString(R.string.te0013));
            notificationBuilder.setSmallIcon(R.drawable.status_icon2);
        } else {
            remoteViews.setTextViewText(R.id.button_text1, getString(R.string.notifi1));
            remoteViews.setTextColor(R.id.text0, Color.parseColor("#9d9d9d"));
            remoteViews.setTextViewText(R.id.text0, getString(R.string.te0014));
            notificationBuilder.setSmallIcon(R.drawable.status_icon3);
        }
        try {
            // Fails when the stored name is not an installed package, for example the starting
            // value "test"; the icon view is then left without a bitmap.
            final Drawable icon = getPackageManager().getApplicationIcon(prefs.getString("current_package_name", "test"));
            remoteViews.setImageViewBitmap(R.id.current_app_icon,drawableToBitmap(icon));
        } catch (Exception e) {e.getStackTrace();}

        notificationBuilder.setCustomContentView(remoteViews);
        startForeground(777111, notificationBuilder.build());
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, final int flags, final int startId) {
        try {
           // Preferences are re-read on every start so the notification shows what other services
           // last wrote.
           prefs = getSharedPreferences("app", MODE_MULTI_PROCESS);
            updateNotification();
        } catch (Exception e) {
            e.getStackTrace();
        }
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        try {
        // Rebuild the notification when the night mode changes
        uiMode = (getResources().getConfiguration().uiMode &Configuration.UI_MODE_NIGHT_MASK);
            if (uiMode != lastUiMode) {
                lastUiMode = uiMode;
                // The old notification is removed before the rebuild, which posts it again through
                // startForeground.
                stopForeground(true);
                updateNotification();
            }
        } catch (Exception e) {
            e.getStackTrace();
        }
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
