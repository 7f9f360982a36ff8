/*
 * Background thread that sleeps for the current delay, grows the delay, then posts the hidden page
 * reload to the view.
 */
package com.elravo.fzmobile.fzview;

/**
 * Reloads the hidden page after the controller's retry delay, which grows 1.5 times each try up to
 * a minute.
 */
class ReloadHiddenTask extends Thread {
    final HiddenFzViewController controller;

    ReloadHiddenTask(HiddenFzViewController controller) {
        this.controller = controller;
    }

    @Override
    public void run() {
        try {
            // retryDelayMs is read on this thread; each try waits for the delay as it stood before
            // its own growth.
            Thread.sleep(controller.retryDelayMs);
        } catch (InterruptedException e) {
            // An interrupt ends the try: no reload is posted and the delay is not grown.
            return;
        }
        // Grown before the reload, so the next failure waits longer. With a factor of 1.5, a 2000
        // ms delay becomes 3000 ms; the minimum keeps it at MAX_RETRY_DELAY_MS.
        controller.retryDelayMs = Math.min((long) (controller.retryDelayMs * HiddenFzViewController.RETRY_BACKOFF_FACTOR),
                HiddenFzViewController.MAX_RETRY_DELAY_MS);
        // loadHiddenPage runs on the view's thread, not on this one.
        controller.getView().postToView(new Runnable() {
            @Override
            public void run() {
                controller.loadHiddenPage();
            }
        });
    }
}
