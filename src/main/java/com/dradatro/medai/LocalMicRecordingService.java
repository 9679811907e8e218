/*
 * Keeps the app in the foreground with an ongoing, low-importance notification announcing local
 * microphone recording. onCreate registers the channel before building the notification, because
 * on API 26+ a notification posted to an unregistered channel is not shown. Tapping it opens the
 * app's launch activity, when one exists.
 */
package com.dradatro.medai;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import kotlin.jvm.internal.DefaultConstructorMarker;

public final class LocalMicRecordingService extends Service {
    public static final Companion Companion = new Companion(null);

    /**
     * Must be non-zero, because startForeground rejects id 0.
     */
    private static final int NOTIFICATION_ID = 2101;

    /**
     * Used both to register the channel and to build against it, so both uses must match.
     */
    private static final String CHANNEL_ID = "local_mic_recording";

    private final Notification buildNotification() {
        Intent launchIntent;
        PendingIntent pendingIntent = null;
        launchIntent = this.getPackageManager().getLaunchIntentForPackage(this.getPackageName());
        // This is null when the package has no launcher activity, and the notification then gets
        // no tap action.
        if (launchIntent != null) {
            // FLAG_IMMUTABLE is mandatory from API 31, and UPDATE_CURRENT refreshes an existing
            // matching intent.
            pendingIntent = PendingIntent.getActivity(this, 0, launchIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        }
        Notification.Builder builder;
        // Pre-26 builders have no channel, so the plain constructor is used there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ChannelSupport.ensureChannelSupport();
            builder = NotificationBuilders.createChannelBuilder(this, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(this);
        }
        Notification.Builder notificationBuilder = builder.setSmallIcon(this.getApplicationInfo().icon).setContentTitle("正在录音").setContentText("本机麦克风录音进行中").setOngoing(true).setCategory(Notification.CATEGORY_SERVICE);
        if (pendingIntent != null) {
            notificationBuilder.setContentIntent(pendingIntent);
        }
        return notificationBuilder.build();
    }

    private final void createNotificationChannel() {
        NotificationChannel channel;
        // Channels exist only from API 26, so older versions need no setup.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        } else {
            ChannelSupport.ensureChannelSupport();
            channel = NotificationChannels.createChannel(CHANNEL_ID, "本机录音", NotificationManager.IMPORTANCE_LOW);
            channel.setDescription("本机录音进行中");
            channel.setShowBadge(false);
            NotificationManager notificationManager = this.getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        createNotificationChannel();
        startForeground(NOTIFICATION_ID, buildNotification());
    }

    public int onStartCommand(Intent intent, int flags, int startId) {
        // Does no per-command work, and if the process is killed the system does not recreate the
        // service.
        return START_NOT_STICKY;
    }

    public IBinder onBind(Intent intent) {
        // Returning null refuses binding, so the service can only be started.
        return null;
    }

    /**
     * Has no members, so the static instance above carries no state.
     */
    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }
}
