/*
 * Drives the plugin end to end under Robolectric. Each test attaches the plugin to a StandInEngine
 * and a PipActivity, calls host methods as Dart would through engine.call, and checks both the
 * replies and the messages collected in engine.toDart. A pass-through H.264 decoder is registered
 * so the 32x16 clip plays. Tests idle the main looper in real time while the player's own threads
 * run. Replies are lists: [value] on success, [code, message, details] on failure.
 */
package app.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.PictureInPictureParams;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaCodecInfo.CodecCapabilities;
import android.media.MediaFormat;
import android.os.Looper;
import android.util.Rational;

import com.sun.net.httpserver.HttpServer;

import io.flutter.embedding.engine.StandInEngine;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
    /** H.264, 32x16, 8 frames at 4 a second: 2000 ms. */
    private static final String CLIP = "asset://clip.mp4";
    /**
     * The events() text for the loaded clip: READY at position 0 of 2000 ms, 2000 ms buffered,
     * 32x16.
     */
    private static final String LOADED = "READY 0/2000 2000 32x16";
    /**
     * What wrap sends for a Unit success: a one-element list holding null.
     */
    private static final List<Object> DONE = Arrays.asList((Object) null);
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * JUnit builds a new instance per test, so each test gets a fresh engine and plugin; the first
     * player's id, and its texture's, is therefore 1, as the tests expecting ids 1 and 2 rely on.
     */
    final StandInEngine engine = new StandInEngine(app);
    final VideoPlayerPlugin plugin = new VideoPlayerPlugin();
    private PipActivity activity;

    /** Answers PiP calls "yes", "no" or "throw". */
    public static class PipActivity extends Activity {
        /**
         * With "yes" entering PiP returns true and with "no" false; "throw" makes both overrides
         * throw.
         */
        String answer = "yes";
        Rational ratio;

        @Override
        public boolean enterPictureInPictureMode(PictureInPictureParams params) {
            if (answer.equals("throw")) throw new IllegalStateException("refused");
            // Kept so the pip test can check the aspect ratio the plugin asked for.
            ratio = params.getAspectRatio();
            return answer.equals("yes");
        }

        @Override
        public boolean moveTaskToBack(boolean nonRoot) {
            // The pip test expects this message, "gone", in the pip_exit_error reply.
            if (answer.equals("throw")) throw new IllegalStateException("gone");
            return true;
        }
    }

    @Before
    public void attach() {
        // A decoder that passes samples through, as the device's H.264 decoder.
        MediaFormat avc = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 32, 16);
        // Lists a codec named avc for video/avc at 32x16 in flexible YUV, so decoder lookup for
        // the clip finds one.
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("avc")
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(avc)
                        .setColorFormats(new int[] {CodecCapabilities.COLOR_FormatYUV420Flexible}).build())
                .build());
        // Input and output buffers of 1 << 16 = 65536 bytes each; every input sample is copied to
        // the output unchanged.
        ShadowMediaCodec.addDecoder("avc", new ShadowMediaCodec.CodecConfig(1 << 16, 1 << 16, (in, out) -> out.put(in)));
        // The engine comes first so the channels exist; the activity follows, passed as a lambda
        // because the binding here has only getActivity.
        plugin.onAttachedToEngine(engine);
        activity = Robolectric.buildActivity(PipActivity.class).setup().get();
        plugin.onAttachedToActivity(() -> activity);
    }

    @After
    public void detach() {
        // Runs after every test, so players created in a test are disposed and the channels
        // unregistered before the next one.
        plugin.onDetachedFromEngine(engine);
    }

    List<?> call(String method, Object... args) {
        // Returns the decoded reply list, or null when no handler is registered on that channel.
        return (List<?>) engine.call("app.player.VideoPlayerHostApi." + method, Arrays.asList(args));
    }

    private long create(String uri, int sourceType, Map<String, String> headers) {
        // create's only argument is the nested message list; the reply is [player id].
        return (Long) call("create", Arrays.asList(uri, sourceType, headers)).get(0);
    }

    /** The arguments of each message Dart got on a Flutter API method. */
    private List<List<?>> sent(String method) {
        List<List<?>> sent = new ArrayList<>();
        for (List<Object> m : engine.toDart) {
            if (m.get(0).equals("app.player.VideoPlayerFlutterApi." + method)) sent.add((List<?>) m.get(1));
        }
        return sent;
    }

    /** Each playback event as "STATE position/duration buffered WxH". */
    private List<String> events() {
        List<String> events = new ArrayList<>();
        for (List<?> args : sent("onPlaybackEvent")) {
            List<?> e = (List<?>) args.get(0);
            // Example: an event [1, 4, 240, 2000, 2000, 32, 16, null, null] reads "PLAYING
            // 240/2000 2000 32x16", using PlaybackEvent's order.
            events.add(PlayerState.values()[((Number) e.get(1)).intValue()] + " " + e.get(2) + "/" + e.get(3) + " "
                    + e.get(4) + " " + e.get(5) + "x" + e.get(6));
        }
        return events;
    }

    /** The positions sent to Dart. */
    private List<Long> positions() {
        List<Long> positions = new ArrayList<>();
        sent("onPositionUpdate").forEach(args -> positions.add((Long) args.get(1)));
        return positions;
    }

    /** The main looper's clock runs on in real time, so the player's own threads keep pace. */
    void idle(long ms) {
        // Steps 10 ms at a time, advancing the looper's clock and then sleeping, so ms is rounded
        // up to a multiple of 10; for example, idle(15) runs twice.
        for (long t = 0; t < ms; t += 10) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Idles, for at most 10 s, until the last playback event starts with the given text; returns it. */
    private String idleUntil(String event) {
        for (int i = 0; i < 1000; i++) {
            List<String> events = events();
            // Only the last event is checked, so a state that is passed quickly can be missed;
            // startsWith lets callers give just a state, such as "PLAYING", or the full LOADED
            // text.
            if (!events.isEmpty() && events.get(events.size() - 1).startsWith(event)) {
                return events.get(events.size() - 1);
            }
            idle(10);
        }
        throw new AssertionError(event + " never came: " + events());
    }

    private String clipFile() throws Exception {
        File file = File.createTempFile("clip", ".mp4");
        Files.write(file.toPath(), app.getAssets().open("flutter_assets/clip.mp4").readAllBytes());
        return "file://" + file.getPath();
    }

    @Test
    public void createOpensAssetFileAndHttpSources() throws Exception {
        // The first player of a test gets id 1, and loading starts with INITIALIZING, then
        // BUFFERING, before any size is known.
        assertEquals(1L, create(CLIP, 0, null));
        idleUntil(LOADED);
        assertEquals(List.of("INITIALIZING 0/0 0 0x0", "BUFFERING 0/0 0 0x0"), events().subList(0, 2));
        create(clipFile(), 0, null);
        idleUntil(LOADED);

        // Port 0 lets the system choose a free port, read back later through getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        Map<String, List<String>> seen = new HashMap<>();
        server.createContext("/", exchange -> {
            // Java's HttpServer keys headers with only the first letter capitalised, hence
            // "X-token" in the checks below.
            seen.putAll(exchange.getRequestHeaders());
            byte[] clip = app.getAssets().open("flutter_assets/clip.mp4").readAllBytes();
            exchange.sendResponseHeaders(200, clip.length);
            exchange.getResponseBody().write(clip);
            exchange.close();
        });
        server.start();
        engine.toDart.clear();
        Map<String, String> headers = new HashMap<>(Map.of("X-Token", "t"));
        // A header with a null value must not be sent; a HashMap is used because Map.of rejects
        // null values.
        headers.put("X-Empty", null);
        create("http://127.0.0.1:" + server.getAddress().getPort() + "/clip.mp4", 0, headers);
        idleUntil(LOADED);
        server.stop(0);
        assertEquals(List.of("t"), seen.get("X-token"));
        assertFalse(seen.containsKey("X-empty"));
    }

    @Test
    public void failuresReplyOrSendErrorsWithTheirCode() throws Exception {
        long missing = create("file:///no/such.mp4", 0, null);
        idleUntil("IDLE");
        // After the two loading events, a missing file gives ERROR and then IDLE, and onError
        // carries the player's id and the code "2005".
        assertEquals(List.of("ERROR 0/0 0 0x0", "IDLE 0/0 0 0x0"), events().subList(2, 4));
        assertEquals(List.of(missing, "2005"), sent("onError").get(0).subList(0, 2));
        // A null URI fails at once: the reply's first element is the code create_error.
        assertEquals("create_error", call("create", Arrays.asList(null, 0, null)).get(0));
        // HLS by source type, or by ".m3u8" in any case: the clip is no playlist (3002).
        engine.toDart.clear();
        // Source type 1 is HLS.
        create(clipFile(), 1, null);
        idleUntil("IDLE");
        create(clipFile() + "?v=.M3U8", 0, null);
        idleUntil("IDLE");
        assertEquals(List.of("3002", "3002"), List.of(sent("onError").get(0).get(1), sent("onError").get(1).get(1)));
    }

    @Test
    public void setDataSourceSwapsTheSourceWithAutoPlay() throws Exception {
        long id = create(CLIP, 0, null);
        // setDataSource replies [null] right away, and with autoPlay true the player goes on to
        // PLAYING without a play call.
        assertEquals(DONE, call("setDataSource", Arrays.asList(id, clipFile(), 0, null, true)));
        idleUntil("PLAYING");
        // An unknown player id is not an error; the reply is still DONE.
        assertEquals(DONE, call("setDataSource", Arrays.asList(99L, CLIP, 0, null, true)));
        assertEquals("set_data_source_error", call("setDataSource", Arrays.asList(id, null, 0, null, true)).get(0));
    }

    @Test
    public void controlsDrivePlaybackAndPositionUpdates() {
        long id = create(CLIP, 0, null);
        idleUntil(LOADED);
        call("seekTo", id, 200L);
        call("setPlaybackSpeed", id, 2.0);
        assertEquals(DONE, call("setVolume", id, 0.5));
        call("play", id);
        // Splitting on a space or a slash makes index 1 the position, e.g. 240 from "PLAYING
        // 240/2000 ...", which must be at least the 200 ms seek.
        assertTrue(Long.parseLong(idleUntil("PLAYING").split("[ /]")[1]) >= 200);
        idle(400);
        List<Long> positions = positions();
        // Needs at least two updates within 400 ms; at 2x speed, consecutive positions must be
        // between 300 and 500 ms apart.
        long step = positions.get(1) - positions.get(0);
        assertTrue("2x: " + positions, step > 300 && step < 500);
        call("pause", id);
        idleUntil("PAUSED");
        // A paused player sends no position updates, so the count stays the same over the next 400
        // ms.
        int sent = positions().size();
        idle(400);
        assertEquals(sent, positions().size());
        // Every control replies DONE for the unknown id 99. Map.of gives each call its second
        // argument's type; play, pause and dispose ignore it, since their handlers read only
        // args[0].
        Map.of("play", 1L, "pause", 1L, "seekTo", 1L, "setVolume", 1.0, "setPlaybackSpeed", 1.0, "setLooping", true,
                "dispose", 1L).forEach((method, second) -> assertEquals(DONE, call(method, 99L, second)));
    }

    @Test
    public void playbackEndsOrLoops() {
        long id = create(CLIP, 0, null);
        // Starts 500 ms before the 2000 ms end, so one second of playing must pass the end.
        call("seekTo", id, 1500L);
        call("setLooping", id, true);
        call("play", id);
        idleUntil("PLAYING");
        idle(1000);
        assertFalse(events().toString().contains("ENDED"));
        List<Long> positions = positions();
        // With looping on, a wrap shows as a position lower than the one before it, checked over
        // the last three updates.
        assertTrue("wraps: " + positions, positions.get(positions.size() - 1) < positions.get(positions.size() - 2)
                || positions.get(positions.size() - 2) < positions.get(positions.size() - 3));
        call("setLooping", id, false);
        idleUntil("ENDED");
    }

    @Test
    public void disposeReleasesTheTextureAndStopsUpdates() {
        long id = create(CLIP, 0, null);
        call("play", id);
        idleUntil("PLAYING");
        call("dispose", id);
        engine.toDart.clear();
        // After dispose nothing more reaches Dart, even from a later play on that id, and the
        // texture with the player's id is released.
        idle(1000);
        call("play", id);
        assertEquals(List.of(), engine.toDart);
        assertEquals(List.of(id), engine.released);
    }

    @Test
    public void detachDisposesEveryPlayerAndUnregisters() {
        create(CLIP, 0, null);
        create(CLIP, 0, null);
        plugin.onDetachedFromEngine(engine);
        // Both textures are released in creation order, and with the channels unregistered, call
        // gets null instead of a reply.
        assertEquals(List.of(1L, 2L), engine.released);
        assertNull(call("isPipAvailable", 1L));
    }

    @Test
    public void pip() {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE, true);
        // PiP availability is answered for id 1 even before any player exists.
        assertEquals(List.of(true), call("isPipAvailable", 1L));
        long id = create(CLIP, 0, null);
        assertEquals(DONE, call("enterPip", id));
        // Before the clip loads its size is unknown and PiP asks for 16:9; once it is loaded,
        // 32x16 gives 2:1.
        assertEquals(new Rational(16, 9), activity.ratio);
        idleUntil(LOADED);
        call("enterPip", id);
        assertEquals(new Rational(2, 1), activity.ratio);
        call("enterPip", 99L);
        // An unknown id falls back to 16:9 as well.
        assertEquals(new Rational(16, 9), activity.ratio);
        assertEquals(DONE, call("exitPip", id));
        activity.answer = "no";
        // A refused entry replies pip_failed, while a throwing activity gives pip_error or
        // pip_exit_error with the exception's message.
        assertEquals("pip_failed", call("enterPip", id).get(0));
        activity.answer = "throw";
        assertEquals(List.of("pip_error", "refused"), call("enterPip", id).subList(0, 2));
        assertEquals(List.of("pip_exit_error", "gone"), call("exitPip", id).subList(0, 2));
        plugin.onDetachedFromActivity();
        // With no activity attached, both PiP calls reply no_activity.
        assertEquals("no_activity", call("enterPip", id).get(0));
        assertEquals("no_activity", call("exitPip", id).get(0));
    }

    @Test
    public void openInSystemPlayer() {
        assertEquals(DONE, call("openInSystemPlayer", "https://v/a.mp4", "A"));
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(List.of(Intent.ACTION_VIEW, "https://v/a.mp4", "video/*", Intent.FLAG_ACTIVITY_NEW_TASK, "A"),
                List.of(intent.getAction(), intent.getDataString(), intent.getType(), intent.getFlags(),
                        intent.getStringExtra(Intent.EXTRA_TITLE)));
        call("openInSystemPlayer", "https://v/a.mp4", null);
        // A null title leaves the extra out.
        assertFalse(shadowOf(app).getNextStartedActivity().hasExtra(Intent.EXTRA_TITLE));
        // From here on, Robolectric throws from startActivity when no activity handles the intent,
        // which the plugin replies as system_player_error.
        shadowOf(app).checkActivities(true);
        assertEquals("system_player_error", call("openInSystemPlayer", "https://v/a.mp4", null).get(0));
    }
}
