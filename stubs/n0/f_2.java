package n0;

import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;

/** Stands in for the player library's data source: reads the bytes at a URI. */
public interface f_2 {
    InputStream open(Uri uri) throws IOException;

    interface a_2 {
        f_2 a();
    }
}
