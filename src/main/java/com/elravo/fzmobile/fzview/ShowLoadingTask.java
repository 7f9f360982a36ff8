/*
 * Runnable that, when run, makes the controller's web view visible; it holds the controller only
 * to reach that view.
 */
package com.elravo.fzmobile.fzview;

import android.view.View;

class ShowLoadingTask implements Runnable {
    final LoadingFzViewController controller;

    ShowLoadingTask(LoadingFzViewController controller) {
        this.controller = controller;
    }

    @Override
    public void run() {
        controller.getWebView().setVisibility(View.VISIBLE);
    }
}
