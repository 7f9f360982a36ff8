package com.facebook.android;

/**
 * Stand-in for the Facebook SDK's dialog error (sign-in service, not rebuilt).
 */
public class DialogError extends Throwable {
    public DialogError(String message) {
        super(message);
    }
}
