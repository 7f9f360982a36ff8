/*
 * After the login, copies the HTTP session cookies into the main web view for the host, loads the
 * hidden page, then releases the events the event controller was holding.
 */
package com.elravo.fzmobile.fzview;

import com.elravo.fzmobile.http.HttpManager;

import java.net.URI;

import org.apache.http.client.CookieStore;
import org.apache.http.cookie.Cookie;

/**
 * After the login: the session cookies go to the web views, the hidden page loads and events may
 * start.
 */
class InitReadyTask implements Runnable {
    final FzViewServiceListener listener;

    InitReadyTask(FzViewServiceListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        FzView view = listener.view;
        URI host = view.getHost();
        CookieStore cookies = HttpManager.getInstance().getCookieStore();
        // With no host or no cookie store, no cookies are copied, but the hidden page and events
        // still start.
        if (host != null && cookies != null) {
            for (Cookie cookie : cookies.getCookies()) {
                // Only name and value are copied; every cookie is set on the host's address as a
                // whole.
                view.getWebViewMain().setCookie(host.toString(), cookie.getName(), cookie.getValue());
            }
        }
        // The hidden page starts loading before events are released.
        view.getControllerHidden().loadHiddenPage();
        view.getControllerEvent().endHold();
    }
}
