package util;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;

/**
 * Small helpers for the main screen. Service names are the app's own classes, as ".NotifiService"
 * for stop and restart and as "NotifiService" for isServiceRunning.
 */
public class AppUtil {

    /**
     * Dims the view and fades it back in, so a tap shows.
     */
    public static void clickEffect(View view) {
        view.setAlpha(0.5f);
        view.animate().alpha(1f).setDuration(200);
    }

    public static void stopService(Context context, String name) {
        context.stopService(new Intent().setClassName(context, context.getPackageName() + name));
    }

    public static void restartService(Context context, String name) {
        stopService(context, name);
        context.startService(new Intent().setClassName(context, context.getPackageName() + name));
    }

    public static boolean isServiceRunning(Context context, String name) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo info : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (info.service.getClassName().endsWith("." + name)) {
                return true;
            }
        }
        return false;
    }
}
