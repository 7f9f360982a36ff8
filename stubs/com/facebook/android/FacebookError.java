package com.facebook.android;

/**
 * Stand-in for the Facebook SDK's API error (sign-in service, not rebuilt).
 */
public class FacebookError extends RuntimeException {
    public FacebookError(String message) {
        super(message);
    }
}
