// Stand-in for Firebase's com.google.firebase.analytics.FirebaseAnalytics (not served by any
// registry here): keeps the logged events in memory, in order, and writes them to the log.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FirebaseAnalytics {
    private static final String TAG = "FirebaseAnalytics";
    private static FirebaseAnalytics instance;

    private final List<String> names = new ArrayList<>();
    private final List<Bundle> params = new ArrayList<>();

    private FirebaseAnalytics() {
    }

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics();
        }
        return instance;
    }

    public void logEvent(String name, Bundle parameters) {
        Bundle copy = parameters == null ? null : new Bundle(parameters);
        synchronized (this) {
            names.add(name);
            params.add(copy);
        }
        Log.d(TAG, "logEvent " + name + " " + copy);
    }

    /** Names of the logged events, oldest first. */
    public synchronized List<String> getEventNames() {
        // The real FirebaseAnalytics has no such getter and keeps no readable record of events.
        return Collections.unmodifiableList(new ArrayList<>(names));
    }

    /** Parameters of the logged events (copies, null where none were given), oldest first. */
    public synchronized List<Bundle> getEventParams() {
        return Collections.unmodifiableList(new ArrayList<>(params));
    }
}
