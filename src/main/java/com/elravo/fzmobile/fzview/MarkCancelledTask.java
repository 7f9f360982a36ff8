/*
 * Stops whatever the main web view is loading; the page already shown stays.
 */
package com.elravo.fzmobile.fzview;

class MarkCancelledTask implements Runnable {
    final MainFzViewController controller;

    MarkCancelledTask(MainFzViewController controller) {
        this.controller = controller;
    }

    @Override
    public void run() {
        controller.getWebView().stopLoading();
    }
}
