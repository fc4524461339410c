/*
 * Passes each analytics call to every provider in the list given to setup, in list order. setup
 * must run before any tracking call, because the loops read the providers list directly.
 */
package com.ixvovex.kathasggs.data;

import java.util.ArrayList;
import java.util.HashMap;

public class Superlytics {
    static ArrayList<SuperlyticsProvider> providers;

    public static void setup(ArrayList<SuperlyticsProvider> p){
        // Keeps the caller's list itself, so later changes to that list change which providers
        // receive calls.
        Superlytics.providers = p;
    }

    public static void trackScreen(String screenName, HashMap<String, String> parameters){
		for (SuperlyticsProvider provider:Superlytics.providers) {
			// Screen names get a suffix, so "Home" is sent as "Home_Screen_Opened".
			provider.trackScreen(screenName + "_Screen_Opened", parameters);
		}
    }

    public static void trackEvent(String eventName, HashMap<String, String> parameters){
		for (SuperlyticsProvider provider:Superlytics.providers) {
			provider.trackEvent(eventName, parameters);
		}
    }

    public static void trackError(Exception e, String message) {
		for (SuperlyticsProvider provider:Superlytics.providers) {
			provider.trackError(e, message);
		}
    }
}
