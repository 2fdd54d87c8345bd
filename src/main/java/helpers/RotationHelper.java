package helpers;

import android.app.Notification;
import android.content.Context;
import android.provider.Settings;

import jp.gartenia.android.lib_mypermission.PermissionUtils;

/**
 * Switches the system auto-rotate setting and answers which build this is.
 */
public class RotationHelper {

    public static void enableAutoRotate(Context context) {
        Settings.System.putInt(context.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 1);
    }

    public static void disableAutoRotate(Context context) {
        Settings.System.putInt(context.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0);
    }

    /**
     * The notification the services show while they run in the foreground.
     */
    public static Notification.Builder getForegroundNotificationBuilder(Context context) {
        return PermissionUtils.getForegroundNotificationBuilder(context);
    }

    /**
     * This is the trial build, so the trial period always applies.
     */
    public static boolean isFullVersion() {
        return false;
    }

    public static String getStorePackageName() {
        return "jp.gartenia.android.autorotatecontrolpro";
    }
}
