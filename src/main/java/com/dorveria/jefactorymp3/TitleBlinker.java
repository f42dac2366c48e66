package com.dorveria.jefactorymp3;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a target on the main thread every interval while running is set. The owner posts runnable
 * once to start and removes it to stop.
 */
final class TitleBlinker {
    boolean running;
    final Handler handler = new Handler(Looper.getMainLooper());
    final long interval = 500;
    final Runnable runnable;

    TitleBlinker(final Runnable target) {
        runnable = new Runnable() {
            @Override
            public final void run() {
                target.run();
                if (running) {
                    handler.postDelayed(this, interval);
                }
            }
        };
    }
}
