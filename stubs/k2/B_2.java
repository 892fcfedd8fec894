package k2;

/** Stands in for the Kotlin runtime's map helpers. */
public final class B_2 {
    /** The hash-map capacity that holds n entries without a resize. */
    public static int a(int n) {
        return n < 3 ? n + 1 : n < (1 << 30) ? (int) (n / 0.75f + 1) : Integer.MAX_VALUE;
    }
}
