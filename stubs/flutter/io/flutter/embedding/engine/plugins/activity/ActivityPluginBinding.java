/*
 * Stands in for Flutter's embedding, which no registry serves: only what PNotePlugin uses, so
 * that a host (the example) can attach the plugin, call its methods and listen to its events.
 */
package io.flutter.embedding.engine.plugins.activity;

import android.app.Activity;

public interface ActivityPluginBinding {
    Activity getActivity();
}
