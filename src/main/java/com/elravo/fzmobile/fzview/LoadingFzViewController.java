package com.elravo.fzmobile.fzview;

import android.graphics.Bitmap;
import android.view.View;
import android.webkit.JavascriptInterface;

import com.elravo.fzmobile.Constants;
import com.elravo.fzmobile.HtmlTemplates;
import com.elravo.fzmobile.helpers.IoHelper;
import com.elravo.fzmobile.webview.JSWebView;
import com.elravo.fzmobile.webview.WebViewListener;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class LoadingFzViewController extends PageController implements WebViewListener {
    private static final String SETTINGS_KEY = "loadingSettings";
    private static final String TEMPLATE_KEY = "tpl";
    private static final String CLOSE_URL = "close://";
    private final Logger log = Logger.getLogger(LoadingFzViewController.class.getSimpleName());
    /**
     * hashCode of the last custom template shown; 0 means the default page is current.
     */
    int lastTemplateHash;

    public LoadingFzViewController(FzView parent) {
        super(parent);
        String data = HtmlTemplates.defaultHtml();
        lastTemplateHash = 0;
        // The listener is set before loading so this first page also reaches onPageFinished.
        getWebView().setListener(this);
        getWebView().loadDataWithBaseURL("", data, "text/html", "UTF-8", null);
        getWebView().addJavascriptInterface(this, "FzClient");
    }

    private void showLoadingPage(String html) {
        getView().postToView(new ShowLoadingPageTask(this, html));
    }

    public void dismiss() {
        showLoadingPage((String)null);
    }

    public void refresh(Constants.Location location) {
        String loadingSettings = IoHelper.getProperty(getView().getContext(), SETTINGS_KEY, null);
        String html = null;

        // The stored settings are skipped when absent, empty or the text null.
        if ((loadingSettings != null) && !loadingSettings.equals("") && !loadingSettings.equals("null")) {
            try {
                JSONObject params = new JSONObject(loadingSettings);

                // The settings map each location name to an object whose tpl entry names a stored
                // template and whose other entries name stored values: with
                // {"tpl":"t1","title":"k"}, {{title}} in template t1 becomes the property stored
                // under k, or nothing if there is none.
                if (params.has(location.toString())) {
                    JSONObject locSettings = params.getJSONObject(location.toString());

                    if (locSettings.has(TEMPLATE_KEY)) {
                        String key = locSettings.optString(TEMPLATE_KEY);
                        html = IoHelper.getProperty(getView().getContext(), key, null);

                        if ((html != null) && !html.equals("")) {
                            for(Iterator i = locSettings.keys(); i.hasNext(); ) {
                                String kKey = i.next().toString();
                                if (!kKey.equals(TEMPLATE_KEY)) {
                                    String data = IoHelper.getProperty(getView().getContext(), locSettings.optString(kKey), null);
                                    String kValue = "{{" + kKey + "}}";
                                    html = html.replace(kValue, (data != null) ? data : "");
                                }
                            }

                            // A template that is empty after replacement counts as none.
                            if (html.equals("")) html = null;
                        }
                    }
                }
            } catch (JSONException ex) {
                log.log(Level.SEVERE, "Exception occur on parsing loading map", ex);
            }
        }

        // With no template, the default page is reloaded only if a custom one was last shown;
        // otherwise html stays null.
        if (html == null) {
            if (lastTemplateHash != 0) {
                html = HtmlTemplates.defaultHtml();
                lastTemplateHash = 0;
            }
        } else {
            // The same template as last time yields null, so an unchanged page is not reloaded.
            int hash = html.hashCode();
            if (hash != lastTemplateHash)
                lastTemplateHash = hash;
            else
                html = null;
        }

        showLoadingPage(html);
    }

    @Override
    public void onPageFinished(JSWebView view, String url) {
        // Posts ShowLoadingTask to the web view 200 ms after each finished page.
        getWebView().postDelayed(new ShowLoadingTask(this), 200);
    }

    @Override
    public void onPageError(JSWebView view, String url, int errorCode) {
        // On error the loading web view is made visible at once, without the delayed task.
        getWebView().setVisibility(View.VISIBLE);
    }

    @Override
    public void onPageStarted(JSWebView view, String url, Bitmap bmp) {
        if (CLOSE_URL.equals(url)) {
            onLoadingClose();
        }
    }

    public boolean isShowing() {
        // Visibility is judged from the wrapper, not from the web view.
        return getWrapperView().getVisibility() == View.VISIBLE;
    }

    public void hideLoadingWebView() {
        getView().postToView(new HideLoadingTask(this));
    }

    @Override
    public boolean onBackPressed() {
        boolean result = false;
        // Back is consumed only while the overlay is showing.
        if (isShowing()) {
            onLoadingClose();
            result = true;
        }
        return result;
    }

    @Override
    protected JSWebView getWebView() {
        return getView().getWebViewLoading();
    }

    View getWrapperView() {
        return getView().getLoadingWrapper();
    }

    @JavascriptInterface
    public void onLoadingClose() {
        // Marking the main load cancelled-not-hidden first lets the main controller finish the
        // cancel when its page completes.
        getView().getControllerMain().markCancelledNotHidden();
        hideLoadingWebView();
        getView().getObservable().endShow();
        log.log(Level.FINE, "onLoadingClose");
    }
}
