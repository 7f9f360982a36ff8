/*
 * Static wrappers that write info and error lines to android.util.Log under the fixed tag
 * GameEngine; isEnabled asks whether that tag is loggable at DEBUG.
 */
package com.engine;

/**
 * The engine's log, over android.util.Log under one tag.
 */
public class Log {

	private static final String TAG = "GameEngine";

	public static void Info(String message) {
		android.util.Log.i(TAG, message);
	}

	public static void Error(String message) {
		android.util.Log.e(TAG, message);
	}

	public static boolean isEnabled() {
		return android.util.Log.isLoggable(TAG, android.util.Log.DEBUG);
	}

	public static String getTag() {
		return TAG;
	}
}
