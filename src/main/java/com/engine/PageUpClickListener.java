/*
 * Click handler that scrolls the console's scroll view up by one page.
 */
package com.engine;

import android.view.View;

class PageUpClickListener implements View.OnClickListener {
	final Console console;

	PageUpClickListener(Console console) {
		this.console = console;
	}

	@Override
	public void onClick(View view) {
		console.scrollView.pageScroll(View.FOCUS_UP);
	}
}
