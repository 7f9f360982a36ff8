/*
 * Extends WebView with its own page and chrome clients, JavaScript, DOM storage and app cache, and
 * registers itself with page scripts as browserObject. On the ajax path, a template is loaded
 * under the site's origin. Page script then reports back through onAjaxSuccess or onAjaxError, and
 * only the answer for the last requested address is loaded, under that address. One-shot
 * LoadCallbacks are stored by host plus path and taken out by JSWebClient when a matching page
 * finishes or fails. Cookie helpers build a header with an optional expiry, and invalidate and
 * visibility changes are echoed to an optional state listener.
 */
package com.elravo.fzmobile.webview;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.database.sqlite.SQLiteException;
import android.graphics.Color;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.io.File;
import java.net.URI;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

@SuppressWarnings("deprecation")
public class JSWebView extends WebView {


    final Logger logger = Logger.getLogger("JSWebView");

    private volatile JSWebClient jsWebClient;
    private volatile JSWebChromeClient jsWebChromeClient;

    /**
     * Starts as the shared default and setListener rejects null, so getListener never returns
     * null.
     */
    private WebViewListener listener = defaultListener;
    private WebViewStateListener stateListener;

    /**
     * One instance for all views; setListener's assert uses it to tell whether a listener was
     * already set.
     */
    private static WebViewListener defaultListener = new DefaultWebViewListener();

    /**
     * Keyed by getUriHash; filled by loadUrlWithAjax on the caller's thread and emptied by
     * JSWebClient, which onAjaxError also reaches from the JavaScript bridge thread.
     */
    private Map<String, LoadCallback> callbacks = Collections.synchronizedMap(new HashMap<String, LoadCallback>());

    /**
     * The address that the ajax page was made for; only its answer is loaded under it.
     */
    private volatile String ajaxUrl;

    /**
     * Base URL of pages loaded with loadDataWithRoot: the android assets folder.
     */
    public static final String ASSETS_ROOT = "file:///android_asset/";

    /**
     * Last initial scale as a fraction, 1.0 until setInitialScale is called; setScaleJs divides by
     * it.
     */
    private volatile float currentScale = 1.0f;

    public JSWebView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public JSWebView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public JSWebView(final Context context) {
        super(context);
        init();
    }

    /**
     * Returns an empty string for null; otherwise Expires= followed by the date dateTime seconds
     * from now. Locale.US keeps day and month names in English, and the GMT zone makes the clock
     * match the literal GMT suffix.
     */
    private String getCookieExpiresString(final Integer dateTime) {
        String r = "";

        if (dateTime != null) {

            final String format = "EEE, dd-MMM-yyyy HH:mm:ss 'GMT'";
            final SimpleDateFormat dateFormat = new SimpleDateFormat(format, Locale.US);
            dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
            final String sdate = dateFormat.format(getDateOfSecondsFromNow(dateTime));
            r = MessageFormat.format("Expires={0}", sdate);
        }

        return r;
    }

    private Date getDateOfSecondsFromNow(final int dateTime) {

        final Calendar timeNow = Calendar.getInstance();
        timeNow.add(Calendar.SECOND, dateTime);

        return timeNow.getTime();
    }

    private String getUriHash(final URI uri) {

        if (uri == null) {
            throw new NullPointerException("uri must not be null");
        }

        return uri.getHost() + uri.getPath();
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void init() {
        if (!isInEditMode()) {
            jsWebClient = new JSWebClient(this);
            jsWebChromeClient = new JSWebChromeClient(this);

            setWebViewClient(jsWebClient);
            setWebChromeClient(jsWebChromeClient);

            setScrollBarStyle(SCROLLBARS_INSIDE_OVERLAY);
            setHorizontalScrollBarEnabled(false);
            setVerticalScrollBarEnabled(false);
            setBackgroundColor(Color.TRANSPARENT);

            File cacheDirectory = getContext().getCacheDir();

            // App cache and file access are only configured when some cache folder exists,
            // internal first and external as a fallback.
            if (cacheDirectory == null) {
                cacheDirectory = getContext().getExternalCacheDir();
            }

            if (cacheDirectory != null) {
                getSettings().setAppCacheMaxSize(Long.MAX_VALUE);
                getSettings().setAppCachePath(cacheDirectory.getAbsolutePath());

                final File filesDir = getContext().getFilesDir();
                if (filesDir != null) {
                    final String databaseDir = new File(filesDir.getPath(), "databases").getAbsolutePath();
                    getSettings().setDatabasePath(databaseDir);
                }

                getSettings().setAllowFileAccess(true);
                getSettings().setAppCacheEnabled(true);
            }

            getSettings().setDomStorageEnabled(true);
            getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);

            getSettings().setSupportZoom(false);
            getSettings().setBuiltInZoomControls(false);
            getSettings().setJavaScriptEnabled(true);
            getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
            getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

            // On API 17 and later page scripts can reach only the methods marked
            // @JavascriptInterface, onAjaxError and onAjaxSuccess.
            addJavascriptInterface(this, "browserObject");

            setFocusOnTouchListener();
        }
    }

    private void setFocusOnTouchListener() {
        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(final View view, final MotionEvent motionEvent) {
                // Takes focus on touch down or up so key events such as back reach onKeyDown;
                // returning false leaves the touch for the WebView to handle as usual.
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_DOWN:
                        if (!view.hasFocus()) {
                            view.requestFocus();
                        }
                        break;
                }
                return false;
            }
        });
    }

    @Override
    public void addJavascriptInterface(final Object object, final String name) {
        super.addJavascriptInterface(object, name);
    }

    /**
     * The context must be an Activity or the cast fails. js is a MessageFormat argument, not part
     * of the pattern, so quotes and braces in it pass through unchanged.
     */
    public void executeJs(final String js) {
        // A wrapped web view is not attached, so its own post would never run.
        ((Activity)getContext()).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final String pattern = "javascript:{0}";
                final String jsCmd = MessageFormat.format(pattern, js);
                loadUrl(jsCmd);
            }
        });
    }

    /**
     * Returns null when nothing is stored for the URI's host and path; removing the entry makes
     * each callback one-shot.
     */
    LoadCallback getAndRemoveCallback(final URI uri) {

        if (uri == null) {
            throw new NullPointerException("uri must not be null");
        }

        LoadCallback callback = null;
        final String uriHash = getUriHash(uri);

        if (callbacks.containsKey(uriHash)) {
            callback = callbacks.get(uriHash);
            callbacks.remove(uriHash);
        }

        return callback;
    }

    WebViewListener getListener() {
        return listener;
    }

    /**
     * Each invalidate overload calls the superclass first and then the state listener, if any,
     * with the same region.
     */
    @Override
    public void invalidate() {
        super.invalidate();
        if (stateListener != null) {
            stateListener.onJSWebViewInvalidate();
        }
    }

    @Override
    public void invalidate(int l, int t, int r, int b) {
        super.invalidate(l, t, r, b);
        if (stateListener != null) {
            stateListener.onJSWebViewInvalidate(l, t, r, b);
        }
    }

    @Override
    public void invalidate(Rect dirty) {
        super.invalidate(dirty);
        if (stateListener != null) {
            stateListener.onJSWebViewInvalidate(dirty);
        }
    }

    /**
     * Loads an html string into the webview with the android assets folder as base URL.
     */
    public void loadDataWithRoot(final String html) {

        loadDataWithBaseURL(ASSETS_ROOT, html, "text/html", "UTF-8", null);
    }

    public void loadUrlWithAjax(final URI uri) {
        // Needs a hierarchical URI: an opaque one has a null path, which replace rejects.
        final String path = uri.getPath();
        final String port = (uri.getPort() == -1) ? "" : ":" + uri.getPort();

        final String baseUrl = uri.getScheme() + "://" + uri.getHost() + port;

        String ajaxHtml = com.elravo.fzmobile.AjaxHtml.getTemplate();
        ajaxHtml = ajaxHtml
                .replace("PATH", path)
                .replace("URL", uri.toString())
                .replace("HOST", baseUrl);

        final String finalBaseUrl = baseUrl;
        final String html = ajaxHtml;
        // Set before the template loads so onAjaxSuccess can compare against it; a newer call
        // replaces it and answers for the older address are dropped.
        ajaxUrl = uri.toString();

        ((Activity)getContext()).runOnUiThread(new Runnable() {

            @Override
            public void run() {
                loadDataWithBaseURL(finalBaseUrl, html, "text/html", null, null);
            }
        });
    }

    public void loadUrlWithAjax(final URI uri, final LoadCallback callback) {
        // Stored before loading starts so a fast finish or error can find it. The assert only runs
        // with assertions on; otherwise a second callback for the same host and path replaces the
        // first.
        final String uriHash = getUriHash(uri);
        assert !callbacks.containsKey(uriHash);
        callbacks.put(uriHash, callback);
        loadUrlWithAjax(uri);
    }

    @SuppressWarnings("unused")
    @JavascriptInterface
    public void onAjaxError(final String msg, final String url, final int status) {
        // The HTTP status becomes the error code and the description is empty, so the stored
        // callback fails and onPageError runs just as for a failed page load; msg is not used.
        jsWebClient.onReceivedError(this, status, "", url);
    }

    @SuppressWarnings("unused")
    @JavascriptInterface
    public void onAjaxSuccess(final String msg, final String url, final String html) {
        // Answers for any address other than the last one passed to loadUrlWithAjax, or when none
        // was, are logged and dropped.
        if (ajaxUrl == null || !ajaxUrl.equals(url)) {
            logger.log(Level.WARNING, url + " was not asked for with ajax");
            return;
        }

        ((Activity)getContext()).runOnUiThread(new Runnable() {

            @Override
            public void run() {
                logger.log(Level.FINE, url + " loaded with ajax");
                // The requested URL is the base, so relative links in the answer resolve against
                // the page's own address.
                loadDataWithBaseURL(url, html, "text/html", null, null);
            }
        });
    }

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {

        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_BACK:
                    // The listener may consume back; otherwise the superclass handles the key.
                    return (listener != null && listener.onBackPressed()) || super.onKeyDown(keyCode, event);
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    public void setCookie(final String url, final String headerValue) {
        if (url == null) {
            throw new NullPointerException("url must not be null");
        }

        if (headerValue == null) {
            throw new NullPointerException("cookieHeader must not be null");
        }

        final Context context = getContext();
        // createInstance must come before CookieSyncManager.getInstance, which throws if no
        // instance exists.
        CookieSyncManager.createInstance(context);

        final CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);

        try {
            // A failure here is only logged; the sync below still runs.
            cookieManager.setCookie(url, headerValue);
        } catch (SQLiteException e) {
            logger.log(Level.WARNING, "Known bug on HTC devices and some others. Set cookie does not work.");
        }

        CookieSyncManager.getInstance().sync();
    }

    public void setCookie(final String url, final String name, final String value) {
        setCookie(url, name, value, null);
    }

    public void setCookie(final String url, final String name, final String value, final Integer dateTime) {
        if (url == null) {
            throw new NullPointerException("url must not be null");
        }

        if (name == null) {
            throw new NullPointerException("name must not be null");
        }

        if (value == null) {
            throw new NullPointerException("value must not be null");
        }


        // Header is name=value; then the expiry, so sid, abc and no dateTime give sid=abc; with a
        // trailing space. name and value go in as given, without escaping.
        final StringBuilder headerValue = new StringBuilder();
        headerValue.append("{0}={1}; {2}");

        final CharSequence expires;
        if (dateTime != null) {
            expires = getCookieExpiresString(dateTime);
        } else {
            expires = "";
        }

        final String headerValueStr = MessageFormat.format(headerValue.toString(), name, value, expires);
        setCookie(url, headerValueStr);
    }

    @Override
    public void setInitialScale(int scaleInPercent) {
        super.setInitialScale(scaleInPercent);
        // Percent to fraction: 150 becomes 1.5.
        currentScale = scaleInPercent / 100f;
    }

    public void setListener(final WebViewListener listener) {
        // With assertions on, only the first call may replace the default listener.
        assert this.listener == defaultListener;

        if (listener == null) {
            throw new NullPointerException("listener must not be null");
        }

        this.listener = listener;
    }

    public void setScaleJs(float scale) {
        DisplayMetrics displaymetrics = getContext().getResources().getDisplayMetrics();
        // Divides out the initial scale relative to screen density: with density 2, currentScale
        // 1.0 and scale 1, the zoom is 1 / 0.5 = 2.0. String.valueOf keeps MessageFormat from
        // applying locale grouping or a decimal comma.
        scale = scale / (currentScale / displaymetrics.density);
        final String pattern = "javascript:document.body.style.zoom = {0};";
        final CharSequence jsCmd = MessageFormat.format(pattern, String.valueOf(scale));
        // Unlike executeJs, this calls loadUrl directly, so it must be called on the UI thread.
        loadUrl(jsCmd.toString());
    }

    public void setStateListener(final WebViewStateListener stateListener) {
        this.stateListener = stateListener;
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        if (stateListener != null) {
            stateListener.onJSWebViewVisibilityChanged(visibility);
        }
    }
}
