package z0;

import android.net.Uri;

import i0.u_2;

import java.io.IOException;
import java.io.InputStream;

import n0.f_2;

/** Stands in for the player library's media source: a media item read through a data source factory. */
public class a_2 {
    public static final long TIME_UNSET = -9223372036854775807L;
    private final f_2.a_2 factory;
    private final Uri uri;

    protected a_2(f_2.a_2 factory, u_2 item) {
        this.factory = factory;
        this.uri = item.uri;
    }

    protected final byte[] read() throws IOException {
        try (InputStream in = factory.a().open(uri)) {
            return in.readAllBytes();
        }
    }

    /** Reads the source: {duration in ms or TIME_UNSET, width, height}; here unknown. */
    public long[] load() throws IOException {
        read();
        return new long[] {TIME_UNSET, 0, 0};
    }
}
