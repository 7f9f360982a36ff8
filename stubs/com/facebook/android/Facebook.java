package com.facebook.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Stand-in for the Facebook SDK's older client (sign-in service, not rebuilt). No login succeeds
 * here: authorize answers the listener's onError and the token stays null.
 */
public class Facebook {

    public interface DialogListener {
        void onComplete(Bundle values);

        void onFacebookError(FacebookError e);

        void onError(DialogError e);

        void onCancel();
    }

    public Facebook(String appId) {
    }

    public void authorize(Activity activity, String[] permissions, DialogListener listener) {
        authorize(activity, permissions, 0, listener);
    }

    public void authorize(Activity activity, String[] permissions, int activityCode, DialogListener listener) {
        // The SDK opens a sign-in flow; here onError is called at once.
        listener.onError(new DialogError("Sign-in is not available"));
    }

    public String getAccessToken() {
        return null;
    }

    public void authorizeCallback(int requestCode, int resultCode, Intent data) {
    }
}
