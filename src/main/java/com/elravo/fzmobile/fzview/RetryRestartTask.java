/*
 * Clears the main view, then records the location to open once the restarted service has logged
 * in.
 */
package com.elravo.fzmobile.fzview;

import com.elravo.fzmobile.Constants;

class RetryRestartTask implements Runnable {
    final MainFzViewController controller;

    RetryRestartTask(MainFzViewController controller) {
        this.controller = controller;
    }

    @Override
    public void run() {
        // the location waits for the restarted service to log in
        FzView view = controller.getView();
        // Cleared before the location is set.
        controller.clearMain();
        // Falls back to PAGE_EMPTY when the view has no location.
        view.currentLocation = view.location != null ? view.location : Constants.Location.PAGE_EMPTY;
    }
}
