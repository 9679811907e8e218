/*
 * Builds an Android notification channel from id, name and importance through one static factory
 * call.
 */
package com.dradatro.medai;

import android.app.NotificationChannel;

/**
 * Creates a NotificationChannel (API 26+).
 */
public abstract class NotificationChannels {
    public static NotificationChannel createChannel(String id, String name, int importance) {
        return new NotificationChannel(id, name, importance);
    }
}
