package cn.jiguang.bz;

import android.app.NotificationChannel;

/**
 * Creates a NotificationChannel (API 26+).
 */
public abstract class C_2 {
    /**
     * Needs API 26 or later; check SDK_INT before calling.
     */
    public static NotificationChannel a(String id, String name, int importance) {
        return new NotificationChannel(id, name, importance);
    }
}
