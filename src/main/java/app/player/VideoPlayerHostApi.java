/*
 * Declares the player operations Dart can call and wires them to message channels. Companion.setUp
 * registers one handler per method on "app.player.VideoPlayerHostApi.<method>" plus an optional
 * suffix. Each handler decodes the argument list, unpacks it by position into the api call, and
 * replies through a callback that encodes the Kotlin Result with wrap.
 */
package app.player;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.StandardMessageCodec;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;

import kotlin.Result;
import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/** What Dart calls; each callback gets the result, or a failure made by ResultKt.createFailure. */
public interface VideoPlayerHostApi {
    Companion Companion = new Companion();

    void create(CreateMessage message, Function1 callback);

    void setDataSource(SetDataSourceMessage message, Function1 callback);

    void play(long playerId, Function1 callback);

    void pause(long playerId, Function1 callback);

    void seekTo(long playerId, long positionMs, Function1 callback);

    void setVolume(long playerId, double volume, Function1 callback);

    void setPlaybackSpeed(long playerId, double speed, Function1 callback);

    void setLooping(long playerId, boolean looping, Function1 callback);

    void dispose(long playerId, Function1 callback);

    void isPipAvailable(long playerId, Function1 callback);

    void enterPip(long playerId, Function1 callback);

    void exitPip(long playerId, Function1 callback);

    void openInSystemPlayer(String uri, String title, Function1 callback);

    final class Companion {
        private static final StandardMessageCodec CODEC = StandardMessageCodec.INSTANCE;

        /** Registers a channel a method (a null api unregisters them); mask bit 4: suffix "". */
        @SuppressWarnings("unchecked")
        public static void setUp(Companion self, BinaryMessenger messenger, VideoPlayerHostApi api, String suffix,
                int mask, Object unused) {
            // Same suffix rule as VideoPlayerFlutterApi, but on mask bit 4: suffix "b" with mask 0
            // gives ".b", while mask 4 gives no ending.
            String end = (mask & 4) != 0 || suffix.isEmpty() ? "" : "." + suffix;
            // The lambdas capture api and dereference it only when a message arrives, so building
            // them with a null api throws nothing; insertion order fixes the registration order.
            Map<String, BiConsumer<List<Object>, Function1>> calls = new LinkedHashMap<>();
            // Message-style calls receive one nested list in args[0]; the other calls spread their
            // parameters over args.
            calls.put("create", (args, cb) -> api.create(new CreateMessage((List<Object>) args.get(0)), cb));
            calls.put("setDataSource", (args, cb) ->
                    api.setDataSource(new SetDataSourceMessage((List<Object>) args.get(0)), cb));
            calls.put("play", (args, cb) -> api.play(id(args), cb));
            calls.put("pause", (args, cb) -> api.pause(id(args), cb));
            // Positions go through Number, so Integer or Long both work; volume and speed are cast
            // to Double and looping is unboxed from Boolean, so an integer or a null there throws,
            // and the catch below turns that into an error reply.
            calls.put("seekTo", (args, cb) -> api.seekTo(id(args), ((Number) args.get(1)).longValue(), cb));
            calls.put("setVolume", (args, cb) -> api.setVolume(id(args), (Double) args.get(1), cb));
            calls.put("setPlaybackSpeed", (args, cb) -> api.setPlaybackSpeed(id(args), (Double) args.get(1), cb));
            calls.put("setLooping", (args, cb) -> api.setLooping(id(args), (Boolean) args.get(1), cb));
            calls.put("dispose", (args, cb) -> api.dispose(id(args), cb));
            calls.put("isPipAvailable", (args, cb) -> api.isPipAvailable(id(args), cb));
            calls.put("enterPip", (args, cb) -> api.enterPip(id(args), cb));
            calls.put("exitPip", (args, cb) -> api.exitPip(id(args), cb));
            calls.put("openInSystemPlayer", (args, cb) ->
                    api.openInSystemPlayer((String) args.get(0), (String) args.get(1), cb));
            // With a null api, each channel's handler is set to null, which unregisters it.
            calls.forEach((method, call) -> messenger.setMessageHandler("app.player.VideoPlayerHostApi." + method + end,
                    api == null ? null : (message, reply) -> {
                        // The api answers through this callback, now or later; it returns Unit
                        // only because Function1 must yield a value.
                        Function1 callback = result -> {
                            reply.reply(CODEC.encodeMessage(wrap(result)));
                            return Unit.INSTANCE;
                        };
                        // A throw from unpacking or from the api call is sent back as a failure;
                        // for example, a bad cast replies ["ClassCastException", its toString,
                        // null].
                        try {
                            call.accept((List<Object>) CODEC.decodeMessage(message), callback);
                        } catch (Exception e) {
                            callback.invoke(ResultKt.createFailure(e));
                        }
                    }));
        }

        /**
         * Every per-player call carries its id in args[0].
         */
        private static long id(List<Object> args) {
            return ((Number) args.get(0)).longValue();
        }

        /** [result] on success (Unit as null), else [code, message, details]. */
        private static List<Object> wrap(Object result) {
            Throwable error = result instanceof Result.Failure f ? f.exception : null;
            // Example: PlatformError("pip_failed", m, d) replies ["pip_failed", m, d] unchanged.
            if (error instanceof PlatformError p) return Arrays.asList(p.getCode(), p.getMessage(), p.getDetails());
            // Any other exception replies with its simple class name and its toString, with null
            // details.
            if (error != null) return Arrays.asList(error.getClass().getSimpleName(), error.toString(), null);
            // Success replies have one element and failures three, matching the size test
            // VideoPlayerFlutterApi applies to Dart's replies; Unit becomes [null] and 7L becomes
            // [7].
            return Arrays.asList(result == Unit.INSTANCE ? null : result);
        }
    }
}
