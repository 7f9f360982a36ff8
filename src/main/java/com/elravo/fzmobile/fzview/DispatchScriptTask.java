/*
 * Runs a script in the event web view from the thread this task is posted to.
 */
package com.elravo.fzmobile.fzview;

class DispatchScriptTask implements Runnable {
    final EventViewController controller;
    private final String script;

    DispatchScriptTask(EventViewController controller, String script) {
        this.controller = controller;
        this.script = script;
    }

    @Override
    public void run() {
        // loadPage passes the script to executeJs.
        controller.loadPage(script);
    }
}
