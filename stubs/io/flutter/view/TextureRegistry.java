package io.flutter.view;

import android.graphics.SurfaceTexture;

/** Stands in for Flutter's embedding (the host): the textures Flutter draws. */
public interface TextureRegistry {
    /**
     * Flutter's registry offers more kinds of texture.
     */
    SurfaceTextureEntry createSurfaceTexture();

    interface SurfaceTextureEntry {
        long id();

        SurfaceTexture surfaceTexture();

        void release();
    }
}
