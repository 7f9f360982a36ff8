package com.elravo.fzmobile.fzview.observer;

/**
 * Sends each event to every registered FzObserver in registration order. An exception from one observer
 * propagates and skips the observers after it.
 */
public class FzObservableImpl {

	private BaseObservable<FzObserver> observable = new BaseObservable<FzObserver>();
	
	/**
	 * Add observer into set of observers that can listen events of observable object.
	 * @param observer Observer that must be added.
	 */
	public void addObserver(FzObserver observer) {
		observable.addObserver(observer);
	}
	
	/**
	 * The SDK starts showing: observers get onShow.
	 */
	public void beginShow() {
		onShow();
	}

	/**
	 * The SDK stops showing: observers get onHide.
	 */
	public void endShow() {
		onHide();
	}

	/**
	 * Invoke onEventsCountChange method in all observers subscribed to event.
	 * @param events Number of different events to handle.
	 */
	public void onEventsCountChange(int events) {
		// Observers added or removed during this loop do not affect the current pass.
		for (FzObserver observer : observable.getObservers()) {
			observer.onEventsCountChange(events);
		}
	}

	/**
	 * Invoke onHide method in all observers subscribed to event.
	 */
	public void onHide() {
		for (FzObserver observer : observable.getObservers()) {
			observer.onHide();
		}
	}

	/**
	 * Invoke onOfferHide method in all observers subscribed to event.
	 */
	public void onOfferHide() {
		for (FzObserver observer : observable.getObservers()) {
			observer.onOfferHide();
		}
	}

	/**
	 * Invoke onOfferShow method in all observers subscribed to event.
	 */
	public void onOfferShow() {
		for (FzObserver observer : observable.getObservers()) {
			observer.onOfferShow();
		}
	}

	/**
	 * Invoke onShow method in all observers subscribed to event.
	 */
	public void onShow() {
		for (FzObserver observer : observable.getObservers()) {
			observer.onShow();
		}
	}

	/**
	 * Invoke onUserData method in all observers subscribed to event.
	 * @param userData Additional information about user.
	 */
	public void onUserData(String userData) {
		for (FzObserver observer : observable.getObservers()) {
			observer.onUserData(userData);
		}
	}

	/**
	 * Invoke onUserReward method in all observers subscribed to event.
	 * @param offerId Identifier of offer.
	 * @param userReward User reward trough offer. 
	 */
	public void onUserReward(String offerId, int userReward) {
		for (FzObserver observer : observable.getObservers()) {
			observer.onUserReward(offerId, userReward);
		}
	}

	/**
	 * Remove observer from set of observers.
	 * @param observer Observer that must be removed;
	 */
	public void removeObserver(FzObserver observer) {
		observable.removeObserver(observer);
	}
}
