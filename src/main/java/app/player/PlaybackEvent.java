/*
 * Packs one state report into the fixed-order list Dart reads: player id, state ordinal, position,
 * duration and buffered ms, width, height, error code, error message.
 */
package app.player;

import java.util.Arrays;
import java.util.List;

/** Crosses to Dart as a list, the state as its index. */
public final class PlaybackEvent {
    final List<Object> list;

    public PlaybackEvent(long playerId, PlayerState state, long positionMs, long durationMs, long bufferedMs,
            long width, long height, String errorCode, String errorMessage) {
        list = Arrays.asList(playerId, state.ordinal(), positionMs, durationMs, bufferedMs, width, height,
                errorCode, errorMessage);
    }
}
