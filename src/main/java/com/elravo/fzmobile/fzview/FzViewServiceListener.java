package com.elravo.fzmobile.fzview;

import com.elravo.fzmobile.LocalizedStrings;
import com.elravo.fzmobile.service.FzServiceListener;

class FzViewServiceListener extends FzServiceListener.Stub {
    final FzView view;

    FzViewServiceListener(FzView view) {
        this.view = view;
    }

    @Override
    public void onError(int code) {
        // An error page is shown only while a location is waiting for login and the loading view
        // is up.
        if (view.currentLocation != null && view.webViewLoading.isShown()) {
            // Code 2 maps to message 1; any other code maps to message 2.
            view.controllerMain.showErrorPage(LocalizedStrings.get(code == 2 ? 1 : 2));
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
