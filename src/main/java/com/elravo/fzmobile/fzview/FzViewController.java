/*
 * Keeps a required FzView and finds its JSWebView by an id each subclass supplies, so that pause
 * and resume can be passed to it on Honeycomb and later.
 */
package com.elravo.fzmobile.fzview;

import android.annotation.TargetApi;
import android.os.Build;
import android.view.View;

import com.elravo.fzmobile.webview.JSWebView;

public abstract class FzViewController
{
    private final FzView fzView;
    
    public FzViewController(FzView fzView)
    {
        if (fzView == null)
            throw new NullPointerException("fzView must not be null");
        this.fzView = fzView;
    }
    
    protected FzView getFzView() {
        return fzView;
    }
    
    /**
     * Looks the view up again on each call; a RotatedWrapper yields its delegate, a missing view
     * yields null, and any other type fails the cast.
     */
    JSWebView getWebView()
    {
        View view = getFzView().findViewById(getWebViewId());
        if (view instanceof RotatedWrapper)
            return ((RotatedWrapper) view).getDelegate();
        return (JSWebView)view;
    }

    protected abstract int getWebViewId();
    
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    protected void pauseWebView() {
        // Skips the call on earlier API levels.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            getWebView().onPause();
    }
    
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    protected void resumeWebView() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            getWebView().onResume();
    }
}
