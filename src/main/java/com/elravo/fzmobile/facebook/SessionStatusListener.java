/*
 * Finishes a SessionFacebookProvider login: opened stores the token and reports success, closed
 * reports failure, and both detach this listener and restore the provider's previous active
 * session.
 */
package com.elravo.fzmobile.facebook;

import com.facebook.Session;
import com.facebook.SessionState;

class SessionStatusListener implements com.facebook.Session.StatusCallback {
    final SessionFacebookProvider provider;
    private final AuthCallback callback;

    SessionStatusListener(SessionFacebookProvider provider, AuthCallback callback) {
        this.provider = provider;
        this.callback = callback;
    }

    public void call(Session session, SessionState sessionState, Exception e)
    {
        // States that are neither opened nor closed do nothing, so the listener stays attached.
        if (sessionState.isOpened()) {
            provider.accessToken = session.getAccessToken();
            callback.onSuccess();
            session.removeCallback(this);
            Session.setActiveSession(provider.previousSession);
        } else if (sessionState.isClosed()) {
            callback.onError();
            session.removeCallback(this);
            Session.setActiveSession(provider.previousSession);
        }
    }
}
