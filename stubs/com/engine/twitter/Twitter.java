package com.engine.twitter;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.engine.Log;

/**
 * Stand-in for the Twitter sign-in client (sign-in service, not rebuilt): it only logs the
 * callback data that reaches the activity.
 */
public class Twitter {

    public Twitter(Activity activity) {
    }

    public void onNewIntent(Intent intent) {
        Uri data = intent.getData();
        Log.Info("Twitter.onNewIntent data: " + data);
    }
}
