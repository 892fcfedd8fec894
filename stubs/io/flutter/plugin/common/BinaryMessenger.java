package io.flutter.plugin.common;

import java.nio.ByteBuffer;

/** Stands in for Flutter's embedding (the host): bytes sent between Dart and the platform. */
public interface BinaryMessenger {
    /**
     * Flutter also has task-queue and one-way send overloads.
     */
    void send(String channel, ByteBuffer message, BinaryReply callback);

    /** A null handler unregisters the channel. */
    void setMessageHandler(String channel, BinaryMessageHandler handler);

    interface BinaryMessageHandler {
        void onMessage(ByteBuffer message, BinaryReply reply);
    }

    interface BinaryReply {
        void reply(ByteBuffer reply);
    }
}
