/*
 * Stands in for Flutter's embedding, which no registry serves: only what PNotePlugin uses, so
 * that a host (the example) can attach the plugin, call its methods and listen to its events.
 */
package io.flutter.embedding.engine.plugins.activity;

public interface ActivityAware {
    void onAttachedToActivity(ActivityPluginBinding binding);

    void onDetachedFromActivityForConfigChanges();

    void onReattachedToActivityForConfigChanges(ActivityPluginBinding binding);

    void onDetachedFromActivity();
}
