/*
 * Checks JSWebView under Robolectric, with a fresh view and activity for each test. AJAX loads are
 * checked through the HTML that reaches loadDataWithBaseURL, read only after the main looper is
 * idled. The page script's answers are given by calling onAjaxSuccess and onAjaxError directly.
 * Links go through the view's WebViewClient, and browser intents are read back from the activity.
 */
package com.elravo.fzmobile.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.CookieManager;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class JSWebViewTest {

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final JSWebView webView = new JSWebView(activity);

    @Test
    public void ajaxLoadFillsTheTemplate() {
        webView.loadUrlWithAjax(URI.create("http://localhost:8080/game/page?x=1"));
        ShadowLooper.idleMainLooper();
        ShadowWebView.LoadDataWithBaseURL load = shadowOf(webView).getLastLoadDataWithBaseURL();
        assertEquals("http://localhost:8080", load.baseUrl);
        assertTrue(load.data.contains("request.open('GET', 'http://localhost:8080/game/page?x=1', true)"));
        assertTrue(load.data.contains("onAjaxSuccess('/game/page'"));
        assertTrue(load.data.contains("<base href=\"http://localhost:8080/\"/>"));
    }

    @Test
    public void ajaxAnswerLoadsOnlyUnderTheAddressAskedFor() {
        webView.loadUrlWithAjax(URI.create("http://localhost:8080/game/page"));
        // An answer from another host is not loaded, so the base URL stays the template's.
        webView.onAjaxSuccess("/game/page", "http://other.example/", "<p>other</p>");
        ShadowLooper.idleMainLooper();
        assertEquals("http://localhost:8080", shadowOf(webView).getLastLoadDataWithBaseURL().baseUrl);
        // From the host that was asked for, the answer loads with its full address as base.
        webView.onAjaxSuccess("/game/page", "http://localhost:8080/game/page", "<p>game</p>");
        ShadowLooper.idleMainLooper();
        assertEquals("http://localhost:8080/game/page", shadowOf(webView).getLastLoadDataWithBaseURL().baseUrl);
    }

    @Test
    public void linksToOtherSitesOpenInTheBrowser() {
        // A localhost address on a port other than the AJAX tests' port still loads inside the
        // view.
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "http://localhost:8765/clans");
        assertEquals("http://localhost:8765/clans", shadowOf(webView).getLastLoadedUrl());
        // Another host leaves the last loaded URL unchanged and goes to an ACTION_VIEW intent
        // instead.
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "http://other.example/");
        assertEquals("http://localhost:8765/clans", shadowOf(webView).getLastLoadedUrl());
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://other.example/", browser.getDataString());
    }

    @Test
    public void ajaxErrorReachesListenerAndCallback() {
        final List<String> events = new ArrayList<String>();
        webView.setListener(new DefaultWebViewListener() {
            @Override
            public void onPageError(JSWebView view, String url, int errorCode) {
                events.add("error " + url + " " + errorCode);
            }
        });
        webView.loadUrlWithAjax(URI.create("http://localhost/page"), new LoadCallback() {
            public void onLoadSuccess() { events.add("success"); }
            public void onLoadFailure() { events.add("failure"); }
        });
        webView.onAjaxError("Unauthorized", "http://localhost/page", 401);
        // The load callback's failure comes before the listener's error, and the listener gets the
        // url and 401 but not the message.
        assertEquals(List.of("failure", "error http://localhost/page 401"), events);
    }

    @Test
    public void setCookieWritesTheHeader() {
        webView.setCookie("http://localhost/", "session", "abc");
        // The cookie is read back through CookieManager, for the same URL, as name=value.
        assertEquals("session=abc", CookieManager.getInstance().getCookie("http://localhost/"));
    }
}
