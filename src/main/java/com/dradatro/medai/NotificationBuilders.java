package com.dradatro.medai;

import android.app.Notification;
import android.content.Context;

/**
 * Creates a Notification.Builder bound to a notification channel (API 26+).
 */
public abstract class NotificationBuilders {
    /**
     * Needs API 26 or later; check SDK_INT before calling.
     */
    public static Notification.Builder createChannelBuilder(Context context, String channelId) {
        return new Notification.Builder(context, channelId);
    }
}
