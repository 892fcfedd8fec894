/*
 * Carries an error code, a message and optional details as a throwable, so host calls can hand
 * failures back to Flutter.
 */
package app.player;

public final class PlatformError extends Throwable {
    private final String code;
    private final String message;
    private final Object details;

    public PlatformError(String code, String message, Object details) {
        super();
        this.code = code;
        this.message = message;
        this.details = details;
    }

    public final String getCode() {
        return this.code;
    }

    public final Object getDetails() {
        return this.details;
    }

    /**
     * super() is called with no message, so this override returns the stored one instead, which
     * may be null.
     */
    @Override
    public String getMessage() {
        return this.message;
    }
}
