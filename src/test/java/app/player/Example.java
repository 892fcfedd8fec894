/*
 * Parses each semicolon-separated command into a method name and typed arguments, calls it through
 * PlayerTest's call, and prints the reply and the messages Dart got since the previous command.
 */
package app.player;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/**
 * The engine's part for a try, as PlayerTest attaches the plugin, on a device with PiP: Dart's
 * calls from -Dcalls, then each reply and each message that reaches Dart is printed.
 */
public class Example extends PlayerTest {
    @Test
    public void run() {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE, true);
        // An absent property gives one empty command; the isEmpty check skips its call, so the run
        // only attaches and detaches.
        for (String line : System.getProperty("calls", "").split(";")) {
            String[] words = line.trim().split("\\s+");
            List<Object> args = new ArrayList<>();
            Map<String, String> headers = new HashMap<>();
            for (int i = 1; i < words.length; i++) {
                String word = words[i];
                // Order decides the type: "12" becomes a Long, "0.5" a Double, "HLS" its ordinal
                // 1, "X-A=1" a header, and anything else, such as a URI, a String.
                if (word.matches("-?\\d+")) args.add(Long.parseLong(word));
                else if (word.matches("-?\\d*\\.\\d+")) args.add(Double.parseDouble(word));
                else if (word.matches("true|false")) args.add(Boolean.parseBoolean(word));
                else if (word.matches("HLS|OTHER")) args.add(SourceType.valueOf(word).ordinal());
                else if (word.matches("[\\w-]+=.*")) headers.put(word.split("=")[0], word.split("=", 2)[1]);
                else args.add(word);
            }
            // create takes [uri, type, headers]; setDataSource [id, uri, type, headers, autoPlay].
            if (words[0].matches("create|setDataSource")) {
                // Headers always go in, empty if none were given; too few words before them throws
                // IndexOutOfBoundsException. The list is then nested once, the way message-style
                // calls cross.
                args.add(words[0].equals("create") ? 2 : 3, headers);
                args = List.of(args);
            }
            // wait needs a whole number: "wait 0.5" makes a Double, and the Long cast throws.
            if (words[0].equals("wait")) idle((Long) args.get(0));
            else if (!words[0].isEmpty()) System.out.println(line.trim() + " -> " + call(words[0], args.toArray()));
            engine.toDart.forEach(message -> System.out.println("  Dart got " + message));
            engine.toDart.clear();
        }
        // PlayerTest's @After detaches the engine once more after this.
        plugin.onDetachedFromActivity();
        plugin.onDetachedFromEngine(engine);
    }
}
