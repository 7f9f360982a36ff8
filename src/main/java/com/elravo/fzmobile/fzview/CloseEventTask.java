/*
 * Hides the event web view, pauses it, then lets the controller flush its queue.
 */
package com.elravo.fzmobile.fzview;

import android.view.View;

class CloseEventTask implements Runnable {
    final EventViewController controller;

    CloseEventTask(EventViewController controller) {
        this.controller = controller;
    }

    @Override
    public void run() {
        controller.getWebView().setVisibility(View.INVISIBLE);
        controller.pauseWebView();
        // Flushed after the pause, so whatever the queue holds is handled with the event view
        // already closed.
        controller.flushQueue();
    }
}
