/*
 * Each tick runs the callback and then reposts itself on the main looper, so removing the pending
 * tick ends the chain.
 */
package com.LanvoTor.LaguDJButuhKasihSayang;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a runnable on the main thread every half second, from start() until stop().
 */
public class Blinker {
    private static final long INTERVAL_MILLIS = 500;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable runnable;
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            runnable.run();
            handler.postDelayed(this, INTERVAL_MILLIS);
        }
    };

    public Blinker(Runnable runnable) {
        this.runnable = runnable;
    }

    public void start() {
        // Without this, calling start() twice would run two chains and fire the callback twice per
        // interval.
        handler.removeCallbacks(tick);
        handler.postDelayed(tick, INTERVAL_MILLIS);
    }

    public void stop() {
        handler.removeCallbacks(tick);
    }
}
