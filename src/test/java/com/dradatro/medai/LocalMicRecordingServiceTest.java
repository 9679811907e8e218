/*
 * Builds the recording service under Robolectric and checks, in one pass, the notification channel
 * it registers, the ongoing foreground notification it posts, and that it neither binds nor asks
 * to be restarted.
 */
package com.dradatro.medai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LocalMicRecordingServiceTest {
    @Test
    public void goesForegroundWithItsNotificationOnItsChannel() {
        // Only create() runs here, so the channel and the foreground notification must already
        // exist before any start command is delivered.
        LocalMicRecordingService service = Robolectric.buildService(LocalMicRecordingService.class).create().get();

        NotificationChannel channel = service.getSystemService(NotificationManager.class).getNotificationChannel("local_mic_recording");
        assertEquals(NotificationManager.IMPORTANCE_LOW, channel.getImportance());
        assertFalse(channel.canShowBadge());

        // Robolectric's shadow keeps the last startForeground call, giving both the notification
        // and its id, 2101.
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals(2101, shadowOf(service).getLastForegroundNotificationId());
        assertEquals("local_mic_recording", notification.getChannelId());
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals("正在录音", shadowOf(notification).getContentTitle());
        assertEquals("本机麦克风录音进行中", shadowOf(notification).getContentText());
        assertEquals(R.mipmap.ic_launcher, notification.getSmallIcon().getResId());
        assertNull(notification.contentIntent);

        assertNull(service.onBind(null));
        // START_NOT_STICKY tells the system not to recreate the service after it is killed; the
        // null intent is passed straight in.
        assertEquals(Service.START_NOT_STICKY, service.onStartCommand(null, 0, 1));
    }
}
