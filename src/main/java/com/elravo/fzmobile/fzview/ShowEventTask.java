/*
 * Makes the event web view visible and resumes it.
 */
package com.elravo.fzmobile.fzview;

import android.view.View;

class ShowEventTask implements Runnable {
    final EventViewController controller;

    ShowEventTask(EventViewController controller) {
        this.controller = controller;
    }

    @Override
    public void run() {
        controller.getWebView().setVisibility(View.VISIBLE);
        controller.resumeWebView();
    }
}
