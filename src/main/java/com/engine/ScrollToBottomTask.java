/*
 * Runnable that scrolls the console's scroll view fully to the bottom when run.
 */
package com.engine;

import android.view.View;

class ScrollToBottomTask implements Runnable {
	final Console console;

	ScrollToBottomTask(Console console) {
		this.console = console;
	}

	@Override
	public void run() {
		console.scrollView.fullScroll(View.FOCUS_DOWN);
	}
}
