/*
 * Implements AuthProvider with the Session-based Facebook SDK: each authorize builds a new session
 * that does not cache its token, makes it the process-wide active session for a while and opens it
 * for publish permissions. The status callback stores the token on success, reports success or
 * error, then detaches itself and restores the previously active session. onActivityResult
 * forwards to whatever session is active at that moment, so results reach the new session only
 * while it is still active.
 */
package com.elravo.fzmobile.facebook;

import android.app.Activity;
import android.content.Intent;

import com.facebook.NonCachingTokenCachingStrategy;
import com.facebook.Session;
import com.facebook.SessionState;

import java.util.List;

public class FacebookProvider3 implements AuthProvider {
	/**
	 * Starts empty rather than null, and keeps the last successful token even after later
	 * failures.
	 */
	volatile String token = "";
	volatile Session lastSession;
	private long lastConnectTime = 0;
	private static boolean IsLegacy = false;
	@Override
	public void authorize(final Activity context, List<String> permissions,
			final AuthCallback callback) {
		Session session = new Session.Builder(context).setApplicationId("YOUR_FACEBOOK_APP_ID")
				.setTokenCachingStrategy(new NonCachingTokenCachingStrategy()).build();
		// Same two-second guard as the other provider; the session built above is simply discarded
		// when the call is dropped.
		if (System.currentTimeMillis() - lastConnectTime < 2000) return;
		lastConnectTime = System.currentTimeMillis();
		// Remembered so the status callback can put it back once the new session opens or closes.
		lastSession = Session.getActiveSession();

		Session.setActiveSession(session);
        Session.StatusCallback listener = new Session.StatusCallback() {
    		@Override
    		public void call(Session session, SessionState state, Exception exception) {
    			// Intermediate states such as opening fall through both branches, so the callback
    			// stays attached until a final state.
    			if (state.isOpened()) {
    				token = session.getAccessToken();
    				callback.onSuccess();
    				session.removeCallback(this);
		            Session.setActiveSession(lastSession); 
    			}  else if (state.isClosed()) {
					callback.onError();
					session.removeCallback(this);
		            Session.setActiveSession(lastSession);
    			}
    		}

    	};
	        
        Session.OpenRequest op = new Session.OpenRequest(context).setPermissions(permissions).setCallback(listener);
        op.setIsLegacy(IsLegacy);
        session.openForPublish(op);
	}

	@Override
	public String getAccessToken() {
		return token;
	}

	@Override
	public void onActivityResult(Activity activity, int requestCode,
			int resultCode, Intent data) {
		Session session = Session.getActiveSession();
		if (session!=null)
			session.onActivityResult(activity, requestCode, resultCode, data);
	}
}
