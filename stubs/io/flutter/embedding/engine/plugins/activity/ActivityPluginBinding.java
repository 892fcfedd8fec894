package io.flutter.embedding.engine.plugins.activity;

import android.app.Activity;

/** Stands in for Flutter's embedding (the host): the activity a plugin is attached to. */
public interface ActivityPluginBinding {
    /**
     * Flutter's binding declares many more methods.
     */
    Activity getActivity();
}
