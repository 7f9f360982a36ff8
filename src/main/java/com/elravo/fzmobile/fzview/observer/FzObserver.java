/*
 * Callbacks for event counts, user data, per-offer rewards, and show or hide of the view and its
 * offers.
 */
package com.elravo.fzmobile.fzview.observer;

/**
 * Observer of FzObservableImpl.
 */
public interface FzObserver {
    void onEventsCountChange(int events);

    void onUserData(String userData);

    void onUserReward(String offerId, int userReward);

    void onShow();

    void onHide();

    void onOfferHide();

    void onOfferShow();
}
