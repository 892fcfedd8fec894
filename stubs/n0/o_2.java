package n0;

import android.net.Uri;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/** Stands in for the player library's file data source. */
public final class o_2 implements f_2 {
    @Override
    public InputStream open(Uri uri) throws IOException {
        return new FileInputStream(uri.getPath());
    }
}
