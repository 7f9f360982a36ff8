/*
 * Stops native rendering on the GL thread, then calls notifyAll while holding this object's
 * monitor, the one the waiting UI thread must lock on.
 */
package com.engine;

/**
 * Queued on the GL thread by GameActivity.onPause: stops rendering, then wakes the UI thread that
 * waits on this runnable.
 */
class PauseSignalRunnable implements Runnable {
	final GameActivity activity;

	PauseSignalRunnable(GameActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		JniWrapper.onPauseRender();
		synchronized (this) {
			notifyAll();
		}
	}
}
