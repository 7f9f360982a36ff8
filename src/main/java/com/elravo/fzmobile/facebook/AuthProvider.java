/*
 * Contract for a login backend: authorize starts a flow reporting to AuthCallback, the host
 * forwards activity results, then the token is read.
 */
package com.elravo.fzmobile.facebook;

import android.app.Activity;
import android.content.Intent;

import java.util.List;

public interface AuthProvider {
    void authorize(Activity context, List<String> permissions, AuthCallback callback);

    String getAccessToken();

    void onActivityResult(Activity context, int requestCode, int resultCode, Intent data);
}
