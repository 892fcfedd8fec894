package io.flutter.embedding.engine.plugins.activity;

/** Stands in for Flutter's embedding (the host): a plugin told of the activity. */
public interface ActivityAware {
    void onAttachedToActivity(ActivityPluginBinding binding);

    void onDetachedFromActivityForConfigChanges();

    void onReattachedToActivityForConfigChanges(ActivityPluginBinding binding);

    void onDetachedFromActivity();
}
