/*
 * Listener whose page callbacks do nothing; onBackPressed returns false, which reports the back
 * key as not consumed, so whoever calls it keeps its own back handling.
 */
package com.elravo.fzmobile.webview;

import android.graphics.Bitmap;

/**
 * Listener of a web view that has none set: ignores page events and leaves back unhandled.
 */
public class DefaultWebViewListener implements WebViewListener {
    @Override
    public void onPageStarted(JSWebView view, String url, Bitmap favicon) {
    }

    @Override
    public void onPageFinished(JSWebView view, String url) {
    }

    @Override
    public void onPageError(JSWebView view, String url, int errorCode) {
    }

    @Override
    public boolean onBackPressed() {
        return false;
    }
}
