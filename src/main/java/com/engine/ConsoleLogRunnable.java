/*
 * Runnable carrying one message, which it adds to the activity's console on whatever thread runs
 * it.
 */
package com.engine;

class ConsoleLogRunnable implements Runnable {
	final GameActivity activity;
	private final String message;

	ConsoleLogRunnable(GameActivity activity, String message) {
		this.activity = activity;
		this.message = message;
	}

	@Override
	public void run() {
		activity.console.add(message);
	}
}
