/*
 * The text is read before the field is cleared, so native gets what was typed; an empty field
 * still sends an empty string.
 */
package com.engine;

import android.view.View;

/**
 * Sends the console's input line to native and clears the field.
 */
class ExecClickListener implements View.OnClickListener {
	final Console console;

	ExecClickListener(Console console) {
		this.console = console;
	}

	@Override
	public void onClick(View view) {
		JniWrapper.nativeConsole(console.inputField.getText().toString());
		console.inputField.setText("");
	}
}
