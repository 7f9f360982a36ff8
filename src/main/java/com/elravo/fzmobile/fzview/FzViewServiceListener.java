/*
 * Receives service callbacks and forwards them to the view. An error shows a localized page only
 * while a location waits and the loading view is shown; ERROR_AUTH picks the auth message and any
 * other code the HTTP one.
 */
package com.elravo.fzmobile.fzview;

import com.elravo.fzmobile.LocalizedStrings;
import com.elravo.fzmobile.service.FzService;
import com.elravo.fzmobile.service.FzServiceListener;

class FzViewServiceListener extends FzServiceListener.Stub {
    final FzView view;

    FzViewServiceListener(FzView view) {
        this.view = view;
    }

    @Override
    public void onError(int code) {
        if (view.currentLocation != null && view.webViewLoading.isShown()) {
            view.controllerMain.showErrorPage(LocalizedStrings.get(code == FzService.ERROR_AUTH
                    ? LocalizedStrings.FUNZAY_AUTH_ERROR : LocalizedStrings.FUNZAY_HTTP_ERROR));
        }
    }

    @Override
    public void onInit() {
        view.runAfterLayout();
        view.post(new InitReadyTask(this));
    }

    @Override
    public void onPushTokenUpdated() {
        view.restorePushToken();
    }
}
