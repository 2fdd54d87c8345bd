/*
 * Forwards to the Activity's own permission methods. Request results arrive in that activity's
 * onRequestPermissionsResult, carrying the same requestCode.
 */
package notification;

import android.app.Activity;

/**
 * Runtime permission requests, made through the activity's own methods.
 */
public class PermissionHelper {

    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }

    public static boolean shouldShowRequestPermissionRationale(Activity activity, String permission) {
        return activity.shouldShowRequestPermissionRationale(permission);
    }
}
