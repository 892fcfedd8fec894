package app.player;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Rational;
import android.view.Surface;

import androidx.media3.exoplayer.hls.HlsMediaSource;

import i0.A_2;
import i0.C_2;

import io.flutter.view.TextureRegistry;

import java.util.Map;

import kotlin.Unit;
import kotlin.ranges.RangesKt;
import kotlin.text.StringsKt;

import n0.a_2;
import n0.f_2;
import n0.o_2;

import p0.M_2;
import p0.u_2;

import z0.I_2;

// Manages a single player instance + Flutter texture.
public final class VideoPlayer {

    /**
     * Owns one player, the Surface built on the texture entry's SurfaceTexture, and the entry
     * itself. All three are released only in dispose.
     */
    private final Context context;
    private final TextureRegistry.SurfaceTextureEntry textureEntry;
    private final long textureId;
    private final VideoPlayerFlutterApi flutterApi;
    private final Surface surface;

    private M_2 player;
    private final Handler handler;

    private int videoWidth = 0;
    private int videoHeight = 0;
    private PlayerState state = PlayerState.IDLE;

    private final Runnable positionRunnable;

    private final C_2.d_2 eventListener;

    public VideoPlayer(
            Context context,
            TextureRegistry.SurfaceTextureEntry textureEntry,
            VideoPlayerFlutterApi flutterApi
    ) {
        this.context = context;
        this.textureEntry = textureEntry;
        this.flutterApi = flutterApi;
        this.textureId = textureEntry.id();
        this.surface = new Surface(textureEntry.surfaceTexture());
        this.handler = new Handler(Looper.getMainLooper());

        // Re-posts itself every 200 ms on the main looper until dispose removes it. Position is
        // sent only while p.x() is true. Reading player into a local means the tick simply skips
        // once dispose has set it to null.
        this.positionRunnable = new Runnable() {
            @Override
            public void run() {
                C_2 p = player;
                if (p != null && p.x()) {
                    final long pos = p.N();
                    flutterApi.onPositionUpdate(textureId, pos, v -> Unit.INSTANCE);
                }
                handler.postDelayed(this, 200);
            }
        };

        // Must be assigned before initializePlayer runs, which registers this listener. Otherwise
        // a null listener would be registered.
        this.eventListener = new C_2.d_2() {
            @Override
            public void X(int playbackState) {
                // States 1 to 4 map to the enum. Any other code falls back to IDLE.
                PlayerState newState = switch (playbackState) {
                    case 2 -> PlayerState.BUFFERING;
                    // State 3 is split by p.x() into PLAYING or READY.
                    case 3 -> {
                        C_2 p = player;
                        yield (p != null && p.x())
                                ? PlayerState.PLAYING
                                : PlayerState.READY;
                    }
                    case 4 -> PlayerState.ENDED;
                    case 1 -> PlayerState.IDLE;
                    default -> PlayerState.IDLE;
                };
                updateState(newState);
            }

            @Override
            public void n0(boolean isPlaying) {
                C_2 p = player;
                // Acts only when p.u() is 3, so a play/pause change never overwrites BUFFERING,
                // ENDED or IDLE set by X.
                if (p != null && p.u() == 3) {
                    PlayerState s = isPlaying ? PlayerState.PLAYING : PlayerState.PAUSED;
                    updateState(s);
                }
            }

            @Override
            public void e(i0.N_2 videoSize) {
                // Sends an event directly because a size change alone would not pass updateState's
                // change check.
                videoWidth = videoSize.a;
                videoHeight = videoSize.b;
                sendPlaybackEvent();
            }

            @Override
            public void W(A_2 error) {
                updateState(PlayerState.ERROR);
                // The numeric code is sent as its decimal string. A null message becomes "Unknown
                // error".
                flutterApi.onError(
                        textureId,
                        String.valueOf(error.g),
                        error.getMessage() != null ? error.getMessage() : "Unknown error",
                        v -> Unit.INSTANCE
                );
            }
        };

        // Starts the player before the first tick, so the first tick already sees a player.
        initializePlayer();
        handler.post(positionRunnable);
    }

    private void initializePlayer() {
        u_2 renderersFactory = new u_2(context);
        renderersFactory.m(2);
        renderersFactory.l(true);

        player = new M_2.b_2(context, renderersFactory)
                .e();

        player.n(surface);
        player.C(eventListener);
    }

    /**
     * Falls back to 16:9 until a size with both sides positive has arrived. For example, 1280x720
     * yields 1280/720.
     */
    public Rational getAspectRatio() {
        if (videoWidth > 0 && videoHeight > 0) {
            return new Rational(videoWidth, videoHeight);
        }
        return new Rational(16, 9);
    }

    private void sendPlaybackEvent() {
        C_2 p = player;
        // Has no effect after dispose, because player is null by then.
        if (p == null) return;

        // -9223372036854775807L stands for an unknown duration
        final long duration = p.I() == -9223372036854775807L ? 0L : p.I();
        final PlaybackEvent event = new PlaybackEvent(
                textureId,
                state,
                RangesKt.coerceAtLeast(p.N(), 0L),
                RangesKt.coerceAtLeast(duration, 0L),
                RangesKt.coerceAtLeast(p.r(), 0L),
                (long) videoWidth,
                (long) videoHeight,
                null,
                null
        );
        flutterApi.onPlaybackEvent(event, v -> Unit.INSTANCE);
    }

    /**
     * Sends an event only on an actual change, so repeated identical states produce nothing.
     */
    private void updateState(PlayerState newState) {
        if (state != newState) {
            state = newState;
            sendPlaybackEvent();
        }
    }

    // ── Public controls ────────────────────────────────────────────────────

    public void pause() {
        if (player != null) player.pause();
    }

    public void play() {
        if (player != null) player.i();
    }

    public void dispose() {
        // The tick is stopped and the listener removed before release, so no callback runs against
        // a released player. Nulling player makes every later control a no-op.
        handler.removeCallbacks(positionRunnable);
        if (player != null) {
            player.M(eventListener);
            player.release();
            player = null;
        }
        surface.release();
        textureEntry.release();
    }

    public void seekTo(long positionMs) {
        if (player != null) player.L(positionMs);
    }

    public void setDataSource(
            String uriString,
            SourceType sourceType,
            Map<String, String> headers,
            boolean autoPlay
    ) {
        // If state is already INITIALIZING, no event is sent.
        updateState(PlayerState.INITIALIZING);

        final Uri uri;
        final f_2.a_2 dataSourceFactory;
        if (StringsKt.startsWith(uriString, "asset://", false)) {
            final String assetPath = StringsKt.removePrefix(uriString, "asset://");
            uri = Uri.parse("asset:///flutter_assets/" + assetPath);
            dataSourceFactory = () -> createDefaultDataSourceFactory(this);
        } else if (StringsKt.startsWith(uriString, "file://", false)) {
            uri = Uri.parse(uriString);
            dataSourceFactory = VideoPlayer::createFileDataSourceFactory;
        } else {
            uri = Uri.parse(uriString);
            final n0.l_2.b_2 httpFactory = new n0.l_2.b_2();
            if (headers != null) httpFactory.e(headers);
            httpFactory.d(8000);
            httpFactory.f(8000);
            httpFactory.c(true);
            dataSourceFactory = httpFactory;
        }

        final z0.a_2 mediaSource;
        // HLS is chosen either by sourceType or by checking the URI against ".m3u8", with the flag
        // true.
        if (sourceType == SourceType.HLS || StringsKt.contains(uriString, ".m3u8", true)) {
            mediaSource = new HlsMediaSource.Factory(dataSourceFactory)
                    .c(true)
                    .a(i0.u_2.a(uri));
        } else {
            mediaSource = new I_2.b_2(dataSourceFactory)
                    .b(i0.u_2.a(uri));
        }

        final M_2 p = player;
        if (p != null) {
            // The current playback is stopped before the new source is handed over. autoPlay is
            // applied last.
            p.stop();
            p.a(mediaSource);
            p.h();
            p.m(autoPlay);
        }
    }

    public void setLooping(boolean looping) {
        // true maps to 1 and false to 0.
        if (player != null) player.B(looping ? 1 : 0);
    }

    public void setVolume(float volume) {
        if (player != null) player.k(volume);
    }

    public void setPlaybackSpeed(float speed) {
        if (player != null) player.j(speed);
    }

    private static f_2 createFileDataSourceFactory() {
        return new o_2();
    }

    /**
     * Takes the instance as a parameter so the asset branch's lambda can reach context.
     */
    private static f_2 createDefaultDataSourceFactory(VideoPlayer self) {
        return new a_2(self.context);
    }
}
