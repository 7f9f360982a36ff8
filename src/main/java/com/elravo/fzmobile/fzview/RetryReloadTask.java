/*
 * Reopens the main view at the FzView's location, or at PAGE_EMPTY when there is none.
 */
package com.elravo.fzmobile.fzview;

import com.elravo.fzmobile.Constants;

class RetryReloadTask implements Runnable {
    final MainFzViewController controller;

    RetryReloadTask(MainFzViewController controller) {
        this.controller = controller;
    }

    @Override
    public void run() {
        FzView view = controller.getView();
        // The second argument is always null here.
        controller.showFunzai(view.location != null ? view.location : Constants.Location.PAGE_EMPTY, null);
    }
}
