/*
 * Makes the loading wrapper visible at once, whether new html was given or not.
 */
package com.elravo.fzmobile.fzview;

import android.view.View;

/**
 * Shows the loading view: with new loading page html, loads it (its web view shows once it has
 * loaded); with none, shows the loading view as it is.
 */
class ShowLoadingPageTask implements Runnable {
    final LoadingFzViewController controller;
    private final String html;

    ShowLoadingPageTask(LoadingFzViewController controller, String html) {
        this.controller = controller;
        this.html = html;
    }

    @Override
    public void run() {
        controller.getWrapperView().setVisibility(View.VISIBLE);
        if (html != null) {
            // Loaded with an empty base URL and no history URL.
            controller.getWebView().loadDataWithBaseURL("", html, "text/html", "UTF-8", null);
        } else {
            // With no html, ShowLoadingTask runs at once on this thread instead of being posted.
            new ShowLoadingTask(controller).run();
        }
    }
}
