package A2;

/** Stands in for the Kotlin runtime's range helpers. */
public final class e_2 {
    /** coerceAtLeast. */
    public static long b(long value, long minimum) {
        return Math.max(value, minimum);
    }
}
