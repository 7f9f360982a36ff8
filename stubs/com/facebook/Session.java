package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Facebook SDK's Session (sign-in service, not rebuilt). No login succeeds here:
 * a session opened for publish ends CLOSED_LOGIN_FAILED and its token stays null.
 */
public class Session {

    public interface StatusCallback {
        void call(Session session, SessionState state, Exception exception);
    }

    private static Session activeSession;

    private final List<StatusCallback> callbacks = new ArrayList<StatusCallback>();
    private SessionState state = SessionState.CREATED;

    Session() {
    }

    public static Session getActiveSession() {
        return activeSession;
    }

    public static void setActiveSession(Session session) {
        activeSession = session;
    }

    public String getAccessToken() {
        // Always null, whereas the SDK returns the token of an opened session.
        return null;
    }

    public void openForPublish(OpenRequest request) {
        if (request.callback != null) {
            callbacks.add(request.callback);
        }
        setState(SessionState.OPENING, null);
        // The SDK starts its login activity instead; here callbacks hear OPENING and then
        // CLOSED_LOGIN_FAILED at once, on the calling thread.
        setState(SessionState.CLOSED_LOGIN_FAILED, new Exception("Sign-in is not available"));
    }

    public void removeCallback(StatusCallback callback) {
        callbacks.remove(callback);
    }

    public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        return false;
    }

    private void setState(SessionState newState, Exception exception) {
        state = newState;
        for (StatusCallback callback : new ArrayList<StatusCallback>(callbacks)) {
            callback.call(this, state, exception);
        }
    }

    public static class Builder {
        public Builder(Context context) {
        }

        public Builder setApplicationId(String applicationId) {
            return this;
        }

        public Builder setTokenCachingStrategy(NonCachingTokenCachingStrategy strategy) {
            return this;
        }

        public Session build() {
            return new Session();
        }
    }

    public static class OpenRequest {
        StatusCallback callback;

        public OpenRequest(Activity activity) {
        }

        public OpenRequest setPermissions(List<String> permissions) {
            return this;
        }

        public OpenRequest setCallback(StatusCallback callback) {
            this.callback = callback;
            return this;
        }

        public void setIsLegacy(boolean legacy) {
        }
    }
}
