package com.elravo.fzmobile.service;

import com.elravo.fzmobile.service.FzServiceListener;

/**
 * FzService as its bound clients see it.
 */
interface FzServiceInterface {
    String getHost();
    void addListener(FzServiceListener listener);
    void onPause();
    void onResume();
    boolean isPaused();
    boolean isLoggedIn();
}
