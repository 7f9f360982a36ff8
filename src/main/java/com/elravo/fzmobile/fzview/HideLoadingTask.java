/*
 * Hides the loading view's wrapper, which takes the web view inside it out of sight with it.
 */
package com.elravo.fzmobile.fzview;

import android.view.View;

class HideLoadingTask implements Runnable {
    final LoadingFzViewController controller;

    HideLoadingTask(LoadingFzViewController controller) {
        this.controller = controller;
    }

    @Override
    public void run() {
        controller.getWrapperView().setVisibility(View.INVISIBLE);
    }
}
