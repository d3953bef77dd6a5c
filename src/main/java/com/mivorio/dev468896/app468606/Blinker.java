/*
 * Posts a tick to the main looper that runs the action and reposts itself every 500 ms while
 * running is true. Stop clears the flag and removes the pending tick.
 */
package com.mivorio.dev468896.app468606;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs its Runnable again and again on the UI thread, from start until stop.
 */
public class Blinker {
    private static final long INTERVAL_MILLIS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable action;
    private boolean running;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (running) {
                action.run();
                handler.postDelayed(this, INTERVAL_MILLIS);
            }
        }
    };

    public Blinker(Runnable action) {
        this.action = action;
    }

    public void start() {
        // The guard stops a second start from posting a second chain of ticks.
        if (!running) {
            running = true;
            handler.post(tick);
        }
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(tick);
    }
}
