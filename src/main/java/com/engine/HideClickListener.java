/*
 * Click handler that hides the console it was built with.
 */
package com.engine;

import android.view.View;

class HideClickListener implements View.OnClickListener {
	final Console console;

	HideClickListener(Console console) {
		this.console = console;
	}

	@Override
	public void onClick(View view) {
		console.hide();
	}
}
