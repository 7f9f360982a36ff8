/*
 * Base for controllers that each drive one of FzView's web views and identify themselves by that
 * view's id.
 */
package com.elravo.fzmobile.fzview;

/**
 * A controller of one of FzView's web views, found by that web view's id.
 */
abstract class PageController extends BaseFzViewController {

    PageController(FzView view) {
        super(view);
    }

    FzView getView() {
        return getFzView();
    }

    @Override
    protected int getWebViewId() {
        // Each subclass's id comes from whatever getWebView returns.
        return getWebView().getId();
    }

    /**
     * Runs the script in this controller's web view.
     */
    protected void loadPage(String script) {
        // Runs script through executeJs in this controller's web view.
        executeJs(script);
    }

    void resetWebView() {
        // Stops loading before clearing history.
        getWebView().stopLoading();
        getWebView().clearHistory();
    }
}
