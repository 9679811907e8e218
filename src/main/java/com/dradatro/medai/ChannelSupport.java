/*
 * Provides a static hook, called before notification channel work, that does nothing.
 */
package com.dradatro.medai;

public abstract class ChannelSupport {
    public static void ensureChannelSupport() {
        // Intentionally empty.
    }
}
