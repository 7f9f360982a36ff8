/*
 * Builds a full-screen, half-transparent, clickable layer with a one-line edit field at the top,
 * adds it hidden to the given root layout, and reports the text to native when it closes. setText
 * fills the field, and show makes the layer visible, focuses the field and asks for the soft
 * keyboard. The keyboard's Done action closes it with nativeInputText(true, text); hideIfShowing
 * closes it with false. Both paths hide the layer and the keyboard first.
 */
package com.engine;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * Hidden overlay with an edit field on the root layout. Done reports the text to native as
 * finished; hiding it unfinished reports it as cancelled.
 */
public class InputPanel implements TextView.OnEditorActionListener {

	private final Activity activity;
	private final FrameLayout container;
	final EditText editText;

	public InputPanel(Activity activity, ViewGroup rootLayout) {
		this.activity = activity;
		container = new FrameLayout(activity);
		// Alpha 0x7F of 255 makes the layer about half opaque; being clickable, it takes touches
		// so they don't reach the views beneath it.
		container.setBackgroundColor(Color.argb(0x7F, 0, 0, 0));
		container.setClickable(true);

		editText = new EditText(activity);
		editText.setSingleLine();
		editText.setBackgroundColor(Color.WHITE);
		editText.setTextColor(Color.BLACK);
		// Puts a Done key on the keyboard; onEditorAction reacts only to that action.
		editText.setImeOptions(EditorInfo.IME_ACTION_DONE);
		editText.setOnEditorActionListener(this);
		container.addView(editText, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP));

		rootLayout.addView(container, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		// Added hidden, so the layer takes no space or touches until show is called.
		container.setVisibility(View.GONE);
	}

	public void setText(String text) {
		editText.setText(text);
		// Places the cursor after the last character; for example, text "abc" gives selection 3.
		editText.setSelection(editText.getText().length());
	}

	public void show() {
		container.setVisibility(View.VISIBLE);
		editText.requestFocus();
		InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
		// getSystemService can return null, in which case the panel shows without a keyboard.
		if (imm != null) {
			imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
		}
	}

	/**
	 * Hides a showing panel and reports its text as cancelled. Returns whether it was showing.
	 */
	public boolean hideIfShowing() {
		if (container.getVisibility() != View.VISIBLE) {
			return false;
		}
		hide();
		// false marks the text as cancelled; it is still sent, so native gets the field's final
		// value either way.
		JniWrapper.nativeInputText(false, editText.getText().toString());
		return true;
	}

	private void hide() {
		container.setVisibility(View.GONE);
		InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
		if (imm != null) {
			// Uses the field's window token, so the keyboard closes for the window that holds the
			// panel.
			imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
		}
	}

	@Override
	public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
		if (actionId == EditorInfo.IME_ACTION_DONE) {
			hide();
			JniWrapper.nativeInputText(true, editText.getText().toString());
			// Returning true consumes Done; any other action returns false and is left to the
			// default handling.
			return true;
		}
		return false;
	}
}
