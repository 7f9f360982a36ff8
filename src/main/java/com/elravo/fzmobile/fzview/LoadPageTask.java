/*
 * Loads one address in the main web view from the thread this task is posted to.
 */
package com.elravo.fzmobile.fzview;

class LoadPageTask implements Runnable {
    final MainFzViewController controller;
    private final String url;

    LoadPageTask(MainFzViewController controller, String url) {
        this.controller = controller;
        this.url = url;
    }

    @Override
    public void run() {
        controller.getWebView().loadUrl(url);
    }
}
