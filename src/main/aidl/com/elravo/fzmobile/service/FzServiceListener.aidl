package com.elravo.fzmobile.service;

/**
 * Told by FzService how its login went and when the push token changed.
 */
interface FzServiceListener {
    void onError(int code);
    void onInit();
    void onPushTokenUpdated();
}
