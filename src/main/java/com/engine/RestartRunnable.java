/*
 * Runnable that calls JniWrapper.onRestart on the thread it is posted to.
 */
package com.engine;

class RestartRunnable implements Runnable {
	final GameActivity activity;

	RestartRunnable(GameActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		JniWrapper.onRestart();
	}
}
