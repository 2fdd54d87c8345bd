/*
 * Answers, one permission at a time, whether the system currently grants it to this app, and
 * isPermissionNeeded combines the permissions a caller asks about. Each check reads live system
 * state on every call, so a result changes as soon as the user changes a setting. The class also
 * builds the foreground notification builder that RotationHelper passes on.
 */
package jp.gartenia.android.lib_mypermission;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;

/**
 * Checks of the permissions the permission screen can ask for, each against the system.
 */
public class PermissionUtils {

    /**
     * Set by MP_PermissionActivity when this app's overlay op changes after it opened the overlay
     * settings, at overlayCheckTime.
     */
    public static boolean overlayWatching = false;
    public static long overlayCheckTime = 0;

    public static boolean hasOverlayPermission(Context context) {
        return Settings.canDrawOverlays(context);
    }

    public static boolean hasUsagePermission(Context context) {
        AppOpsManager appOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
        // Only MODE_ALLOWED counts. MODE_DEFAULT, MODE_IGNORED and MODE_ERRORED for this uid and
        // package all give false.
        return appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), context.getPackageName()) == AppOpsManager.MODE_ALLOWED;
    }

    public static boolean hasWriteSettingsPermission(Context context) {
        return Settings.System.canWrite(context);
    }

    public static boolean hasStoragePermission(Context context) {
        return context.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean hasLocationPermission(Context context) {
        return context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean hasBluetoothPermission(Context context) {
        return context.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean hasManageStoragePermission(Context context) {
        return Environment.isExternalStorageManager();
    }

    /**
     * True when an accessibility service of accessPackage is enabled.
     */
    public static boolean hasAccessPermission(Context context, String accessPackage) {
        String enabled = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
        // The setting is a colon-separated list of package/service entries. Putting a colon in
        // front of both sides and ending the search text with a slash matches whole package names
        // only. For entries 'a.b/.S:c.d/.T', package 'c.d' finds ':c.d/' and gives true, while 'd'
        // finds no ':d/'. A null setting gives false.
        return enabled != null && (":" + enabled).contains(":" + accessPackage + "/");
    }

    public static void openAccessSettings(Context context, String accessPackage) {
        Intent intent = new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS);
        // NEW_TASK is needed because starting an activity from a context that is not an Activity
        // throws without it.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public static boolean hasNotificationPermission(Context context) {
        return context.getSystemService(NotificationManager.class).areNotificationsEnabled();
    }

    /**
     * True when any of the requested permissions is missing.
     */
    public static boolean isPermissionNeeded(Context context, boolean overlay, boolean usage, boolean system, boolean storage,
            boolean location, boolean bluetooth, boolean manageStorage, boolean access, String accessPackage, boolean notification) {
        // The || chain short-circuits: a flag that is false skips its check, and evaluation stops
        // at the first missing permission. With overlay and usage both requested and overlay
        // missing, usage is never queried.
        return (overlay && !hasOverlayPermission(context))
                || (usage && !hasUsagePermission(context))
                || (system && !hasWriteSettingsPermission(context))
                || (storage && !hasStoragePermission(context))
                || (location && !hasLocationPermission(context))
                || (bluetooth && !hasBluetoothPermission(context))
                || (manageStorage && !hasManageStoragePermission(context))
                || (access && !hasAccessPermission(context, accessPackage))
                || (notification && !hasNotificationPermission(context));
    }

    /**
     * The notification a service shows while it runs in the foreground, on its own quiet channel.
     */
    public static Notification.Builder getForegroundNotificationBuilder(Context context) {
        String channelId = "my_channel_id_0111111";
        CharSequence name = context.getApplicationInfo().loadLabel(context.getPackageManager());
        // Creating a channel whose id already exists does not change its importance, so repeated
        // calls leave a single channel. IMPORTANCE_MIN keeps the notification silent and
        // collapsed.
        context.getSystemService(NotificationManager.class)
                .createNotificationChannel(new NotificationChannel(channelId, name, NotificationManager.IMPORTANCE_MIN));
        // The builder is returned unbuilt, so callers can add text before calling build. The title
        // and small icon come from the app's own label and icon.
        return new Notification.Builder(context, channelId)
                .setSmallIcon(context.getApplicationInfo().icon)
                .setContentTitle(name);
    }
}
