package com.elravo.fzmobile.fzview.observer;

/**
 * Sends each event to every registered a_2 in registration order. An exception from one observer
 * propagates and skips the observers after it.
 */
public class FzObservableImpl {

	private BaseObservable<a_2> observable = new BaseObservable<a_2>();
	
	/**
	 * Add observer into set of observers that can listen events of observable object.
	 * @param observer Observer that must be added.
	 */
	public void addObserver(a_2 observer) {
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
		for (a_2 observer : observable.getObservers()) {
			observer.b(events);
		}
	}

	/**
	 * Invoke onHide method in all observers subscribed to event.
	 */
	public void onHide() {
		for (a_2 observer : observable.getObservers()) {
			observer.f();
		}
	}

	/**
	 * Invoke onOfferHide method in all observers subscribed to event.
	 */
	public void onOfferHide() {
		for (a_2 observer : observable.getObservers()) {
			observer.g();
		}
	}

	/**
	 * Invoke onOfferShow method in all observers subscribed to event.
	 */
	public void onOfferShow() {
		for (a_2 observer : observable.getObservers()) {
			observer.h();
		}
	}

	/**
	 * Invoke onShow method in all observers subscribed to event.
	 */
	public void onShow() {
		for (a_2 observer : observable.getObservers()) {
			observer.e();
		}
	}

	/**
	 * Invoke onUserData method in all observers subscribed to event.
	 * @param userData Additional information about user.
	 */
	public void onUserData(String userData) {
		for (a_2 observer : observable.getObservers()) {
			// Calls the b overload taking a String; onEventsCountChange uses the int one.
			observer.b(userData);
		}
	}

	/**
	 * Invoke onUserReward method in all observers subscribed to event.
	 * @param offerId Identifier of offer.
	 * @param userReward User reward trough offer. 
	 */
	public void onUserReward(String offerId, int userReward) {
		for (a_2 observer : observable.getObservers()) {
			observer.a(offerId, userReward);
		}
	}

	/**
	 * Remove observer from set of observers.
	 * @param observer Observer that must be removed;
	 */
	public void removeObserver(a_2 observer) {
		observable.removeObserver(observer);
	}
}
