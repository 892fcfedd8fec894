package D2;

/** Stands in for the Kotlin runtime's string helpers. */
public final class o_2 {
    /** removePrefix. */
    public static String H(String s, String prefix) {
        return s.startsWith(prefix) ? s.substring(prefix.length()) : s;
    }

    /** contains, optionally ignoring case. */
    public static boolean q(String s, String other, boolean ignoreCase) {
        for (int i = 0; i + other.length() <= s.length(); i++) {
            if (s.regionMatches(ignoreCase, i, other, 0, other.length())) return true;
        }
        return false;
    }
}
