/*
 * Builds an on-screen debug console: a half-transparent vertical panel with a single-line input
 * field, five buttons and a scrolling text log, attached to the given root layout and hidden until
 * show() is called. Each button listener receives this Console, so its fields are package-visible
 * for them. add() rebuilds the whole log text and posts a scroll task to run after the scroll view
 * processes the change. Every method touches views, so calls belong on the UI thread.
 */
package com.engine;

import android.app.Activity;
import android.graphics.Color;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

public class Console {

	private final LinearLayout container;
	final ScrollView scrollView;
	final TextView logView;
	final EditText inputField;
	
	/**
	 * Holds the entire log text. add() puts each new message in front of it, so the newest message
	 * comes first.
	 */
	String log = new String();

	public Console(Activity activity, ViewGroup rootLayout) {
		container = new LinearLayout(activity);
		container.setOrientation(LinearLayout.VERTICAL);
		// Alpha 0x7F is about half opacity, so the game stays visible behind the panel.
		container.setBackgroundColor(Color.argb(0x7F, 0, 0, 0));
		// A clickable view consumes touches, so taps on the panel do not reach the views
		// underneath it.
		container.setClickable(true);
		
		logView = new TextView(activity);
		
		inputField = new EditText(activity);
		inputField.setSingleLine();
		
		Button button = new Button(activity);
		button.setText("Exec");
		button.setOnClickListener(new ExecClickListener(this));
		
		Button clear = new Button(activity);
		clear.setText("Clear");
		clear.setOnClickListener(new ClearClickListener(this));
		
		Button pageUp = new Button(activity);
		pageUp.setText("P+");
		pageUp.setOnClickListener(new PageUpClickListener(this));
		
		Button pageDown = new Button(activity);
		pageDown.setText("P-");
		pageDown.setOnClickListener(new PageDownClickListener(this));
		
		Button hide = new Button(activity);
		hide.setText("Hide");
		hide.setOnClickListener(new HideClickListener(this));

		LinearLayout inputBar = new LinearLayout(activity);
		// A width of 0 with weight 1 gives the input field all the width the five buttons leave
		// over.
		inputBar.addView(inputField, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
		inputBar.addView(button);
		inputBar.addView(clear);
		inputBar.addView(pageUp);
		inputBar.addView(pageDown);
		inputBar.addView(hide);

		scrollView = new ScrollView(activity);
		scrollView.addView(logView);
		
		container.addView(inputBar);
		container.addView(scrollView);
		
		Display display = activity.getWindowManager().getDefaultDisplay();
		// The panel is full width and two thirds of the display height at the top, e.g. a
		// 1920-pixel-high display gives 1280 pixels.
		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, display.getHeight() * 2 / 3, Gravity.TOP);
		rootLayout.addView(container, layoutParams);

		container.setVisibility(View.GONE);
	}
	
	public void add(String message) {
		// Prepends, e.g. a log of "b" plus add("a") gives "ab". Messages need their own line
		// breaks, and each call copies the whole log, so cost grows with log length.
		log = new StringBuilder().append(message).append(log).toString();
		logView.setText(log);
		scrollView.post(new ScrollToBottomTask(this));
	}
	
	public void hide() {		
		container.setVisibility(View.GONE);
	}
	
	public boolean isVisible() {		
		return container.getVisibility() == View.VISIBLE;
	}
	
	public void show() {		
		container.setVisibility(View.VISIBLE);
	}
}
