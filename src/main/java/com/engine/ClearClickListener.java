/*
 * Click handler that empties the console's stored log string and then shows that empty text in its
 * log view.
 */
package com.engine;

import android.view.View;

class ClearClickListener implements View.OnClickListener {
	final Console console;

	ClearClickListener(Console console) {
		this.console = console;
	}

	@Override
	public void onClick(View view) {
		console.log = "";
		console.logView.setText(console.log);
	}
}
