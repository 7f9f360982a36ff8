/*
 * Single callback that gets each page message together with its argument string.
 */
package com.elravo.fzmobile.fzview.observer;

/**
 * Told of each message a page sends: func names the controller it came through.
 */
public interface ViewObserver {
    void onJsMessage(String func, String arg);
}
