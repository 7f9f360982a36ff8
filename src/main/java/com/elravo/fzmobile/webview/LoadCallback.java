/*
 * Success and failure callbacks with no arguments, so no cause of a failure is passed.
 */
package com.elravo.fzmobile.webview;

/**
 * Outcome of one page load started with loadUrlWithAjax.
 */
public interface LoadCallback {
    void onLoadSuccess();

    void onLoadFailure();
}
