/*
 * A self-rescheduling Runnable on a main-looper Handler: each run calls the tick and then posts
 * itself again, so the ticks go on until the callbacks are removed.
 */
package com.fenvanix.northdakotausa;

import android.os.Handler;
import android.os.Looper;

/** Runs a tick on the main thread every half second, from start() until stop(). */
public class BlinkTimer {
    private static final long PERIOD = 500;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable loop;

    public BlinkTimer(final Runnable tick) {
        loop = new Runnable() {
            @Override
            public void run() {
                tick.run();
                handler.postDelayed(this, PERIOD);
            }
        };
    }

    public void start() {
        // Removing first means a second start() leaves one pending chain rather than two. The
        // first tick comes one PERIOD after start().
        handler.removeCallbacks(loop);
        handler.postDelayed(loop, PERIOD);
    }

    public void stop() {
        handler.removeCallbacks(loop);
    }
}
