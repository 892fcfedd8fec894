/*
 * Sends the platform's notifications to Dart. Each public method packs its arguments into a list,
 * and send encodes that list on a channel named after the method plus an optional suffix. Dart's
 * reply is then turned into a Kotlin Result for the callback: Unit on success, or a failure
 * holding PlatformError.
 */
package app.player;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.StandardMessageCodec;

import java.util.Arrays;
import java.util.List;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/** What the platform sends to Dart. */
public final class VideoPlayerFlutterApi {
    private final BinaryMessenger messenger;
    private final String end;

    /** Mask bit 2: suffix "". */
    public VideoPlayerFlutterApi(BinaryMessenger messenger, String suffix, int mask, Object unused) {
        this.messenger = messenger;
        // Example: suffix "a" with mask 0 gives ".a", so onError goes out on
        // "app.player.VideoPlayerFlutterApi.onError.a"; mask bit 2 or an empty suffix gives no
        // ending.
        this.end = (mask & 2) != 0 || suffix.isEmpty() ? "" : "." + suffix;
    }

    public void onPlaybackEvent(PlaybackEvent event, Function1 callback) {
        // The event list is wrapped as the single argument, so Dart receives [[id, state, ...]].
        send("onPlaybackEvent", Arrays.asList(event.list), callback);
    }

    public void onPositionUpdate(long playerId, long positionMs, Function1 callback) {
        send("onPositionUpdate", Arrays.asList(playerId, positionMs), callback);
    }

    public void onError(long playerId, String code, String message, Function1 callback) {
        send("onError", Arrays.asList(playerId, code, message), callback);
    }

    /** The callback gets success, or a PlatformError for an error reply or for no reply. */
    private void send(String method, List<Object> args, Function1 callback) {
        String channel = "app.player.VideoPlayerFlutterApi." + method + end;
        StandardMessageCodec codec = StandardMessageCodec.INSTANCE;
        messenger.send(channel, codec.encodeMessage(args), bytes -> {
            Object reply = codec.decodeMessage(bytes);
            Object result;
            // A null or non-list reply means no Dart handler answered.
            if (!(reply instanceof List<?> list)) {
                result = ResultKt.createFailure(new PlatformError("channel-error", "Unable to reach Dart on " + channel, ""));
            } else if (list.size() > 1) {
                result = ResultKt.createFailure(new PlatformError((String) list.get(0), (String) list.get(1), list.get(2)));
            } else {
                result = Unit.INSTANCE;
            }
            callback.invoke(result);
        });
    }
}
