package app.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.PictureInPictureParams;
import android.content.Intent;
import android.content.pm.PackageManager;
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

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
    /** 2x1, 4 frames at 4 a second: 1000 ms. */
    private static final String CLIP = "asset://clip.y4m";
    private static final List<Object> DONE = Arrays.asList((Object) null);
    final Application app = RuntimeEnvironment.getApplication();
    final StandInEngine engine = new StandInEngine(app);
    final VideoPlayerPlugin plugin = new VideoPlayerPlugin();
    private PipActivity activity;

    /** Answers PiP calls "yes", "no" or "throw". */
    public static class PipActivity extends Activity {
        String answer = "yes";
        Rational ratio;

        @Override
        public boolean enterPictureInPictureMode(PictureInPictureParams params) {
            if (answer.equals("throw")) throw new IllegalStateException("refused");
            ratio = params.getAspectRatio();
            return answer.equals("yes");
        }

        @Override
        public boolean moveTaskToBack(boolean nonRoot) {
            if (answer.equals("throw")) throw new IllegalStateException("gone");
            return true;
        }
    }

    @Before
    public void attach() {
        plugin.onAttachedToEngine(engine);
        activity = Robolectric.buildActivity(PipActivity.class).setup().get();
        plugin.onAttachedToActivity(() -> activity);
    }

    List<?> call(String method, Object... args) {
        return (List<?>) engine.call("app.player.VideoPlayerHostApi." + method, Arrays.asList(args));
    }

    private long create(String uri, int sourceType, Map<String, String> headers) {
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
            events.add(PlayerState.values()[((Number) e.get(1)).intValue()] + " " + e.get(2) + "/" + e.get(3) + " "
                    + e.get(4) + " " + e.get(5) + "x" + e.get(6));
        }
        return events;
    }

    private String lastEvent() {
        return events().get(events().size() - 1);
    }

    void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private String clipFile() throws Exception {
        File file = File.createTempFile("clip", ".y4m");
        Files.write(file.toPath(), app.getAssets().open("flutter_assets/clip.y4m").readAllBytes());
        return "file://" + file.getPath();
    }

    @Test
    public void createOpensAssetFileAndHttpSourcesAndPicksHls() throws Exception {
        assertEquals(1L, create(CLIP, 0, null));
        assertEquals(List.of("INITIALIZING 0/0 0 0x0", "BUFFERING 0/0 0 0x0", "READY 0/1000 1000 0x0",
                "READY 0/1000 1000 2x1"), events());
        create(clipFile(), 0, null);
        assertEquals("READY 0/1000 1000 2x1", lastEvent());
        create(clipFile(), 1, null);
        assertEquals("READY 0/0 0 0x0", lastEvent());
        create(clipFile() + "?v=.M3U8", 0, null);
        assertEquals("READY 0/0 0 0x0", lastEvent());

        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        Map<String, List<String>> seen = new HashMap<>();
        server.createContext("/", exchange -> {
            seen.putAll(exchange.getRequestHeaders());
            byte[] clip = app.getAssets().open("flutter_assets/clip.y4m").readAllBytes();
            exchange.sendResponseHeaders(200, clip.length);
            exchange.getResponseBody().write(clip);
            exchange.close();
        });
        server.start();
        Map<String, String> headers = new HashMap<>(Map.of("X-Token", "t"));
        headers.put("X-Empty", null);
        create("http://127.0.0.1:" + server.getAddress().getPort() + "/clip.y4m", 0, headers);
        server.stop(0);
        assertEquals(List.of("t"), seen.get("X-token"));
        assertFalse(seen.containsKey("X-empty"));
        assertEquals("READY 0/1000 1000 2x1", lastEvent());
    }

    @Test
    public void failuresReplyOrSendErrorsWithTheirCode() {
        long missing = create("file:///no/such.y4m", 0, null);
        assertEquals(List.of("ERROR 0/0 0 0x0", "IDLE 0/0 0 0x0"), events().subList(2, 4));
        assertEquals(List.of(missing, "2005"), sent("onError").get(0).subList(0, 2));
        assertEquals("create_error", call("create", Arrays.asList(null, 0, null)).get(0));
    }

    @Test
    public void setDataSourceSwapsTheSourceWithAutoPlay() throws Exception {
        long id = create(CLIP, 0, null);
        assertEquals(DONE, call("setDataSource", Arrays.asList(id, clipFile(), 0, null, true)));
        assertEquals("PLAYING 0/1000 1000 2x1", lastEvent());
        assertEquals(DONE, call("setDataSource", Arrays.asList(99L, CLIP, 0, null, true)));
        assertEquals("set_data_source_error", call("setDataSource", Arrays.asList(id, null, 0, null, true)).get(0));
    }

    @Test
    public void controlsDrivePlaybackAndPositionUpdates() {
        long id = create(CLIP, 0, null);
        call("seekTo", id, 200L);
        call("setPlaybackSpeed", id, 2.0);
        assertEquals(DONE, call("setVolume", id, 0.5));
        call("play", id);
        assertEquals("PLAYING 200/1000 1000 2x1", lastEvent());
        idle(200);
        assertEquals(List.of(List.of(id, 200L), List.of(id, 600L)), sent("onPositionUpdate"));
        call("pause", id);
        assertEquals("PAUSED 600/1000 1000 2x1", lastEvent());
        idle(400);
        assertEquals(2, sent("onPositionUpdate").size());
        Map.of("play", 1L, "pause", 1L, "seekTo", 1L, "setVolume", 1.0, "setPlaybackSpeed", 1.0, "setLooping", true,
                "dispose", 1L).forEach((method, second) -> assertEquals(DONE, call(method, 99L, second)));
    }

    @Test
    public void playbackEndsOrLoops() {
        long id = create(CLIP, 0, null);
        call("setLooping", id, true);
        call("play", id);
        idle(1500);
        assertEquals("PLAYING 0/1000 1000 2x1", lastEvent());
        call("setLooping", id, false);
        idle(1000);
        assertEquals("ENDED 1000/1000 1000 2x1", lastEvent());
    }

    @Test
    public void disposeReleasesTheTextureAndStopsUpdates() {
        long id = create(CLIP, 0, null);
        call("play", id);
        call("dispose", id);
        engine.toDart.clear();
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
        assertEquals(List.of(1L, 2L), engine.released);
        assertNull(call("isPipAvailable", 1L));
    }

    @Test
    public void pip() {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE, true);
        assertEquals(List.of(true), call("isPipAvailable", 1L));
        long id = create(CLIP, 0, null);
        assertEquals(DONE, call("enterPip", id));
        assertEquals(new Rational(2, 1), activity.ratio);
        call("enterPip", 99L);
        assertEquals(new Rational(16, 9), activity.ratio);
        assertEquals(DONE, call("exitPip", id));
        activity.answer = "no";
        assertEquals("pip_failed", call("enterPip", id).get(0));
        activity.answer = "throw";
        assertEquals(List.of("pip_error", "refused"), call("enterPip", id).subList(0, 2));
        assertEquals(List.of("pip_exit_error", "gone"), call("exitPip", id).subList(0, 2));
        plugin.onDetachedFromActivity();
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
        assertFalse(shadowOf(app).getNextStartedActivity().hasExtra(Intent.EXTRA_TITLE));
        shadowOf(app).checkActivities(true);
        assertEquals("system_player_error", call("openInSystemPlayer", "https://v/a.mp4", null).get(0));
    }
}
