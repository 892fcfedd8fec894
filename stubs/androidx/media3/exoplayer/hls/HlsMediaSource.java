package androidx.media3.exoplayer.hls;

import i0.u_2;

import n0.f_2;

import z0.a_2;

/**
 * Stands in for the player library's HLS source: it loads the playlist (chunkless or not) and
 * plays with unknown length.
 */
public final class HlsMediaSource extends a_2 {
    private HlsMediaSource(f_2.a_2 factory, u_2 item) {
        super(factory, item);
    }

    public static final class Factory {
        private final f_2.a_2 factory;

        public Factory(f_2.a_2 factory) {
            this.factory = factory;
        }

        public Factory c(boolean allowChunklessPreparation) {
            return this;
        }

        public HlsMediaSource a(u_2 item) {
            return new HlsMediaSource(factory, item);
        }
    }
}
