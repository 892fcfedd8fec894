package app.player;

/**
 * Called by enterPip right before entering PiP; changes nothing.
 */
public abstract class PipCompat {

    // Intentionally does nothing.
    public static void noOp() {
    }

}
