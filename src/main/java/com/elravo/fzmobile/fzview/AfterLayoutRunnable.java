/*
 * Runs after layout to show a location that was waiting for the login, but only while the player
 * is still on the loading view.
 */
package com.elravo.fzmobile.fzview;

import android.os.RemoteException;

import java.util.logging.Level;

class AfterLayoutRunnable implements Runnable {
    final FzView view;

    AfterLayoutRunnable(FzView view) {
        this.view = view;
    }

    @Override
    public void run() {
        // a location that waited for the login is shown now, while the player still waits for it
        try {
            // All four must hold: a location is waiting, the loading view is up, the service is
            // bound and it reports a login. Otherwise nothing is loaded.
            if (view.currentLocation != null && view.controllerLoading.isShowing() && view.fzService != null && view.fzService.isLoggedIn()) {
                view.loadLocationWithData(view.currentLocation, view.baseUrl);
            }
        } catch (RemoteException e) {
            // A failed isLoggedIn call is only logged; the location stays waiting.
            view.logger.log(Level.SEVERE, "FzService isLoggedIn remote exception", e);
        }
    }
}
