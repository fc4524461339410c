/*
 * Adapts the SuperlyticsProvider interface to Firebase Analytics: screens, events and errors all
 * become Firebase events with string parameters in a Bundle. init must run first, since it sets
 * the instance the tracking methods use; appKey is not read.
 */
package com.ixvovex.kathasggs.data;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.HashMap;

public class FirebaseAnalyticsProvider implements SuperlyticsProvider {

    private FirebaseAnalytics mFirebaseAnalytics;

    @Override
    public void init(Context context, String appKey) {
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
    }

    @Override
    public void trackScreen(String screenName, HashMap<String, String> params) {
        Bundle bundle = new Bundle();
        // A null params map sends the event with an empty bundle.
        if (params!=null) {
            for (String key : params.keySet()) {
                bundle.putString(key, params.get(key));
            }
        }
        mFirebaseAnalytics.logEvent(screenName, bundle);
    }

    @Override
    public void trackEvent(String eventName, HashMap<String, String> params) {
        Bundle bundle = new Bundle();
        if (params!=null) {
            for (String key : params.keySet()) {
                bundle.putString(key, params.get(key));
            }
        }
        mFirebaseAnalytics.logEvent(eventName, bundle);
    }

    @Override
    public void trackError(Exception e, String causedBy) {
        // Only the exception message is sent, under the fixed event name APP_ERROR; causedBy is
        // not included.
        Bundle bundle = new Bundle();
        bundle.putString("message", e.getMessage());
        mFirebaseAnalytics.logEvent("APP_ERROR", bundle);
    }
}
