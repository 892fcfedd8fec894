package j2;

/** Stands in for the Kotlin runtime's Result. */
public final class h_2 {
    private final Object value;

    static final class Failure {
        final Throwable exception;

        Failure(Throwable exception) {
            this.exception = exception;
        }
    }

    private h_2(Object value) {
        this.value = value;
    }

    /** Wraps a success value, or a failure made by i_2.a. */
    public static Object b(Object value) {
        return value;
    }

    /** Boxes what b wrapped. */
    public static h_2 a(Object value) {
        return new h_2(value);
    }

    public Throwable exceptionOrNull() {
        return value instanceof Failure f ? f.exception : null;
    }

    public Object getOrNull() {
        return value instanceof Failure ? null : value;
    }
}
