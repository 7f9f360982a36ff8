/*
 * Callbacks for page start, finish and error, each with the view and URL, plus a back-key hook
 * whose boolean says whether it was handled.
 */
package com.elravo.fzmobile.webview;

import android.graphics.Bitmap;

/**
 * Page events of a JSWebView, and its back key.
 */
public interface WebViewListener {
    void onPageStarted(JSWebView view, String url, Bitmap favicon);

    void onPageFinished(JSWebView view, String url);

    void onPageError(JSWebView view, String url, int errorCode);

    boolean onBackPressed();
}
