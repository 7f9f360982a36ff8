package com.analytics.events;

import com.engine.Log;

import java.util.Map;

/**
 * Stand-in for the analytics service (not rebuilt): each event is logged with its parameters.
 */
public class EventTracker {

    public static void logEvent(String event) {
        Log.Info("EventTracker.logEvent " + event);
    }

    public static void logEvent(String event, Map<String, String> params) {
        Log.Info("EventTracker.logEvent " + event + " " + params);
    }
}
