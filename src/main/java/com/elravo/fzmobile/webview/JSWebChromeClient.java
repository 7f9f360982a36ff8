/*
 * Logs every page console message through java.util.logging at FINE level as source:line message,
 * and answers each app-cache quota request by granting twice the storage asked for. The web view
 * passed in is only checked for null and is not kept.
 */
package com.elravo.fzmobile.webview;

import android.webkit.WebChromeClient;
import android.webkit.WebStorage;

import java.text.MessageFormat;
import java.util.logging.Level;
import java.util.logging.Logger;

class JSWebChromeClient extends WebChromeClient {

    private final Logger logger = Logger.getLogger("JSWebChromeClient");

    public JSWebChromeClient(final JSWebView webView) {
        super();
        if (webView == null) {
            throw new NullPointerException("webView must not be null");
        }
    }

    @Override
    public void onConsoleMessage(final String message, final int lineNumber, final String sourceID) {
        super.onConsoleMessage(message, lineNumber, sourceID);
        final String pattern = "{0}:{1} {2}";
        final CharSequence msg = MessageFormat.format(pattern, sourceID, Integer.valueOf(lineNumber), message);
        logger.log(Level.FINE, msg.toString());
    }

    @Override
    public void onReachedMaxAppCacheSize(long requiredStorage, long quota, WebStorage.QuotaUpdater quotaUpdater) {

        quotaUpdater.updateQuota(requiredStorage * 2);
    }
}
