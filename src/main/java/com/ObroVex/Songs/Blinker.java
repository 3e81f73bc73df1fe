/*
 * Repeats a Runnable on the main thread every 500 ms between start and stop. It does this by
 * having each tick re-post itself to a main-looper Handler.
 */
package com.ObroVex.Songs;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a Runnable on the main thread every half second, from start until stop.
 */
public class Blinker {

	private static final long INTERVAL_MILLIS = 500;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable tick;
	private boolean running;

	public Blinker(final Runnable blink) {
		tick = new Runnable() {
			@Override
			public void run() {
				blink.run();
				// The tick re-posts after blink runs, so the interval is counted from the end of
				// each run.
				handler.postDelayed(this, INTERVAL_MILLIS);
			}
		};
	}

	public void start() {
		// The running flag stops a second start from posting a second chain. The first tick comes
		// one interval after start, not at once.
		if (!running) {
			running = true;
			handler.postDelayed(tick, INTERVAL_MILLIS);
		}
	}

	public void stop() {
		running = false;
		// Removing the pending tick ends the chain, and a later start begins a new one.
		handler.removeCallbacks(tick);
	}
}
