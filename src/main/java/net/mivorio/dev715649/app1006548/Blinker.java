package net.mivorio.dev715649.app1006548;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main thread at a steady interval until stopped, to blink a view.
 */
public class Blinker {
    /** Time between ticks, in milliseconds. */
    private static final long INTERVAL = 500L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable task;
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            task.run();
            handler.postDelayed(this, INTERVAL);
        }
    };

    public Blinker(Runnable task) {
        this.task = task;
    }

    /**
     * Starts ticking at once; a running blinker starts over.
     */
    public void start() {
        handler.removeCallbacks(tick);
        handler.post(tick);
    }

    public void stop() {
        handler.removeCallbacks(tick);
    }
}
