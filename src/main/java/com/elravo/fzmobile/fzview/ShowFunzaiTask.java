/*
 * Starts showing a location. It begins a show and refreshes the overlay only when neither the
 * loading nor the main view is up. If the service is connected and logged in, it loads the main
 * view unless the same location is already visible, and it clears the saved target; otherwise it
 * saves the location and URL in the view and resets the cancel state.
 */
package com.elravo.fzmobile.fzview;

import android.view.View;

import com.elravo.fzmobile.Constants;

import java.util.logging.Level;

class ShowFunzaiTask implements Runnable {
    final FzView view;
    private final Constants.Location location;
    private final String url;

    ShowFunzaiTask(FzView view, Constants.Location location, String url) {
        this.view = view;
        this.location = location;
        this.url = url;
    }

    @Override
    public void run() {
        try {
            if (!view.webViewLoading.isShown() && (view.webViewMain.getVisibility() != View.VISIBLE)) {
                view.observable.beginShow();
                view.controllerLoading.refresh(location);
            }

            if ((view.fzService != null) && view.fzService.isLoggedIn()) {
                if (view.webViewMain.getVisibility() != View.VISIBLE || location != view.location) { // check if already showing
                    view.location = location;
                    view.controllerMain.showFunzai(location, url);

                    view.currentLocation = null;
                    view.baseUrl = null;
                }
            } else {
                view.currentLocation = location;
                view.baseUrl = url;

                view.controllerMain.resetCancel();
            }
        } catch (Exception ex) {
            view.logger.log(Level.SEVERE, "Unexpected exception at FzView.showFunzai().loadUrl", ex);
        }
    }
}
