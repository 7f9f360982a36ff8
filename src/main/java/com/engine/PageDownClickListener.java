/*
 * Click handler that scrolls the console's scroll view down by one page.
 */
package com.engine;

import android.view.View;

class PageDownClickListener implements View.OnClickListener {
	final Console console;

	PageDownClickListener(Console console) {
		this.console = console;
	}

	@Override
	public void onClick(View view) {
		console.scrollView.pageScroll(View.FOCUS_DOWN);
	}
}
