/*
 * Adds a saved wrapper back to its old parent at its old child index, and gives it focus if it had
 * focus before.
 */
package com.elravo.fzmobile.fzview;

import android.view.ViewGroup;

/**
 * Puts a wrapper back where the web view it wraps stood, with its focus.
 */
class RestoreViewRunnable implements Runnable {
    final FzView view;
    private final ViewGroup parent;
    private final RotatedWrapper wrapper;
    /**
     * Must not exceed the parent's child count when run; ViewGroup.addView throws for a larger
     * index.
     */
    private final int index;
    private final boolean hasFocus;

    RestoreViewRunnable(FzView view, ViewGroup parent, RotatedWrapper wrapper, int index, boolean hasFocus) {
        this.view = view;
        this.parent = parent;
        this.wrapper = wrapper;
        this.index = index;
        this.hasFocus = hasFocus;
    }

    @Override
    public void run() {
        parent.addView(wrapper, index);
        if (hasFocus) {
            // Focus is requested only after the wrapper is back in the parent.
            wrapper.requestFocus();
        }
    }
}
