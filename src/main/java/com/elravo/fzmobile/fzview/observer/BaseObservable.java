package com.elravo.fzmobile.fzview.observer;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Observers live in a CopyOnWriteArraySet, so iterating getObservers() walks a snapshot in
 * insertion order.
 */
public class BaseObservable<T> {

	private Set<T> observers = new CopyOnWriteArraySet<T>();

	public BaseObservable() {
	}
	
	/**
	 * Add observer into set of observers that can listen events of observable object.
	 * @param observer Observer that must be added.
	 */
	public void addObserver(T observer) {
		// Only fails with assertions on; otherwise a second add does nothing.
		assert(!observers.contains(observer));
		observers.add(observer);
	}
	
	/**
	 * Get set of all observers subscribed to event changes of observable object.
	 * @return Set of all observers.
	 */
	public Set<T> getObservers() {
		return observers;
	}

	/**
	 * Remove observer from set of observers.
	 * @param observer Observer that must be removed;
	 */
	public void removeObserver(T observer) {
		// Only fails with assertions on; otherwise removing an absent observer does nothing.
		assert(observers.contains(observer));
		observers.remove(observer);
	}

}
