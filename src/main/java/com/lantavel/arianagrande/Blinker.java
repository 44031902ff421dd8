package com.lantavel.arianagrande;

import android.os.Handler;
import android.os.Looper;

/** Runs a tick every half second on the main thread, from start until stop. */
public class Blinker {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;

    public Blinker(final Runnable action) {
        tick = new Runnable() {
            @Override
            public void run() {
                action.run();
                handler.postDelayed(this, 500L);
            }
        };
    }

    public void start() {
        handler.removeCallbacks(tick);
        handler.post(tick);
    }

    public void stop() {
        handler.removeCallbacks(tick);
    }
}
