package com.facebook;

/**
 * Stand-in for the Facebook SDK's session states (sign-in service, not rebuilt).
 */
public enum SessionState {
    /**
     * The SDK also has CREATED_TOKEN_LOADED and OPENED_TOKEN_UPDATED, the latter counting as
     * opened.
     */
    CREATED, OPENING, OPENED, CLOSED_LOGIN_FAILED, CLOSED;

    public boolean isOpened() {
        return this == OPENED;
    }

    public boolean isClosed() {
        return this == CLOSED_LOGIN_FAILED || this == CLOSED;
    }
}
