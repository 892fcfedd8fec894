package D2;

/** Stands in for the Kotlin runtime's string helpers. */
public final class n_2 {
    /** startsWith; mask bit 2 gives ignoreCase its default, false. */
    public static boolean p(String s, String prefix, boolean ignoreCase, int mask, Object unused) {
        return s.regionMatches((mask & 2) == 0 && ignoreCase, 0, prefix, 0, prefix.length());
    }
}
