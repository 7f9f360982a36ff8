/*
 * Three stages of cancelling a main-view load: none, pending hide, hidden.
 */
package com.elravo.fzmobile.fzview;

enum CancelState {
    NOT_CANCELLED,
    CANCELLED_FZ_NOT_HIDDEN,
    CANCELLED_FZ_HIDDEN;
}
