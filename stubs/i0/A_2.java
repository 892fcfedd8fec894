package i0;

/** Stands in for the player library's playback error; g is its code. */
public class A_2 extends Exception {
    public final int g;

    public A_2(String message, Throwable cause, int g) {
        super(message, cause);
        this.g = g;
    }
}
