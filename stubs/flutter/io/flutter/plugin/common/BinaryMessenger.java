/*
 * Stands in for Flutter's embedding, which no registry serves: only what PNotePlugin uses, so
 * that a host (the example) can attach the plugin, call its methods and listen to its events.
 */
package io.flutter.plugin.common;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps each channel's handler, so that the host's side can reach it by the channel's name.
 */
public class BinaryMessenger {
    private final Map<String, Object> handlers = new HashMap<>();

    void setHandler(String channel, Object handler) {
        if (handler == null) {
            handlers.remove(channel);
        } else {
            handlers.put(channel, handler);
        }
    }

    public MethodChannel.MethodCallHandler getMethodCallHandler(String channel) {
        return (MethodChannel.MethodCallHandler) handlers.get(channel);
    }

    public EventChannel.StreamHandler getStreamHandler(String channel) {
        return (EventChannel.StreamHandler) handlers.get(channel);
    }
}
