package i0;

/**
 * Stands in for the player library's Player: x playing, N position, u state (1 idle, 2 buffering,
 * 3 ready, 4 ended), I duration (-9223372036854775807: unknown), r buffered position; ms.
 */
public interface C_2 {
    boolean x();

    long N();

    int u();

    long I();

    long r();

    interface d_2 {
        void X(int playbackState);

        void n0(boolean isPlaying);

        void e(N_2 videoSize);

        void W(A_2 error);
    }
}
