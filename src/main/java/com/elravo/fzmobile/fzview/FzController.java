/*
 * Fans page messages out to the observers registered on it. Sends the push token through the
 * hidden page, and decides which web view controller handles the back key.
 */
package com.elravo.fzmobile.fzview;

import android.view.View;

import com.elravo.fzmobile.fzview.observer.ViewObserver;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Hands the pages' messages to the controllers that observe them, and routes the back key.
 */
public class FzController {
    private final FzView view;
    /**
     * Copy-on-write, so an observer added during onJsMessage does not disturb the loop in
     * progress.
     */
    private final List<ViewObserver> observers = new CopyOnWriteArrayList<ViewObserver>();

    public FzController(FzView view) {
        this.view = view;
    }

    public void addObserver(ViewObserver observer) {
        observers.add(observer);
    }

    public void onJsMessage(String func, String arg) {
        // Every observer gets every message, in the order they were added.
        for (ViewObserver observer : observers) {
            observer.onJsMessage(func, arg);
        }
    }

    /**
     * Sends the device's push token to the server through the hidden page.
     */
    public void updatePushToken(String token) {
        // Backslashes are escaped before quotes. Otherwise the backslash added for each quote
        // would itself be doubled: a'b must become a\'b, not a\\'b.
        view.getControllerHidden().runScript(";updatePushToken('" + token.replace("\\", "\\\\").replace("'", "\\'") + "');");
    }

    /**
     * A showing event, then the notification, loading and main views take the back key in turn.
     */
    boolean handleBackKey() {
        // The || short-circuits, so the first controller that returns true stops the chain. The
        // event controller is asked only while its view is visible.
        return (view.getWebViewEvent().getVisibility() == View.VISIBLE && view.getControllerEvent().onBackPressed())
                || view.getControllerNotification().onBackPressed()
                || view.getControllerLoading().onBackPressed()
                || view.getControllerMain().onBackPressed();
    }
}
