/*
 * Runs scripts and event pages in the event web view, but only when nothing blocks them: a hold
 * counter, a running script, a pending show, the loading view or a visible main view. Each request
 * stores one callback name, and notifyCallback sends it a state code through the hidden controller
 * once, then forgets it. Scripts that arrive while blocked wait in a queue, and endHold or
 * flushQueue sends the next one. The page calls showEvent and closeEvent through the FzClient
 * interface added after each page load.
 */
package com.elravo.fzmobile.fzview;

import android.graphics.Bitmap;
import android.view.View;
import android.webkit.JavascriptInterface;

import com.elravo.fzmobile.webview.JSWebView;
import com.elravo.fzmobile.webview.WebViewListener;

import java.text.MessageFormat;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.logging.Level;
import java.util.logging.Logger;

class EventViewController extends PageController implements WebViewListener {
    final Logger log = Logger.getLogger(EventViewController.class.getSimpleName());

    /**
     * Sent to the callback when the work was accepted and posted to the view.
     */
    public static final int STATE_DEFERRED = 200;

    /**
     * Codes sent to the callback when a request is refused; canDispatch picks one.
     */
    public static final int STATE_NOT_READY = 120;
    public static final int STATE_LOGIN_NEEDED = 121;
    public static final int STATE_BUSY = 122;
    public static final int STATE_HIDDEN = 123;

    private ConcurrentLinkedQueue pendingScripts = new ConcurrentLinkedQueue();
    private volatile boolean scriptRunning;
    private volatile boolean showPending;
    /**
     * Starts at 1, so nothing runs until a matching endHold brings it to 0.
     */
    private volatile int holdDepth;
    /**
     * Name of a page function that gets the next state code; it is cleared after one notify, so a
     * later request overwrites one that was never sent.
     */
    private String pendingCallback;

    public EventViewController(FzView view) {
        super(view);

        this.scriptRunning = false;
        this.showPending = false;
        this.holdDepth = 1;
        this.pendingCallback = null;
    }

    /**
     * Checks the blockers in order and reports the first one to the callback: with holdDepth 0 and
     * no script running but the loading view showing, the callback gets STATE_NOT_READY (120).
     * Returns true only when NativeHelper.isReady() is false, and then the callback is left
     * unsent.
     */
    private boolean canDispatch() {
        if (holdDepth > 0) {
            notifyCallback(STATE_BUSY);
        } else if (scriptRunning || showPending) {
            notifyCallback(STATE_BUSY);
        } else if (getView().getControllerLoading().isShowing() || getView().getWebViewMain().getVisibility() == View.VISIBLE) {
            notifyCallback(STATE_NOT_READY);
        } else {
            if (!NativeHelper.isReady())
                return true;
            else
                notifyCallback(STATE_LOGIN_NEEDED);
        }
        return false;
    }

    final void flushQueue() {
        if (!pendingScripts.isEmpty()) {
            // Sends only the head of the queue; if it is still blocked, dispatchScript offers it
            // back at the tail.
            dispatchScript((String) pendingScripts.poll());
        }
    }

    void notifyCallback(int code) {
        if (pendingCallback != null) {
            // For callback cb and code 122 this builds ;cb(122); and runs it in the hidden page.
            String script = MessageFormat.format(";{0}({1});", pendingCallback, code);
            getView().getControllerHidden().loadPage(script);

            pendingCallback = null;
        }
    }

    @Override
    public void onPageFinished(JSWebView view, String url) {
        getWebView().addJavascriptInterface(this, "FzClient");
    }

    @Override
    public void onPageError(JSWebView view, String url, int errorCode) {
        closeEvent();
    }

    @Override
    public void onPageStarted(JSWebView view, String favicon, Bitmap bmp) {
    }

    void runScriptWithCallback(String script, String callback) {
        pendingCallback = callback;
        if (canDispatch()) {
            dispatchScript(script);
            // The callback hears STATE_DEFERRED even when dispatchScript only queued the script.
            notifyCallback(STATE_DEFERRED);
        }
    }

    void runResourceScript(String scriptName, String scriptType, String callback) {
        pendingCallback = "".equals(callback) ? null : callback;
        if (canDispatch()) {
            // Success sends no code here, so the callback stays set for a later notifyCallback.
            NativeHelper.runScriptResource(scriptName, scriptType);
        }
    }

    public void beginHold() {
        holdDepth++;
        // Checked only when assertions are enabled.
        assert(holdDepth < 4);
    }

    void dispatchScript(String script) {
        // Repeats the blocking checks because queued scripts are replayed later, when the state
        // may have changed; scriptRunning is set before posting so a second call queues instead of
        // running alongside.
        if (!scriptRunning && (holdDepth == 0) && !getView().getControllerLoading().isShowing() && getView().getWebViewMain().getVisibility() != View.VISIBLE) {
            scriptRunning = true;
            getView().postToView(new DispatchScriptTask(this, script));
        } else {
            pendingScripts.offer(script);
        }
    }


    public void endHold() {
        holdDepth--;
        assert(holdDepth >= 0);
        // Clamps the counter, since a negative value would fail the holdDepth == 0 test in
        // dispatchScript and leave every script queued.
        if (holdDepth < 0) holdDepth = 0;

        if (holdDepth == 0) {
            // A show deferred during the hold goes first; the queued scripts wait for a later
            // endHold or flushQueue.
            if (showPending) {
                showEvent();
            } else {
                flushQueue();
            }
        }
    }

    @JavascriptInterface
    public void closeEvent() {
        // Clears the running flag so the next dispatch is allowed.
        scriptRunning = false;
        getView().postToView(new CloseEventTask(this));
    }

    @Override
    public boolean onBackPressed() {
        // Back runs the page's closeEvent function and is always consumed.
        loadPage(";closeEvent();");
        return true;
    }

    @Override
    protected JSWebView getWebView() {
        return getView().getWebViewEvent();
    }

    /**
     * Loads the event page at url when an event can start now, and tells the callback; else the
     * callback gets the state that keeps it waiting.
     */
    void showEvent(final String url, String callback) {
        pendingCallback = callback;
        if (canDispatch()) {
            getView().postToView(new Runnable() {
                @Override
                public void run() {
                    getWebView().loadUrl(url);
                }
            });
            notifyCallback(STATE_DEFERRED);
        }
    }

    @JavascriptInterface
    public void showEvent() {
        if (holdDepth > 0) {
            // Remembered until endHold drops the counter to 0, which calls this method again.
            showPending = true;
        } else {
            showPending = false;

            log.log(Level.FINE, "showEvent");

            getView().postToView(new ShowEventTask(this));
        }
    }
}
