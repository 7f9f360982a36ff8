/*
 * One Handler on the main looper drives repeated posts of this same Runnable.
 */
package com.engine;

import android.os.Handler;
import android.os.Looper;

/**
 * Repeating timer made by native through GameActivity.createTimer. Ticks reach JniWrapper.onTimer
 * on the UI thread, which drops them while the game is paused.
 */
public class Timer implements Runnable {

	private final Handler handler = new Handler(Looper.getMainLooper());
	private int id;
	private int intervalMs;

	public Timer(GameActivity activity) {
	}

	public void start(int id, int intervalMs) {
		// Calling start again replaces the schedule, so a timer never has two ticks pending.
		stop();
		this.id = id;
		this.intervalMs = intervalMs;
		handler.postDelayed(this, intervalMs);
	}

	public void stop() {
		handler.removeCallbacks(this);
	}

	@Override
	public void run() {
		// The next tick is queued before native runs, so intervals count from each tick's start,
		// and a stop called inside onTimer still removes it.
		handler.postDelayed(this, intervalMs);
		JniWrapper.onTimer(id);
	}
}
