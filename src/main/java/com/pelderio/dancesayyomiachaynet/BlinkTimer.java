package com.pelderio.dancesayyomiachaynet;

import android.os.Handler;
import android.os.Looper;

/** Runs a task every half second on the main thread, e.g. to blink the current-time label while paused. */
class BlinkTimer {
    private static final long INTERVAL_MS = 500;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable task;
    private boolean running;
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            task.run();
            handler.postDelayed(this, INTERVAL_MS);
        }
    };

    BlinkTimer(Runnable task) {
        this.task = task;
    }

    /** Starts blinking; does nothing when already started. */
    void start() {
        if (!running) {
            running = true;
            handler.postDelayed(tick, INTERVAL_MS);
        }
    }

    void stop() {
        running = false;
        handler.removeCallbacks(tick);
    }
}
