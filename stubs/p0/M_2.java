package p0;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Surface;

import i0.A_2;
import i0.C_2;
import i0.N_2;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import n0.l_2;

import z0.a_2;

/**
 * Stands in for the player library's player, a renderer: it decodes no picture, but reads its
 * source on prepare and plays on the clock. Listeners run on the main looper's thread.
 */
public final class M_2 implements C_2 {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<C_2.d_2> listeners = new ArrayList<>();
    private final Runnable end = this::onEnd;
    private a_2 source;
    private Surface surface;
    private float volume = 1;
    private float speed = 1;
    private int state = 1;
    private int repeatMode;
    private boolean playWhenReady;
    private long duration = a_2.TIME_UNSET;
    private long basePosition;
    private long baseTime;

    public static final class b_2 {
        public b_2(Context context, u_2 renderersFactory) {
        }

        public M_2 e() {
            return new M_2();
        }
    }

    @Override
    public boolean x() {
        return playWhenReady && state == 3;
    }

    @Override
    public long N() {
        long position = basePosition + (x() ? (long) ((SystemClock.uptimeMillis() - baseTime) * speed) : 0);
        return duration == a_2.TIME_UNSET ? position : Math.min(position, duration);
    }

    @Override
    public int u() {
        return state;
    }

    @Override
    public long I() {
        return duration;
    }

    @Override
    public long r() {
        return duration == a_2.TIME_UNSET ? N() : duration;
    }

    public void C(C_2.d_2 listener) {
        listeners.add(listener);
    }

    public void M(C_2.d_2 listener) {
        listeners.remove(listener);
    }

    public void n(Surface surface) {
        this.surface = surface;
    }

    public void k(float volume) {
        this.volume = volume;
    }

    public void B(int repeatMode) {
        this.repeatMode = repeatMode;
    }

    public void j(float speed) {
        set(state, playWhenReady);
        this.speed = speed;
        set(state, playWhenReady);
    }

    public void L(long positionMs) {
        basePosition = positionMs;
        baseTime = SystemClock.uptimeMillis();
        set(state == 4 ? 3 : state, playWhenReady);
    }

    public void i() {
        set(state, true);
    }

    public void pause() {
        set(state, false);
    }

    public void m(boolean playWhenReady) {
        set(state, playWhenReady);
    }

    public void stop() {
        set(1, playWhenReady);
    }

    public void a(a_2 source) {
        this.source = source;
        duration = a_2.TIME_UNSET;
        basePosition = 0;
    }

    public void h() {
        set(2, playWhenReady);
        try {
            long[] info = source.load();
            duration = info[0];
            set(3, playWhenReady);
            if (info[1] > 0) tell(l -> l.e(new N_2((int) info[1], (int) info[2])));
        } catch (IOException e) {
            int code = e instanceof FileNotFoundException ? 2005
                    : e instanceof l_2.InvalidResponseCodeException ? 2004
                    : e instanceof ConnectException || e instanceof SocketTimeoutException
                            || e instanceof UnknownHostException ? 2001 : 2000;
            A_2 error = new A_2(e.getMessage(), e, code);
            tell(l -> l.W(error));
            set(1, playWhenReady);
        }
    }

    public void release() {
        handler.removeCallbacks(end);
        listeners.clear();
    }

    private void onEnd() {
        if (repeatMode == 1) L(0);
        else set(4, playWhenReady);
    }

    /** Moves on from the current position, times the end, and tells the listeners what changed. */
    private void set(int newState, boolean newPlayWhenReady) {
        basePosition = N();
        baseTime = SystemClock.uptimeMillis();
        boolean wasPlaying = x();
        int oldState = state;
        state = newState;
        playWhenReady = newPlayWhenReady;
        handler.removeCallbacks(end);
        if (x() && duration != a_2.TIME_UNSET) {
            handler.postDelayed(end, (long) Math.ceil((duration - basePosition) / speed));
        }
        if (oldState != state) tell(l -> l.X(state));
        boolean playing = x();
        if (wasPlaying != playing) tell(l -> l.n0(playing));
    }

    private void tell(Consumer<C_2.d_2> event) {
        for (C_2.d_2 listener : List.copyOf(listeners)) event.accept(listener);
    }
}
