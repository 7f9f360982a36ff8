/*
 * Runs login through the older Facebook SDK: authorize lazily creates one Facebook instance,
 * throttles repeat calls and starts the flow with a LegacyDialogListener. The host activity must
 * forward its results to onActivityResult so the SDK can finish, after which getAccessToken reads
 * the token from that same instance.
 */
package com.elravo.fzmobile.facebook;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;

import com.facebook.android.Facebook;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class LegacyFacebookProvider implements AuthProvider {

    private final Logger logger = Logger.getLogger("FacebookProvider3");
    /**
     * Created on first authorize and reused; until then it is null, so getAccessToken returns null
     * and onActivityResult does nothing.
     */
    private volatile Facebook facebook;

    @Override
    public void authorize(Activity context, List permissions, final AuthCallback callback) {
        if (facebook == null) {
            facebook = new Facebook("YOUR_FACEBOOK_APP_ID");
        }

        // Calls within 2000 ms of the last accepted one are dropped without invoking the callback;
        // e.g. a second tap 500 ms later returns here.
        if (System.currentTimeMillis() - lastAuthorizeTime < 2000) {
            return;
        }
        lastAuthorizeTime = System.currentTimeMillis();

        Facebook.DialogListener listener = new LegacyDialogListener(this, callback);
        String[] perms = new String[permissions.size()];
        for (int i = 0; i < permissions.size(); i++) {
            perms[i] = (String) permissions.get(i);
        }
        try {
            ActivityInfo info = context.getPackageManager().getActivityInfo(context.getComponentName(), 0);
            if (info.launchMode == ActivityInfo.LAUNCH_SINGLE_INSTANCE) {
                facebook.authorize(context, perms, -1, listener);
            } else {
                facebook.authorize(context, perms, listener);
            }
        } catch (PackageManager.NameNotFoundException e) {
            // Without the launch mode, fall back to the default overload.
            logger.log(Level.SEVERE, "Could not extract activity launch mode", e);
            facebook.authorize(context, perms, listener);
            return;
        }
    }

    private long lastAuthorizeTime = 0;

    @Override
    public String getAccessToken() {
        return facebook == null ? null : facebook.getAccessToken();
    }

    @Override
    public void onActivityResult(Activity context, int requestCode, int resultCode, Intent data) {
        if (facebook != null) {
            facebook.authorizeCallback(requestCode, resultCode, data);
        }
    }
}
