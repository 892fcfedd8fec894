package j2;

/** Stands in for the Kotlin runtime's Result helpers. */
public final class i_2 {
    /** A failed result holding the Throwable. */
    public static Object a(Throwable exception) {
        return new h_2.Failure(exception);
    }
}
