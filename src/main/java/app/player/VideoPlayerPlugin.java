/*
 * Bridges Flutter host calls to VideoPlayer instances and to Android picture-in-picture. Engine
 * attach stores the application context, the texture registry and the Flutter API, and registers
 * this object as the host handler. create makes a surface texture and a player and files the
 * player under the texture id, which later calls use to look it up; calls for an unknown id do
 * nothing and still complete successfully. The current activity, tracked through the activity
 * callbacks, is needed only to enter and leave PiP. Engine detach unregisters the handler and
 * disposes every player. Failures reach the callback as a Kotlin failure result wrapping a
 * PlatformError.
 */
package app.player;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.util.Rational;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.view.TextureRegistry;

import java.util.LinkedHashMap;
import java.util.Map;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * Flutter plugin entry point.
 */
public final class VideoPlayerPlugin implements
        FlutterPlugin,
        VideoPlayerHostApi,
        ActivityAware {

    private Context context;
    private TextureRegistry textureRegistry;
    private VideoPlayerFlutterApi flutterApi;
    private Activity activity;

    /**
     * Keyed by texture id, in insertion order.
     */
    private final Map<Long, VideoPlayer> players = new LinkedHashMap<>();
    /**
     * Holds the id of the last player that PiP was requested for; reset whenever an attempt fails.
     */
    private Long pendingPipPlayerId = null;

    @Override
    public void onAttachedToEngine(FlutterPlugin.FlutterPluginBinding binding) {
        context = binding.getApplicationContext();
        textureRegistry = binding.getTextureRegistry();
        flutterApi = new VideoPlayerFlutterApi(binding.getBinaryMessenger(), null, 2, null);
        // Registers this plugin as the handler for host calls on the engine's messenger.
        VideoPlayerHostApi.Companion.setUp(VideoPlayerHostApi.Companion, binding.getBinaryMessenger(), this, null, 4, null);
    }

    @Override
    public void onDetachedFromEngine(FlutterPlugin.FlutterPluginBinding binding) {
        // Passes null where attach passes this, so no host calls arrive while players are being
        // disposed; clearing afterwards leaves no stale ids.
        VideoPlayerHostApi.Companion.setUp(VideoPlayerHostApi.Companion, binding.getBinaryMessenger(), null, null, 4, null);
        for (VideoPlayer p : players.values()) {
            p.dispose();
        }
        players.clear();
    }

    @Override
    public void onAttachedToActivity(ActivityPluginBinding binding) {
        activity = binding.getActivity();
    }

    @Override
    public void onDetachedFromActivity() {
        activity = null;
    }

    @Override
    public void onReattachedToActivityForConfigChanges(ActivityPluginBinding binding) {
        activity = binding.getActivity();
    }

    @Override
    public void onDetachedFromActivityForConfigChanges() {
        // During a configuration change activity stays null until reattach sets it again, so PiP
        // calls in that window fail with no_activity.
        activity = null;
    }

    @Override
    public void seekTo(long playerId, long positionMs, Function1 callback) {
        // An unknown or disposed id is ignored, and the call still completes with Unit; the other
        // per-player controls below follow the same rule.
        VideoPlayer player = players.get(playerId);
        if (player != null) {
            player.seekTo(positionMs);
        }
        callback.invoke(Unit.INSTANCE);
    }

    @Override
    public void setPlaybackSpeed(long playerId, double speed, Function1 callback) {
        VideoPlayer player = players.get(playerId);
        if (player != null) {
            // Narrowed from double to float with no range check here.
            player.setPlaybackSpeed((float) speed);
        }
        callback.invoke(Unit.INSTANCE);
    }

    @Override
    public void setVolume(long playerId, double volume, Function1 callback) {
        VideoPlayer player = players.get(playerId);
        if (player != null) {
            player.setVolume((float) volume);
        }
        callback.invoke(Unit.INSTANCE);
    }

    @Override
    public void setLooping(long playerId, boolean looping, Function1 callback) {
        VideoPlayer player = players.get(playerId);
        if (player != null) {
            player.setLooping(looping);
        }
        callback.invoke(Unit.INSTANCE);
    }

    @Override
    public void isPipAvailable(long playerId, Function1 callback) {
        boolean available = false;
        // Below Android 8.0 (API 26), PiP is reported unavailable without asking the system;
        // otherwise the package manager feature flag decides.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            available = context.getPackageManager()
                    .hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE);
        }
        callback.invoke(available);
    }

    @Override
    public void enterPip(long playerId, Function1 callback) {
        // Checks run in order, first for an activity and then for the API level, and each fails at
        // once with its own code.
        final Activity act = activity;
        if (act == null) {
            callback.invoke(ResultKt.createFailure(new PlatformError(
                    "no_activity", "No activity available", null
            )));
            return;
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            callback.invoke(ResultKt.createFailure(new PlatformError(
                    "not_supported", "PiP requires Android 8.0+", null
            )));
            return;
        }

        try {
            // Set before the attempt and reset on every failure path below.
            pendingPipPlayerId = playerId;

            final Rational aspectRatio;
            VideoPlayer player = players.get(playerId);
            // A player with no decoded size yet, or an unknown id, gets 16:9.
            if (player != null) {
                aspectRatio = player.getAspectRatio();
            } else {
                aspectRatio = new Rational(16, 9);
            }

            PipCompat.noOp();
            // The platform returns whether PiP was entered; false maps to pip_failed, while a
            // thrown exception maps to pip_error with the exception's message.
            boolean entered = act.enterPictureInPictureMode(
                    PipParams.newPipParamsBuilder()
                            .setAspectRatio(aspectRatio)
                            .build());
            if (entered) {
                callback.invoke(Unit.INSTANCE);
            } else {
                pendingPipPlayerId = null;
                callback.invoke(ResultKt.createFailure(new PlatformError(
                        "pip_failed", "Failed to enter PiP mode", null
                )));
            }
        } catch (Exception e) {
            pendingPipPlayerId = null;
            callback.invoke(ResultKt.createFailure(new PlatformError(
                    "pip_error", e.getMessage(), null
            )));
        }
    }

    @Override
    public void exitPip(long playerId, Function1 callback) {
        Activity act = activity;
        if (act == null) {
            callback.invoke(ResultKt.createFailure(new PlatformError(
                    "no_activity", "No activity available", null
            )));
            return;
        }

        try {
            // Sends the whole task to the background rather than restoring a full-screen view;
            // with false it moves only when this activity is the root of its task. The boolean
            // result is not checked, so the callback reports success either way.
            act.moveTaskToBack(false);
            callback.invoke(Unit.INSTANCE);
        } catch (Exception e) {
            callback.invoke(ResultKt.createFailure(new PlatformError(
                    "pip_exit_error", e.getMessage(), null
            )));
        }
    }

    @Override
    public void dispose(long playerId, Function1 callback) {
        // Removing before disposing means a repeated dispose for the same id finds nothing and
        // just completes.
        VideoPlayer player = players.remove(playerId);
        if (player != null) player.dispose();
        callback.invoke(Unit.INSTANCE);
    }

    @Override
    public void play(long playerId, Function1 callback) {
        VideoPlayer player = players.get(playerId);
        if (player != null) player.play();
        callback.invoke(Unit.INSTANCE);
    }

    @Override
    public void pause(long playerId, Function1 callback) {
        VideoPlayer player = players.get(playerId);
        if (player != null) player.pause();
        callback.invoke(Unit.INSTANCE);
    }

    @Override
    public void create(CreateMessage message,
            Function1 callback) {
        try {
            // One new texture per player; its id becomes the player id returned to Flutter.
            TextureRegistry.SurfaceTextureEntry entry = textureRegistry.createSurfaceTexture();
            // Constructing the player also creates the ExoPlayer and starts its position ticker.
            VideoPlayer player = new VideoPlayer(context, entry, flutterApi);

            String uri = message.getUri();
            SourceType type = message.getSourceType();
            Map<String, String> headers = message.getHeaders();
            if (headers != null) {
                // Drop entries with a null key or a null value
                LinkedHashMap<String, String> withKeys = new LinkedHashMap<>();
                // Insertion order is kept, e.g. {A=1, null=2, B=null} ends as {A=1}; a map whose
                // entries are all dropped still reaches the player as an empty, non-null map.
                for (Map.Entry<String, String> element : headers.entrySet()) {
                    if (element.getKey() != null) {
                        withKeys.put(element.getKey(), element.getValue());
                    }
                }
                LinkedHashMap<String, String> withValues = new LinkedHashMap<>();
                for (Map.Entry<String, String> element : withKeys.entrySet()) {
                    if (element.getValue() != null) {
                        withValues.put(element.getKey(), element.getValue());
                    }
                }
                // Created players never start on their own; setDataSource with autoPlay is the way
                // to start playback on load.
                player.setDataSource(uri, type, withValues, false);
            } else {
                player.setDataSource(uri, type, null, false);
            }
            // The player is registered only after setDataSource returns, so a thrown exception
            // leaves no map entry and reports create_error.
            players.put(entry.id(), player);
            callback.invoke(entry.id());
        } catch (Exception e) {
            callback.invoke(ResultKt.createFailure(new PlatformError("create_error", e.getMessage(), null)));
        }
    }

    @Override
    public void setDataSource(SetDataSourceMessage message, Function1 callback) {
        try {
            // An unknown id completes successfully without touching any player.
            VideoPlayer player = players.get(message.getPlayerId());
            if (player != null) {
                String uri = message.getUri();
                SourceType type = message.getSourceType();
                Map<String, String> headers = message.getHeaders();
                if (headers != null) {
                    // Drop entries with a null key or a null value
                    LinkedHashMap<String, String> withKeys = new LinkedHashMap<>();
                    // Same two-pass filter as in create.
                    for (Map.Entry<String, String> element : headers.entrySet()) {
                        if (element.getKey() != null) {
                            withKeys.put(element.getKey(), element.getValue());
                        }
                    }
                    LinkedHashMap<String, String> withValues = new LinkedHashMap<>();
                    for (Map.Entry<String, String> element : withKeys.entrySet()) {
                        if (element.getValue() != null) {
                            withValues.put(element.getKey(), element.getValue());
                        }
                    }
                    // The callback fires once the source is set and preparation has started, not
                    // when playback is ready.
                    player.setDataSource(uri, type, withValues, message.getAutoPlay());
                    callback.invoke(Unit.INSTANCE);
                } else {
                    player.setDataSource(uri, type, null, message.getAutoPlay());
                    callback.invoke(Unit.INSTANCE);
                }
            } else {
                callback.invoke(Unit.INSTANCE);
            }
        } catch (Exception e) {
            // Any exception from URI handling or source setup becomes set_data_source_error.
            callback.invoke(ResultKt.createFailure(new PlatformError("set_data_source_error", e.getMessage(), null)));
        }
    }

    @Override
    public void openInSystemPlayer(String uri, String title, Function1 callback) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse(uri), "video/*").setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            if (title != null) {
                intent.putExtra(Intent.EXTRA_TITLE, title);
            }
            // With no app able to handle the intent, startActivity throws
            // ActivityNotFoundException, which becomes system_player_error.
            context.startActivity(intent);
            callback.invoke(Unit.INSTANCE);
        } catch (Exception e) {
            callback.invoke(ResultKt.createFailure(new PlatformError("system_player_error", e.getMessage(), null)));
        }
    }
}
