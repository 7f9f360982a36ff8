/*
 * Adapts the older dialog-based Facebook SDK to AuthProvider: authorize lazily creates one
 * Facebook client, drops calls made within two seconds of the previous one, and starts login with
 * the requested permissions. Listener outcomes are reduced to success or error on the caller's
 * callback, with cancellation counted as an error. The hosting activity must forward its results
 * to onActivityResult so the client can finish the flow, and getAccessToken then reads the token
 * from that same client.
 */
package com.elravo.fzmobile.facebook;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.Facebook.DialogListener;
import com.facebook.android.FacebookError;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class FacebookProvider2 implements AuthProvider{
	private final Logger logger = Logger.getLogger("FacebookProvider3");
	/**
	 * Null until the first authorize; getAccessToken returns null and onActivityResult does
	 * nothing before then.
	 */
	private volatile Facebook facebook;
	private long lastConnectTime = 0;
	@Override
	public void authorize(final Activity context, List<String> permissions,
			final AuthCallback callback) {
		if (facebook == null)
			facebook = new Facebook("YOUR_FACEBOOK_APP_ID");
		// Debounce: a call at 5000 ms after one at 4000 ms gives 1000 < 2000 and returns without
		// ever invoking the callback.
		if (System.currentTimeMillis() - lastConnectTime < 2000) return;
		lastConnectTime = System.currentTimeMillis();
		final DialogListener listener = new DialogListener() {
            @Override
            public void onComplete(Bundle values) {
            	callback.onSuccess();
            }

            @Override
            public void onFacebookError(FacebookError e) {
            	callback.onError();
            }

            @Override
            public void onError(DialogError e) {
            	callback.onError();
            }

            @Override
            public void onCancel() {
            	callback.onError();
            }
	    };
	    // The SDK's authorize takes a String array, so the list is copied in order.
	    String[] Permissions = new String[permissions.size()];
	    for (int i = 0; i < permissions.size(); i++) Permissions[i] = permissions.get(i);
	    
		try {
		
			int activityMode = context.getPackageManager().getActivityInfo(context.getComponentName(), 0).launchMode;

			// A single-instance activity cannot receive a result, so skip the request code
			if (activityMode==ActivityInfo.LAUNCH_SINGLE_INSTANCE)
				facebook.authorize(context, Permissions, -1, listener);
			else
				facebook.authorize(context, Permissions, listener);
		} catch (PackageManager.NameNotFoundException e) {
			// When the launch mode cannot be read, the default overload with its own request code
			// is used.
			logger.log(Level.SEVERE, "Could not extract activity launch mode", e);
			facebook.authorize(context, Permissions, listener);
		}
	}

	@Override
	public String getAccessToken() {
		return facebook == null ? null : facebook.getAccessToken();
	}

	@Override
	public void onActivityResult(Activity activity, int requestCode,
			int resultCode, Intent data) {
		if (facebook != null) {
			facebook.authorizeCallback(requestCode, resultCode, data);
		}
		
	}

}
