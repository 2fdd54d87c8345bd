/*
 * Runs as a foreground service that takes over the app's running state. Each start command marks
 * dousatyuu false in the shared "app" preferences, swaps in its own high-importance notification,
 * and stops DetectService and NotifiService. Tapping that notification starts TrialService2
 * through a PendingIntent, and TrialService2 in turn stops this service. START_STICKY asks the
 * system to recreate the service after it is killed.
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
import android.graphics.Color;
import android.os.IBinder;

import notification.NotificationHelper;

import helpers.RotationHelper;

public class TrialService extends Service {


    public Intent serviceIntent;
    /**
     * The NotificationChannel created in startAsForeground and the notification built for it both
     * use this id, and the notification only appears on the channel whose id matches.
     */
    public String channelId = "my_channel_id_0200";
    public NotificationManager notificationManager;
    public SharedPreferences prefs = null;
    public NotificationHelper.NotificationBuilder notificationBuilder;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }


    @Override
    public void onCreate() {
        super.onCreate();
    }


    @Override
    public void onDestroy() {
        super.onDestroy();

    }

    public void startAsForeground() {

        // (1) Notification 관리자 객체 생성
        notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        //Build the notification for the foreground service

        NotificationChannel notificationChannel = new NotificationChannel(
                channelId, getString(R.string.te240), NotificationManager.IMPORTANCE_HIGH);
        notificationChannel.setDescription(getString(R.string.te240));
        notificationChannel.enableLights(false);
        notificationChannel.setLightColor(Color.RED);
        notificationChannel.setVibrationPattern(new long[]{0, 1000, 500, 1000});
        notificationChannel.enableVibration(false);
        notificationChannel.setShowBadge(false);
        // Repeated calls with the same id do not add a second channel, so this can run on every
        // start command.
        notificationManager.createNotificationChannel(notificationChannel);

        try {
            notificationBuilder = null;
        } catch (Exception e) {
            e.getStackTrace();
        }

        notificationBuilder = new NotificationHelper.NotificationBuilder(this, channelId);
        notificationBuilder.setSmallIcon(R.drawable.small_button_icon);
        notificationBuilder.setPriority(Notification.PRIORITY_MAX);
        notificationBuilder.setWhen(0L);
        notificationBuilder.setOngoing(true);
        notificationBuilder.setAutoCancel(true);

        notificationBuilder.setContentTitle(getString(R.string.te240));
        notificationBuilder.setContentText(getString(R.string.te230));
        // The tap target is a service, not an activity, which is why the PendingIntent below is
        // built with getService.
        serviceIntent = new Intent(getApplicationContext(), TrialService2.class);
        PendingIntent pendingIntent = PendingIntent.getService(getApplicationContext(), 0, serviceIntent, PendingIntent.FLAG_MUTABLE);
        notificationBuilder.setContentIntent(pendingIntent);
        // Calling startForeground again with id 200 makes this notification the service's
        // foreground notification in place of the one posted under 111111 in onStartCommand.
        startForeground(200,notificationBuilder.build());

        try
        {
            // Stopping both services after going foreground leaves this service as the only one of
            // the three still running.
            stopService(new Intent(getApplicationContext(), DetectService.class));
        }catch (Exception e)
        {
            e.getStackTrace();
        }

        try
        {
            stopService(new Intent(getApplicationContext(), NotifiService.class));
        }catch(Exception e)
        {
            e.getStackTrace();
        }
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Goes foreground before doing any other work. A service started with
        // startForegroundService must make this call soon after it starts.
        startForeground(111111, RotationHelper.getForegroundNotificationBuilder(getApplicationContext()).build());

        prefs = getSharedPreferences("app", MODE_MULTI_PROCESS);
        // With dousatyuu false, StartupReceiver and UpdateBroadcastReceiver no longer restart
        // DetectService or NotifiService.
        SharedPreferences.Editor editor2 = prefs.edit();
        //自動起動用
        editor2.putBoolean("dousatyuu", false);
        editor2.apply();

        startAsForeground();

        return START_STICKY;
    }
}
