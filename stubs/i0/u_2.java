package i0;

import android.net.Uri;

/** Stands in for the player library's media item. */
public final class u_2 {
    public final Uri uri;

    private u_2(Uri uri) {
        this.uri = uri;
    }

    public static u_2 a(Uri uri) {
        return new u_2(uri);
    }
}
