package i0;

/** Stands in for the player library's video size: a wide, b high. */
public final class N_2 {
    public final int a;
    public final int b;

    public N_2(int a, int b) {
        this.a = a;
        this.b = b;
    }
}
