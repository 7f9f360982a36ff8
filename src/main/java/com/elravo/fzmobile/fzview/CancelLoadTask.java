/*
 * Makes the main web view visible again and resumes it.
 */
package com.elravo.fzmobile.fzview;

import android.view.View;

class CancelLoadTask implements Runnable {
    final MainFzViewController controller;

    CancelLoadTask(MainFzViewController controller) {
        this.controller = controller;
    }

    @Override
    public void run() {
        controller.getWebView().setVisibility(View.VISIBLE);
        // Runs after the view is visible, so the page resumes in a view the player can see.
        controller.resumeWebView();
    }
}
