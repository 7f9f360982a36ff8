/*
 * Checks that FzObservableImpl forwards each FzObserver callback, with its arguments, to every
 * registered observer in call order. It also checks that an observer removed mid-sequence gets
 * nothing sent after its removal.
 */
package com.elravo.fzmobile.fzview.observer;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class FzObservableImplTest {

    /**
     * Recorder turns each callback into a string with its arguments, so a whole call sequence can
     * be compared as one list.
     */
    static class Recorder implements FzObserver {
        final List<String> events = new ArrayList<String>();

        public void onEventsCountChange(int count) { events.add("count " + count); }
        public void onUserData(String userData) { events.add("user " + userData); }
        public void onUserReward(String offerId, int reward) { events.add("reward " + offerId + " " + reward); }
        public void onShow() { events.add("show"); }
        public void onHide() { events.add("hide"); }
        public void onOfferHide() { events.add("offer hide"); }
        public void onOfferShow() { events.add("offer show"); }
    }

    @Test
    public void everyObserverGetsEachEvent() {
        FzObservableImpl observable = new FzObservableImpl();
        Recorder first = new Recorder();
        Recorder second = new Recorder();
        observable.addObserver(first);
        observable.addObserver(second);

        observable.onEventsCountChange(3);
        observable.onUserData("data");
        observable.onUserReward("gold", 5);
        observable.onShow();
        observable.onHide();
        observable.onOfferShow();
        observable.onOfferHide();
        // Removing second before the last onShow makes the lists differ: first ends with eight
        // entries, second with seven.
        observable.removeObserver(second);
        observable.onShow();

        assertEquals(List.of("count 3", "user data", "reward gold 5", "show", "hide", "offer show", "offer hide", "show"), first.events);
        // subList(0, 7) takes the events sent while both observers were registered, so second must
        // match first exactly up to the removal.
        assertEquals(first.events.subList(0, 7), second.events);
    }
}
