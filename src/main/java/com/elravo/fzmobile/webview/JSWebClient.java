/*
 * Relays page-load events of a JSWebView. Start, finish and error go to the view's listener.
 * Finish or error also takes out and runs the one-shot LoadCallback stored for that address, so
 * each callback fires at most once. Addresses that are not valid URIs skip the callback step but
 * still reach the listener. Every navigation is taken over: bridge URLs are dropped, the SDK host
 * and non-web schemes load in this view, and other http or https sites go to an outside activity.
 */
package com.elravo.fzmobile.webview;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.b.R;

import java.net.URI;
import java.net.URISyntaxException;
import java.text.MessageFormat;
import java.util.logging.Logger;

class JSWebClient extends WebViewClient {

    private final Logger logger = Logger.getLogger("JSWebClient");

    private final JSWebView webView;

    public JSWebClient(final JSWebView webView) {
        super();

        if (webView == null) {
            throw new NullPointerException("WebView must not be null");
        }

        this.webView = webView;
    }


    @Override
    public void onPageFinished(final WebView view, final String url) {
        super.onPageFinished(view, url);

        // The listener hears of the finish before the callback runs; callbacks are matched on host
        // and path only, so a query or fragment does not matter.
        webView.getListener().onPageFinished(webView, url);

        try {
            final URI uri = new URI(url);
            final LoadCallback callback = webView.getAndRemoveCallback(uri);

            if (callback != null) {
                callback.onLoadSuccess();
            }
        } catch (URISyntaxException e) {
            // do nothing
        }
    }

    @Override
    public void onPageStarted(final WebView view, final String url, final Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        webView.getListener().onPageStarted(webView, url, favicon);
    }

    @Override
    public void onReceivedError(final WebView view, final int errorCode, final String description, final String failingUrl) {
        super.onReceivedError(view, errorCode, description, failingUrl);

        final String format = "Failed to load {0}, due to errorCode: {1}, description: {2}.";
        final String warnMessage = MessageFormat.format(format, failingUrl, errorCode, description);
        logger.warning(warnMessage);

        try {
            final URI uri = new URI(failingUrl);
            // onAjaxError reaches here too, passing the HTTP status as errorCode, so a failed ajax
            // load also fails its callback.
            final LoadCallback callback = webView.getAndRemoveCallback(uri);

            if (callback != null) {
                callback.onLoadFailure();
            }
        } catch (URISyntaxException e) {
            // do nothing
        }

        webView.getListener().onPageError(webView, failingUrl, errorCode);
    }

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler sslErrorHandler, SslError sslError) {
        // Reject pages with invalid certificates
        super.onReceivedSslError(view, sslErrorHandler, sslError);
    }

    @Override
    public boolean shouldOverrideUrlLoading(final WebView view, final String url) {

        final String bridgeScript = "webviewjavascriptbridge";
        // Bridge URLs are neither loaded nor handed on; returning true below still consumes them.
        if (!url.startsWith(bridgeScript)) {
            // The SDK's own pages and links such as close:// load here, where the bridge objects are;
            // other web sites open in the browser.
            final String host = Uri.parse(view.getContext().getString(R.string.funzay_host)).getHost();
            final Uri link = Uri.parse(url);
            final boolean webSite = "http".equals(link.getScheme()) || "https".equals(link.getScheme());
            // If the host string has no host part, every http or https link opens outside; non-web
            // schemes always stay in this view.
            if (!webSite || (host != null && host.equals(link.getHost()))) {
                view.loadUrl(url);
            } else {
                try {
                    view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                } catch (ActivityNotFoundException e) {
                    logger.warning("No application opens " + url);
                }
            }
        }

        // Always true, so the WebView never navigates by itself; the loads above are explicit
        // loadUrl calls.
        return true;
    }
}
