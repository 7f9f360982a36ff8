/*
 * Two-outcome callback that auth providers invoke when authorization ends.
 */
package com.elravo.fzmobile.facebook;

public interface AuthCallback {
    void onSuccess();

    void onError();
}
