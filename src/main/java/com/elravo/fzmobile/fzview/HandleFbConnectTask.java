/*
 * Runs the page's login request: parses [permissions, callback], starts authorize, and then acts
 * as the AuthCallback that reports the outcome by calling the page's callback.
 */
package com.elravo.fzmobile.fzview;

import android.app.Activity;

import com.elravo.fzmobile.facebook.AuthCallback;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * The page's fbconnect [permissions, callback]: logs in through the AuthProvider, then the
 * callback gets the access token, or null when the login failed.
 */
class HandleFbConnectTask implements Runnable, AuthCallback {
    final MainFzViewController controller;
    private final JSONArray params;
    /**
     * Set in run before authorize starts, and read by onSuccess and onError.
     */
    private String callback;

    HandleFbConnectTask(MainFzViewController controller, JSONArray params) {
        this.controller = controller;
        this.params = params;
    }

    @Override
    public void run() {
        try {
            // Expected shape: [["email","user_friends"], "onLogin"]. Index 0 is the permission
            // array and index 1 the callback name.
            JSONArray permissionArray = params.getJSONArray(0);
            List<String> permissions = new ArrayList<String>();
            for (int i = 0; i < permissionArray.length(); i++) {
                permissions.add(permissionArray.getString(i));
            }
            callback = params.getString(1);
            // The controller's context must be an Activity, or this cast throws
            // ClassCastException.
            controller.facebookSession.authorize((Activity) controller.getContext(), permissions, this);
        } catch (JSONException e) {
            // Malformed params are only logged, so neither callback runs and the page gets no
            // answer.
            controller.log.log(Level.SEVERE, "fbconnect: invalid params " + params, e);
        }
    }

    @Override
    public void onSuccess() {
        // Backslashes, then quotes, are escaped so the token fits inside the single-quoted
        // argument.
        String token = controller.facebookSession.getAccessToken().replace("\\", "\\\\").replace("'", "\\'");
        controller.executeJs(";" + callback + "('" + token + "');");
    }

    @Override
    public void onError() {
        controller.executeJs(";" + callback + "(null);");
    }
}
