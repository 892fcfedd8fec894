package io.flutter.embedding.engine;

import android.content.Context;
import android.graphics.SurfaceTexture;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.StandardMessageCodec;
import io.flutter.view.TextureRegistry;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stands in for Flutter's engine, the host that loads the plugin, and its plugin binding: an
 * in-memory messenger whose other end plays Dart's part, and a texture registry over real
 * SurfaceTextures.
 */
public final class StandInEngine implements FlutterPlugin.FlutterPluginBinding, BinaryMessenger, TextureRegistry {
    private static final StandardMessageCodec CODEC = StandardMessageCodec.INSTANCE;
    private final Map<String, BinaryMessageHandler> handlers = new HashMap<>();
    /** What reached Dart: [channel, message] each. Dart answers each with success. */
    public final List<List<Object>> toDart = new ArrayList<>();
    public final List<Long> released = new ArrayList<>();
    private final Context context;
    private long nextTextureId = 1;

    public StandInEngine(Context context) {
        this.context = context.getApplicationContext();
    }

    @Override
    public Context getApplicationContext() {
        return context;
    }

    @Override
    public BinaryMessenger getBinaryMessenger() {
        return this;
    }

    @Override
    public TextureRegistry getTextureRegistry() {
        return this;
    }

    /** Dart sends args on a channel: the reply, or null where no handler is registered. */
    public Object call(String channel, List<Object> args) {
        // The handler runs on the caller's thread, and only a reply given before it returns is
        // seen; Flutter delivers messages and replies asynchronously.
        Object[] reply = new Object[1];
        BinaryMessageHandler handler = handlers.get(channel);
        if (handler != null) handler.onMessage(CODEC.encodeMessage(args), bytes -> reply[0] = CODEC.decodeMessage(bytes));
        return reply[0];
    }

    @Override
    public void send(String channel, ByteBuffer message, BinaryReply callback) {
        toDart.add(List.of(channel, CODEC.decodeMessage(message)));
        // Every message to Dart is answered at once with an empty list, which
        // VideoPlayerFlutterApi reads as success.
        callback.reply(CODEC.encodeMessage(List.of()));
    }

    @Override
    public void setMessageHandler(String channel, BinaryMessageHandler handler) {
        if (handler == null) handlers.remove(channel);
        else handlers.put(channel, handler);
    }

    @Override
    public SurfaceTextureEntry createSurfaceTexture() {
        long id = nextTextureId++;
        SurfaceTexture texture = new SurfaceTexture(0);
        return new SurfaceTextureEntry() {
            @Override
            public long id() {
                return id;
            }

            @Override
            public SurfaceTexture surfaceTexture() {
                return texture;
            }

            @Override
            public void release() {
                texture.release();
                released.add(id);
            }
        };
    }
}
