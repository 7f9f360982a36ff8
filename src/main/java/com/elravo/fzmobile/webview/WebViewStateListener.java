/*
 * Mirrors a view's three invalidate forms, the whole view, by edge coordinates or by rectangle,
 * plus visibility changes given as a View visibility constant.
 */
package com.elravo.fzmobile.webview;

import android.graphics.Rect;

/**
 * Told when a JSWebView is invalidated or changes visibility.
 */
public interface WebViewStateListener {
    void onJSWebViewInvalidate();

    void onJSWebViewInvalidate(int left, int top, int right, int bottom);

    void onJSWebViewInvalidate(Rect rect);

    void onJSWebViewVisibilityChanged(int visibility);
}
