package helpers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Stops the controller's monitoring when the screen goes off and starts it when the screen comes on.
 */
public class ScreenReceiver extends BroadcastReceiver {
    public final ServiceController controller;

    public ScreenReceiver(ServiceController controller) {
        this.controller = controller;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
            controller.stopMonitoring();
        } else if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
            controller.startMonitoring();
        }
    }
}
