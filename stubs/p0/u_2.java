package p0;

import android.content.Context;

/** Stands in for the player library's renderers factory; nothing renders, so its settings go unused. */
public final class u_2 {
    public u_2(Context context) {
    }

    public u_2 m(int extensionRendererMode) {
        return this;
    }

    public u_2 l(boolean decoderFallback) {
        return this;
    }
}
