package com.selratia.falah_masridi;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the UI thread at a steady interval until stopped; the audio screens use it to
 * blink the elapsed-time label while playback is paused.
 */
public class BlinkTimer implements Runnable {

    /** Time between two ticks, in milliseconds. */
    private static final long INTERVAL = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;

    public BlinkTimer(Runnable tick) {
        this.tick = tick;
    }

    /** Starts ticking (again from the beginning, if it already runs). */
    public void start() {
        handler.removeCallbacks(this);
        handler.postDelayed(this, INTERVAL);
    }

    public void stop() {
        handler.removeCallbacks(this);
    }

    @Override
    public void run() {
        tick.run();
        handler.postDelayed(this, INTERVAL);
    }
}
