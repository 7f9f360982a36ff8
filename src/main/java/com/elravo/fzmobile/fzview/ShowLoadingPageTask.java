package com.elravo.fzmobile.fzview;

/**
 * Loads new loading page html (shown once it has loaded), or with none shows the loading view as
 * it is.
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
        if (html != null) {
            controller.getWebView().loadDataWithBaseURL("", html, "text/html", "UTF-8", null);
        } else {
            new ShowLoadingTask(controller).run();
        }
    }
}
