/*
 * Runs each Facebook AuthProvider against a plain Activity and counts its callbacks. The two tests
 * split the providers into two groups that differ in what an empty access token looks like.
 */
package com.elravo.fzmobile.facebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;

import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AuthProvidersTest {

    /**
     * Keeps successes and errors apart, so one error can be told apart from two.
     */
    static class Counter implements AuthCallback {
        int successes;
        int errors;

        public void onSuccess() { successes++; }
        public void onError() { errors++; }
    }

    /**
     * A bare Activity is enough to host authorize.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final List<String> permissions = Collections.singletonList("publish_actions");

    /** A login never succeeds with the sign-in stand-in; a second call within 2 s is dropped. */
    private void check(AuthProvider provider) {
        Counter counter = new Counter();
        provider.authorize(activity, permissions, counter);
        provider.authorize(activity, permissions, counter);
        assertEquals(0, counter.successes);
        assertEquals(1, counter.errors);
    }

    @Test
    public void sessionProvidersReportErrorOnce() {
        SessionFacebookProvider session = new SessionFacebookProvider();
        check(session);
        // The session provider's empty token is an empty string.
        assertEquals("", session.getAccessToken());
        check(new FacebookProvider3());
    }

    @Test
    public void dialogProvidersReportErrorOnce() {
        LegacyFacebookProvider legacy = new LegacyFacebookProvider();
        check(legacy);
        // The legacy provider's empty token is null, not an empty string.
        assertNull(legacy.getAccessToken());
        check(new FacebookProvider2());
    }
}
