package n0;

import android.content.Context;
import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;

/** Stands in for the player library's default data source: reads asset:///path from the app's assets. */
public final class a_2 implements f_2 {
    private final Context context;

    public a_2(Context context) {
        this.context = context;
    }

    @Override
    public InputStream open(Uri uri) throws IOException {
        return context.getAssets().open(uri.getPath().substring(1));
    }
}
