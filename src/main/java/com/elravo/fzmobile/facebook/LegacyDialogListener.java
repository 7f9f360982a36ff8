/*
 * Adapts the older Facebook SDK dialog listener to AuthCallback: completion maps to onSuccess,
 * while cancel, dialog errors and Facebook errors all map to onError.
 */
package com.elravo.fzmobile.facebook;

import android.os.Bundle;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;

class LegacyDialogListener implements Facebook.DialogListener {
    private final AuthCallback callback;
    final LegacyFacebookProvider provider;

    LegacyDialogListener(LegacyFacebookProvider provider, AuthCallback callback) {
        this.provider = provider;
        this.callback = callback;
    }

    public void onCancel() {
        callback.onError();
    }

    /**
     * The returned Bundle is ignored; the token is read later through the provider's Facebook
     * instance.
     */
    public void onComplete(Bundle values) {
        callback.onSuccess();
    }

    public void onError(DialogError e) {
        callback.onError();
    }

    public void onFacebookError(FacebookError e) {
        callback.onError();
    }
}
