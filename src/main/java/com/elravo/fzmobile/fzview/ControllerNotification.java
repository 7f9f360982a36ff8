/*
 * Keeps a FIFO queue of notification addresses and a showing flag. addNotificationToQueue starts
 * the queue only when nothing is on screen. hideNotificationById, which the page calls through
 * FzClient, hides the view and polls the next address. Both the page's JavaScript thread and other
 * callers touch the queue, so it is a concurrent queue and the flag is volatile. All view work is
 * posted to the view's thread.
 */
package com.elravo.fzmobile.fzview;

import android.graphics.Bitmap;
import android.view.View;
import android.webkit.JavascriptInterface;

import com.elravo.fzmobile.webview.JSWebView;
import com.elravo.fzmobile.webview.WebViewListener;

import java.net.URI;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Shows notification pages in the notification view, one at a time: a page given as html at once,
 * pages given by address in the order they were queued.
 */
class ControllerNotification extends PageController implements WebViewListener {
    private final Logger log = Logger.getLogger(ControllerNotification.class.getSimpleName());
    /**
     * JavascriptInterface methods run off the UI thread, so the queue must take offers and polls
     * from several threads.
     */
    private final Queue<URI> queue = new ConcurrentLinkedQueue<URI>();
    /**
     * Read and written from the UI thread, the JavaScript thread and callers of
     * addNotificationToQueue.
     */
    private volatile boolean showing = false;

    ControllerNotification(FzView view) {
        super(view);
    }

    @Override
    protected JSWebView getWebView() {
        return getView().getWebViewNotification();
    }

    /**
     * A direct page bypasses the queue. showing is set before the post, so an address queued
     * meanwhile waits for this page to be hidden.
     */
    public void showNotification(final String html) {
        showing = true;
        getView().postToView(new Runnable() {
            @Override
            public void run() {
                getWebView().loadDataWithRoot(html);
                // FzClient is added after the html load is issued, so the page can call
                // hideNotificationById.
                getWebView().addJavascriptInterface(ControllerNotification.this, "FzClient");
                getWebView().setVisibility(View.VISIBLE);
            }
        });
    }

    public void addNotificationToQueue(URI uri) {
        queue.offer(uri);
        // An address queued while something shows waits for hideNotificationById to poll it.
        if (!showing) {
            showNext();
        }
    }

    private void showNext() {
        final URI next = queue.poll();
        // Becomes false once the queue is empty, so the next addNotificationToQueue shows its
        // address at once.
        showing = next != null;
        if (next != null) {
            getView().postToView(new Runnable() {
                @Override
                public void run() {
                    getWebView().loadUrl(next.toString());
                }
            });
        }
    }

    @JavascriptInterface
    public void hideNotificationById(int id) {
        log.log(Level.FINE, "hideNotificationById " + id);
        getView().postToView(new Runnable() {
            @Override
            public void run() {
                getWebView().setVisibility(View.INVISIBLE);
            }
        });
        // Runs on the calling thread rather than in the post, so the next address is polled at
        // once and its load is posted after the hide.
        showNext();
    }

    /**
     * Drops queued addresses and clears the flag; it does not hide a page already on screen.
     */
    public void destroy() {
        queue.clear();
        showing = false;
    }

    @Override
    public void onPageStarted(JSWebView view, String url, Bitmap favicon) {
    }

    @Override
    public void onPageFinished(JSWebView view, String url) {
        // Ignores about:blank and pages that finish after the queue has run out.
        if (showing && !"about:blank".equals(url)) {
            getWebView().addJavascriptInterface(this, "FzClient");
            getWebView().setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onPageError(JSWebView view, String url, int errorCode) {
        // A failed page is handled like one the player dismissed, so the queue moves on.
        hideNotificationById(0);
    }

    @Override
    public boolean onBackPressed() {
        // Takes the back key only while a notification is visible; it then dismisses it and shows
        // the next one.
        if (getWebView().getVisibility() != View.VISIBLE) {
            return false;
        }
        hideNotificationById(0);
        return true;
    }
}
