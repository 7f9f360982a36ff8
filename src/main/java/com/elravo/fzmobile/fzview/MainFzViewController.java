/*
 * Controls the main web view that shows content for a location. showFunzai resets the load state,
 * stores the target URI and loads it. Page events then move cancelState: closing the loading
 * overlay makes it cancelled-not-hidden, and the next finished page from the host, the assets root
 * or a main_view_ready message finishes the cancel by closing and marking it hidden. Errors from
 * the host show a localized error page, and retry either reloads or restarts the service depending
 * on login. fbconnect commands are posted as tasks for the Facebook session.
 */
package com.elravo.fzmobile.fzview;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.RemoteException;
import android.view.View;
import android.webkit.JavascriptInterface;

import com.elravo.fzmobile.Constants;
import com.elravo.fzmobile.LocalizedStrings;
import com.elravo.fzmobile.facebook.AuthProvider;
import com.elravo.fzmobile.facebook.SessionFacebookProvider;
import com.elravo.fzmobile.fzview.observer.ViewObserver;
import com.elravo.fzmobile.service.FzService;
import com.elravo.fzmobile.service.FzServiceInterface;
import com.elravo.fzmobile.webview.JSWebView;
import com.elravo.fzmobile.webview.WebViewListener;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;

class MainFzViewController extends PageController implements WebViewListener, ViewObserver {
    final Logger log = Logger.getLogger(MainFzViewController.class.getSimpleName());

    /**
     * NOT_CANCELLED after showFunzai or resetCancel; markCancelledNotHidden sets
     * CANCELLED_FZ_NOT_HIDDEN and cancelLoad sets CANCELLED_FZ_HIDDEN.
     */
    private volatile CancelState cancelState;
    /**
     * Set on the first finished page from the main host, so the redirect check runs once per show.
     */
    volatile boolean redirected;
    AuthProvider facebookSession = new SessionFacebookProvider();
    /**
     * Set by a host page error, and it keeps the redirect branch from cancelling after a failed
     * load.
     */
    volatile boolean loadFailed = false;
    volatile URI mainUri;

    public static final String FB_CONNECT_NAME = "fbconnect";

    public MainFzViewController(FzView parent) {
        super(parent);
        parent.getController().addObserver(this);
    }

    private void handleFbConnect(JSONArray params) {
        getView().postToView(new HandleFbConnectTask(this, params));
    }

    private void onMainViewReady() {
        // In the normal case the task is posted; a cancel already pending is finished on the spot,
        // and the overlay is hidden either way.
        if (cancelState == CancelState.NOT_CANCELLED) {
            getView().postToView(new CancelLoadTask(this));
        }
        else {
            cancelLoad(); // already cancelled from loading and requires completion
        }
        getView().getControllerLoading().hideLoadingWebView();
    }

    private void cancelLoad() {
        cancelState = CancelState.CANCELLED_FZ_HIDDEN;
        closeFunzay();
    }

    void handleActivityResult(int requestCode, int resultCode, Intent data) {
        // The cast throws ClassCastException unless the context is an Activity.
        facebookSession.onActivityResult((Activity)getContext(), requestCode, resultCode, data);
    }

    @Override
    public void onPageFinished(JSWebView view, String url) {
        if ("about:blank".equals(url)) {
            // nothing to do for a blank page
        }
        else if (JSWebView.ASSETS_ROOT.equals(url)) {
            // Reaching the assets root while a cancel is pending finishes it.
            if (cancelState == CancelState.CANCELLED_FZ_NOT_HIDDEN) {
                cancelLoad();
            }

            getView().getControllerLoading().hideLoadingWebView();
        }
        else {
            getWebView().addJavascriptInterface(this, "FzClient");

            try {
                String path = (new URI(url)).getPath();
                if (path != null && path.startsWith(Constants.Location.PAGE_CLANS.toString())) {
                    float baseDensity = getContext().getResources().getDisplayMetrics().density;
                    // Scales the page to fit a 1024 by 768 layout: for a 512 by 600 web view at
                    // density 2, dpW is 2.0 and dpH is 1.28, so the scale is 2.0 times 2, or 4.0.
                    float dpW = 1024f / getWebviewWidth();
                    float dpH = 768f / getWebviewHeight();

                    float dp = Math.max(dpW, dpH);
                    dp *= baseDensity;

                    getView().getControllerMain().setDensity(dp);
                }
            } catch (URISyntaxException ex) {
                log.log(Level.WARNING, "Can't parse main view url", ex);
            }

            // when redirected and not hidden already
            if (!loadFailed && mainUri != null && url.contains(mainUri.getHost()) && (!redirected)) {
                // Set before the cancel so later pages from the host skip this branch.
                redirected = true;
                if (cancelState == CancelState.CANCELLED_FZ_NOT_HIDDEN) {
                    cancelLoad();
                }
            }
        }
    }

    @Override
    public void onPageError(JSWebView view, String url, int errorCode) {
        // Only errors from the main host while not cancelled are handled; this reads mainUri,
        // which showFunzai sets.
        if (url.contains(mainUri.getHost()) && (cancelState == CancelState.NOT_CANCELLED)) {
            if (errorCode == 401) {
                // A 401 also starts retry, and the error page below is still shown.
                retry();
            }

            loadFailed = true;
            // Code 2 gets the authentication message; any other code the page error.
            showErrorPage(LocalizedStrings.get(errorCode != 2 ? LocalizedStrings.FUNZAY_HTTP_ERROR : LocalizedStrings.FUNZAY_AUTH_ERROR));
        }
    }

    @Override
    public void onPageStarted(JSWebView view, String favicon, Bitmap bmp) {
    }

    void setFacebookSession(AuthProvider facebookSession) {
        this.facebookSession = facebookSession;
    }

    @Override
    protected void loadPage(String url) {
        getView().postToView(new LoadPageTask(this, url));
    }

    @Override
    public void onJsMessage(String func, String arg) {
        if (func.equals(getClass().getName())) {
            // The page reports readiness through the observer message main_view_ready.
            if (arg.equals("main_view_ready")) {
                onMainViewReady();
            }
        }
    }

    @Override
    protected void command(String name, JSONArray params) {
        if (name.equals(FB_CONNECT_NAME)) {
           // fbconnect goes to the Facebook task; any other command goes to the base class.
           handleFbConnect(params);
        }
        else {
            super.command(name, params);
        }
    }

    void setDensity(float density) {
        getWebView().setScaleJs(density);
    }

    void hideMain() {
        pauseWebView();
    }

    /**
     * Clears and hides the main view, and the loading view with it.
     */
    void hideFunzai() {
        clearMain();
        getView().getControllerLoading().hideLoadingWebView();
    }

    public void clearMain() {
        JSWebView webView = getWebView();
        // Loads a blank page, which onPageFinished ignores, then hides the view and pauses it
        // through hideMain.
        webView.loadUrl("about:blank");
        webView.setVisibility(View.INVISIBLE);
        webView.requestLayout();
        getView().getControllerMain().hideMain();
    }

    public void showFunzai(Constants.Location location, String url) {
        loadFailed = false;
        // Resets all three flags so a new show starts uncancelled and unredirected.
        cancelState = CancelState.NOT_CANCELLED;
        redirected = false;

        JSWebView mainView = getWebView();
        resetWebView();

        try {
            URI uri = getMainViewUri(location, url);
            mainUri = uri;
            mainView.loadUrlWithAjax(uri);
        } catch (Exception ex) {
            // If building or loading the URI fails, the overlay is hidden and the observable's
            // show is ended, pairing with its beginShow.
            log.log(Level.WARNING, "Error occured on showFunzai", ex);
            getView().getControllerLoading().hideLoadingWebView();
            getView().getObservable().endShow();
        }

    }

    public void resetCancel() {
        // Leaves redirected and mainUri as they are, unlike showFunzai.
        loadFailed = false;
        cancelState = CancelState.NOT_CANCELLED;
    }

    @Override
    public boolean onBackPressed() {
        boolean result = false;
        // While the main view is visible, back walks the page's history; otherwise it is not
        // consumed.
        if (getWebView().getVisibility() == View.VISIBLE) {
            getWebView().executeJs("HistoryBack()");
            result = true;
        }
        return result;
    }

    @Override
    protected JSWebView getWebView() {
        return getView().getWebViewMain();
    }

    void markCancelledNotHidden() {
        // Set before posting, so page events that arrive before the task runs already see the
        // pending cancel.
        cancelState = CancelState.CANCELLED_FZ_NOT_HIDDEN;
        getView().postToView(new MarkCancelledTask(this));
    }

    @Override
    @JavascriptInterface
    public void retry() {
        boolean justReload = false;
        FzServiceInterface service = getView().getFzService();
        if (service != null) {
            try {
                // A logged-in service only needs a reload; no service, a RemoteException or a
                // logged-out state means starting the service again.
                justReload = service.isLoggedIn();
            } catch (RemoteException ignored) {
            }
        }

        if (justReload) {
            log.log(Level.FINE, "retry only reload");
            getView().postToView(new RetryReloadTask(this));
            // Both paths dismiss the loading overlay after posting their task.
            getView().getControllerLoading().dismiss();
        }
        else {
            log.log(Level.FINE, "retry with restart service");
            Context c = getView().getContext();
            c.startService(new Intent(c, FzService.class));

            getView().postToView(new RetryRestartTask(this));
            getView().getControllerLoading().dismiss();
        }
    }
}
