/*
 * Runs login through the Session-based Facebook SDK: each accepted authorize builds a non-caching
 * session, makes it active and opens it for publish. SessionStatusListener later sets accessToken
 * and reinstates previousSession.
 */
package com.elravo.fzmobile.facebook;

import android.app.Activity;
import android.content.Intent;

import com.facebook.NonCachingTokenCachingStrategy;
import com.facebook.Session;

import java.util.List;

public class SessionFacebookProvider implements AuthProvider
{
    /**
     * Nothing here writes it, so open requests are never marked legacy.
     */
    private static boolean legacyFlag = false;
    volatile String accessToken = "";
    volatile Session previousSession;

    public SessionFacebookProvider()
    {
    }

    public void authorize(Activity context, List permissions, final AuthCallback callback)
    {
        Session session = (new com.facebook.Session.Builder(context)).setApplicationId("YOUR_FACEBOOK_APP_ID").setTokenCachingStrategy(new NonCachingTokenCachingStrategy()).build();
        // The session is built before the 2000 ms throttle check, so a dropped call still builds
        // one but never activates it.
        if(System.currentTimeMillis() - lastAuthorizeTime < 2000L)
            return;
        lastAuthorizeTime = System.currentTimeMillis();
        // Saved so the listener can reinstate it once this session opens or closes.
        previousSession = Session.getActiveSession();
        Session.setActiveSession(session);
        final com.facebook.Session.StatusCallback listener = new SessionStatusListener(this, callback);
        Session.OpenRequest request = (new com.facebook.Session.OpenRequest(context)).setPermissions(permissions).setCallback(listener);
        request.setIsLegacy(legacyFlag);
        session.openForPublish(request);
    }

    public String getAccessToken()
    {
        return accessToken;
    }

    public void onActivityResult(Activity context, int requestCode, int resultCode, Intent data)
    {
        Session stored = Session.getActiveSession();
        if(stored != null)
            stored.onActivityResult(context, requestCode, resultCode, data);
    }

    private long lastAuthorizeTime = 0L;
}
