/*
 * Contract for an analytics backend: initialise it with a context and project token, then report
 * events, errors and screen views.
 */
package com.ixvovex.kathasggs.data;

import android.content.Context;

import java.util.HashMap;

public interface SuperlyticsProvider {
    public void init(Context context, String projectToken);
    public void trackEvent(String eventName, HashMap<String, String> eventProperties);
    public void trackError(Exception exception, String exceptionProperties);
    public void trackScreen(String screenName, HashMap<String, String> screenProperties);
}
