/*
 * Wraps one ExoPlayer that draws into a Flutter surface texture and reports to Flutter through the
 * Flutter API. The constructor builds the position ticker and the event listener, then creates the
 * player and starts the ticker. setDataSource picks a data source and a media source from the URI
 * and prepares playback. Listener callbacks feed updateState, which sends a playback event only on
 * a real state change, while video size changes always send one. dispose stops the ticker,
 * releases the player and sets it to null, after which every control silently does nothing.
 */
package app.player;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Rational;
import android.view.Surface;

import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.VideoSize;
import androidx.media3.datasource.AssetDataSource;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.datasource.FileDataSource;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.hls.HlsMediaSource;
import androidx.media3.exoplayer.source.MediaSource;
import androidx.media3.exoplayer.source.ProgressiveMediaSource;

import io.flutter.view.TextureRegistry;

import java.util.Map;

import kotlin.Unit;
import kotlin.ranges.RangesKt;
import kotlin.text.StringsKt;

// Manages a single player instance + Flutter texture.
public final class VideoPlayer {

    private final Context context;
    private final TextureRegistry.SurfaceTextureEntry textureEntry;
    /**
     * Cached texture id; it tags every position update, playback event and error, so Flutter can
     * tell players apart.
     */
    private final long textureId;
    private final VideoPlayerFlutterApi flutterApi;
    /**
     * Surface over the texture's SurfaceTexture; the player draws frames into it, and dispose
     * releases it.
     */
    private final Surface surface;

    /**
     * Null after dispose; every method checks it, or reads it into a local, before using it.
     */
    private ExoPlayer player;
    private final Handler handler;

    /**
     * Last decoded video dimensions, 0 until the first onVideoSizeChanged; getAspectRatio and
     * every playback event read them.
     */
    private int videoWidth = 0;
    private int videoHeight = 0;
    /**
     * Last state sent; updateState compares against it to drop repeats.
     */
    private PlayerState state = PlayerState.IDLE;

    private final Runnable positionRunnable;

    private final Player.Listener eventListener;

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
        // Bound to the main looper, so the ticker and its position reads run on the main thread.
        this.handler = new Handler(Looper.getMainLooper());

        // Re-posts itself every 200 ms on the main looper until dispose removes it. Position is
        // sent only while p.isPlaying() is true. Reading player into a local means the tick simply skips
        // once dispose has set it to null.
        this.positionRunnable = new Runnable() {
            @Override
            public void run() {
                Player p = player;
                if (p != null && p.isPlaying()) {
                    final long pos = p.getCurrentPosition();
                    flutterApi.onPositionUpdate(textureId, pos, v -> Unit.INSTANCE);
                }
                handler.postDelayed(this, 200);
            }
        };

        this.eventListener = new Player.Listener() {
            @Override
            public void onPlaybackStateChanged(int playbackState) {
                // STATE_IDLE to STATE_ENDED map to the enum. Any other code falls back to IDLE.
                PlayerState newState = switch (playbackState) {
                    case Player.STATE_BUFFERING -> PlayerState.BUFFERING;
                    // STATE_READY is split by p.isPlaying() into PLAYING or READY.
                    case Player.STATE_READY -> {
                        Player p = player;
                        yield (p != null && p.isPlaying())
                                ? PlayerState.PLAYING
                                : PlayerState.READY;
                    }
                    case Player.STATE_ENDED -> PlayerState.ENDED;
                    case Player.STATE_IDLE -> PlayerState.IDLE;
                    default -> PlayerState.IDLE;
                };
                // For example, READY to BUFFERING sends one event, and a second BUFFERING report
                // sends none.
                updateState(newState);
            }

            @Override
            public void onIsPlayingChanged(boolean isPlaying) {
                Player p = player;
                // Acts only in STATE_READY, so a play/pause change never overwrites BUFFERING,
                // ENDED or IDLE set by onPlaybackStateChanged.
                if (p != null && p.getPlaybackState() == Player.STATE_READY) {
                    PlayerState s = isPlaying ? PlayerState.PLAYING : PlayerState.PAUSED;
                    updateState(s);
                }
            }

            @Override
            public void onVideoSizeChanged(VideoSize videoSize) {
                videoWidth = videoSize.width;
                videoHeight = videoSize.height;
                // Sent even when the state is unchanged, so Flutter gets the new width and height.
                sendPlaybackEvent();
            }

            @Override
            public void onPlayerError(PlaybackException error) {
                // ERROR is set before onError, so the ERROR playback event reaches Flutter ahead
                // of the error report; the numeric error code travels as a decimal string.
                updateState(PlayerState.ERROR);
                flutterApi.onError(
                        textureId,
                        String.valueOf(error.errorCode),
                        error.getMessage() != null ? error.getMessage() : "Unknown error",
                        v -> Unit.INSTANCE
                );
            }
        };

        // Must come after the listener is built, since initializePlayer registers eventListener;
        // the ticker is posted only once the player exists.
        initializePlayer();
        handler.post(positionRunnable);
    }

    private void initializePlayer() {
        DefaultRenderersFactory renderersFactory = new DefaultRenderersFactory(context);
        // Prefers extension renderers over the built-in ones, and lets decoding fall back to
        // another decoder when the first one fails to initialize.
        renderersFactory.setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_PREFER);
        renderersFactory.setEnableDecoderFallback(true);

        player = new ExoPlayer.Builder(context, renderersFactory)
                .build();

        // Attaching the surface routes decoded frames into the Flutter texture.
        player.setVideoSurface(surface);
        player.addListener(eventListener);
    }

    /**
     * Uses the decoded size when both sides are known, e.g. 1280x720 gives 1280/720; otherwise it
     * falls back to 16:9.
     */
    public Rational getAspectRatio() {
        if (videoWidth > 0 && videoHeight > 0) {
            return new Rational(videoWidth, videoHeight);
        }
        return new Rational(16, 9);
    }

    private void sendPlaybackEvent() {
        Player p = player;
        if (p == null) return;

        // An unknown duration (C.TIME_UNSET) becomes 0, and each time value is then clamped to at
        // least 0, so a negative position is sent as 0.
        final long duration = p.getDuration() == C.TIME_UNSET ? 0L : p.getDuration();
        final PlaybackEvent event = new PlaybackEvent(
                textureId,
                state,
                RangesKt.coerceAtLeast(p.getCurrentPosition(), 0L),
                RangesKt.coerceAtLeast(duration, 0L),
                RangesKt.coerceAtLeast(p.getBufferedPosition(), 0L),
                videoWidth,
                videoHeight,
                null,
                null
        );
        flutterApi.onPlaybackEvent(event, v -> Unit.INSTANCE);
    }

    private void updateState(PlayerState newState) {
        // Duplicate states are dropped, so repeated callbacks with the same outcome send nothing.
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
        if (player != null) player.play();
    }

    public void dispose() {
        // The ticker is stopped first, so no tick runs against a released player; the listener is
        // removed before release so no callbacks reach this object during teardown.
        handler.removeCallbacks(positionRunnable);
        if (player != null) {
            player.removeListener(eventListener);
            player.release();
            // Nulling player turns every later control and tick into a no-op.
            player = null;
        }
        // The surface and the texture entry are freed last, after the player no longer draws into
        // them.
        surface.release();
        textureEntry.release();
    }

    public void seekTo(long positionMs) {
        if (player != null) player.seekTo(positionMs);
    }

    public void setDataSource(
            String uriString,
            SourceType sourceType,
            Map<String, String> headers,
            boolean autoPlay
    ) {
        // Sends INITIALIZING at once, unless that is already the current state.
        updateState(PlayerState.INITIALIZING);

        final Uri uri;
        final DataSource.Factory dataSourceFactory;
        if (StringsKt.startsWith(uriString, "asset://", false)) {
            final String assetPath = StringsKt.removePrefix(uriString, "asset://");
            uri = Uri.parse("asset:///flutter_assets/" + assetPath);
            dataSourceFactory = () -> createAssetDataSource(this);
        } else if (StringsKt.startsWith(uriString, "file://", false)) {
            uri = Uri.parse(uriString);
            dataSourceFactory = VideoPlayer::createFileDataSource;
        } else {
            // Any other URI, whatever its scheme, goes through the HTTP data source.
            uri = Uri.parse(uriString);
            final DefaultHttpDataSource.Factory httpFactory = new DefaultHttpDataSource.Factory();
            // Headers go with every request; connect and read timeouts are 8 seconds each, and
            // redirects between http and https are followed.
            if (headers != null) httpFactory.setDefaultRequestProperties(headers);
            httpFactory.setConnectTimeoutMs(8000);
            httpFactory.setReadTimeoutMs(8000);
            httpFactory.setAllowCrossProtocolRedirects(true);
            dataSourceFactory = httpFactory;
        }

        final MediaSource mediaSource;
        if (sourceType == SourceType.HLS || StringsKt.contains(uriString, ".m3u8", true)) {
            // Chunkless preparation lets HLS prepare from the playlist alone when it lists enough
            // format information, without loading segments first.
            mediaSource = new HlsMediaSource.Factory(dataSourceFactory)
                    .setAllowChunklessPreparation(true)
                    .createMediaSource(MediaItem.fromUri(uri));
        } else {
            mediaSource = new ProgressiveMediaSource.Factory(dataSourceFactory)
                    .createMediaSource(MediaItem.fromUri(uri));
        }

        final ExoPlayer p = player;
        if (p != null) {
            // Stopping drops the previous source before the new one is set and prepared; autoPlay
            // decides whether playback starts once it is ready.
            p.stop();
            p.setMediaSource(mediaSource);
            p.prepare();
            p.setPlayWhenReady(autoPlay);
        }
    }

    public void setLooping(boolean looping) {
        // REPEAT_MODE_ONE replays the current item endlessly.
        if (player != null) player.setRepeatMode(looping ? Player.REPEAT_MODE_ONE : Player.REPEAT_MODE_OFF);
    }

    public void setVolume(float volume) {
        if (player != null) player.setVolume(volume);
    }

    public void setPlaybackSpeed(float speed) {
        if (player != null) player.setPlaybackSpeed(speed);
    }

    private static DataSource createFileDataSource() {
        return new FileDataSource();
    }

    /**
     * A static helper that takes the instance explicitly, so the factory lambda can reach its
     * context.
     */
    private static DataSource createAssetDataSource(VideoPlayer self) {
        return new AssetDataSource(self.context);
    }
}
