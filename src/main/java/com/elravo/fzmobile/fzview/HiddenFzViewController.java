/*
 * Drives the hidden web view that loads the host's /scripts page and runs SDK scripts in it. Until
 * the page reports fzclient_ready, runScript queues scripts; at that point onSDKStart runs, the
 * queue is replayed, and later scripts go straight to the page. Pause and resume are sent only
 * after ready. A page error starts a reload task, and token-update messages record the push
 * registration result.
 */
package com.elravo.fzmobile.fzview;

import android.graphics.Bitmap;

import com.elravo.fzmobile.fzview.observer.ViewObserver;
import com.elravo.fzmobile.gcm.PushRegistrar;
import com.elravo.fzmobile.webview.JSWebView;
import com.elravo.fzmobile.webview.WebViewListener;

import java.net.URI;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

class HiddenFzViewController extends PageController implements WebViewListener, ViewObserver {
    public final static String SDK_START_SCRIPT = "onSDKStart();";
    public final static String SDK_RESUME_SCRIPT = "onSDKResume();";
    public final static String SDK_PAUSE_SCRIPT = "onSDKPause();";
    public static final String JS_VIEW_READY_SCRIPT = "onJSWebViewReady();";
    static final long DEFAULT_RETRY_DELAY_MS = 5000;
    static final float RETRY_BACKOFF_FACTOR = 1.5f;
    static final long MAX_RETRY_DELAY_MS = 60000;
    private final Logger log = Logger.getLogger(HiddenFzViewController.class.getSimpleName());
    /**
     * Written under the pendingScripts lock but volatile, so pauseSdk and resumeSdk, which read it
     * without the lock, see the change.
     */
    private volatile boolean ready;
    volatile long retryDelayMs = DEFAULT_RETRY_DELAY_MS;
    private List pendingScripts = Collections.synchronizedList(new LinkedList());

    public HiddenFzViewController(FzView parent) {
        super(parent);
        // Subscribes to the parent controller's observer events, which deliver onJsMessage.
        parent.getController().addObserver(this);
    }

    @Override
    public void onPageFinished(JSWebView view, String url) {
        getWebView().addJavascriptInterface(this, "FzClient");
    }

    @Override
    public void onPageError(JSWebView view, String url, int errorCode) {
        new ReloadHiddenTask(this).start();
    }

    @Override
    public void onPageStarted(JSWebView view, String favicon, Bitmap bmp) {
    }

    @Override
    public void onJsMessage(String func, String arg) {
        // Only messages addressed by this class's full name are handled; all others are ignored.
        if (func.equals(getClass().getName())) {
            if (arg.equals("fzclient_ready")) {
                // onSDKStart runs first, then queued scripts in the order they were added. ready
                // is set under the list's lock, so a runScript call is queued before the loop or
                // goes straight to the page after it.
                loadPage(SDK_START_SCRIPT);
                synchronized (pendingScripts) {
                    ready = true;
                    for(String script : (List<String>) pendingScripts) {
                        loadPage(script);
                    }
                    pendingScripts.clear();
                }
            }
            else {
                if (arg.equals("rpc_token_update_error")) {
                    // Stores on the device whether the push token reached the server, for the
                    // error and success replies alike.
                    PushRegistrar.setRegisteredOnServer(getContext(), false);
                }
                else if (arg.equals("rpc_token_update_sucess")) {
                    PushRegistrar.setRegisteredOnServer(getContext(), true);
                }
            }
        }
    }

    public void resumeSdk() {
        if (ready) {
            getView().getWebViewHidden().executeJs(SDK_RESUME_SCRIPT);
        }
    }

    public void runScript(String script) {
        synchronized (pendingScripts) {
            // Checking ready and adding under one lock means no script can be added after the
            // replay loop has cleared the list.
            if (!ready) {
                pendingScripts.add(script);
            }
            else {
                getWebView().executeJs(script);
            }
        }
    }

    public void pauseSdk() {
        if (ready) {
            getView().getWebViewHidden().executeJs(SDK_PAUSE_SCRIPT);
        }
    }

    @Override
    public boolean onBackPressed() {
        return false;
    }

    @Override
    protected JSWebView getWebView() {
        return getView().getWebViewHidden();
    }
    
    public void loadHiddenPage() {
        // hidden content
        URI hiddenUri = buildScriptsUri();
        getView().getWebViewHidden().loadUrl(hiddenUri.toString());
    }

    private URI buildScriptsUri() {
        URI result = null;
        try {
            // An absolute path replaces any path on the host URI, so a host with path /app gives
            // the same host with path /scripts; if resolving throws, the result stays null.
            result = getView().getHost().resolve("/scripts");
        } catch (Exception ex) {
            log.log(Level.SEVERE, "Unexpected exception at FzView.loadHiddenWebviewUrl", ex);
        }
        return result;
    }
}
