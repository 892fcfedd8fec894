package io.flutter.embedding.engine.plugins;

import android.content.Context;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.view.TextureRegistry;

/** Stands in for Flutter's embedding (the host): a plugin the engine attaches. */
public interface FlutterPlugin {
    void onAttachedToEngine(FlutterPluginBinding binding);

    void onDetachedFromEngine(FlutterPluginBinding binding);

    /**
     * Flutter's binding is a class with more getters.
     */
    interface FlutterPluginBinding {
        Context getApplicationContext();

        BinaryMessenger getBinaryMessenger();

        TextureRegistry getTextureRegistry();
    }
}
