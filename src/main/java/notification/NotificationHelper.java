/*
 * Subclasses Notification.Builder only to pass a context and a channel id straight to the platform
 * constructor.
 */
package notification;

import android.app.Notification;
import android.content.Context;

public class NotificationHelper {

    /**
     * A notification builder on the given channel.
     */
    public static class NotificationBuilder extends Notification.Builder {
        public NotificationBuilder(Context context, String channelId) {
            super(context, channelId);
        }
    }
}
