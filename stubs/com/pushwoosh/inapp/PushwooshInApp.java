// Stand-in for Pushwoosh's com.pushwoosh.inapp.PushwooshInApp (not served by any registry here):
// keeps the posted in-app events in memory, in order.
package com.pushwoosh.inapp;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PushwooshInApp {
    private static PushwooshInApp instance;

    private final List<String> events = new ArrayList<>();

    private PushwooshInApp() {
    }

    public static synchronized PushwooshInApp getInstance() {
        if (instance == null) {
            instance = new PushwooshInApp();
        }
        return instance;
    }

    public synchronized void postEvent(String event) {
        events.add(event);
    }

    /** The posted events, oldest first. */
    public synchronized List<String> getPostedEvents() {
        return Collections.unmodifiableList(new ArrayList<>(events));
    }
}
