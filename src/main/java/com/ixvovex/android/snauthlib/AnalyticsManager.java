/*
 * Sends a named authentication event to Firebase Analytics for the signed-in user, tagged with the
 * user's id and a readable provider label. createInstance must run first to set the shared static
 * analytics instance. Until then, and whenever nobody is signed in, eventAuth only writes a debug
 * log. For the two login event names it also calls FirebaseManager to save user info.
 */
package com.ixvovex.android.snauthlib;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.UserInfo;

public class AnalyticsManager {

    private static String TAG = "AnalyticsManager";

    /**
     * Shared by every caller and null until createInstance runs, which is why eventAuth checks it
     * before logging.
     */
    private static FirebaseAnalytics firebaseAnalytics;
    private static String orientation = "";

    public static void createInstance(Context context) {
        firebaseAnalytics = FirebaseAnalytics.getInstance(context);
    }

    public static void eventAuth(String type) {
        Log.d(TAG, "eventAuth type: " + type);
        FirebaseUser firebaseUser = Utils.getFirebaseUser();
        if (firebaseUser != null) {
            if (firebaseAnalytics != null) {
                String authProvider = "";
                // Each pass overwrites authProvider, so the label comes from the last entry in the
                // provider list; an empty list leaves it "".
                for (UserInfo profile : firebaseUser.getProviderData()) {
                    String providerId = profile.getProviderId();
                    switch (providerId) {
                        case "facebook.com":
                            authProvider = "Facebook";
                            break;
                        case "google.com":
                            authProvider = "Google";
                            break;
                        default:
                            authProvider = profile.getProviderId();
                            break;
                    }
                }
                Bundle params = new Bundle();
                params.putString("user_id", firebaseUser.getUid());
                params.putString("auth_provider", authProvider);
                firebaseAnalytics.logEvent(type, params);
                // Only a login success or a startup login reaches this branch;
                // "auth_create_account_success" only logs the event.
                if ("auth_on_login_success".equals(type) || "auth_user_logged_in_on_startup".equals(type)) {
                    Log.d(TAG, "Saving user info: " + firebaseUser.getUid());
                    FirebaseManager.createInstance();
                    FirebaseManager.saveUserInfo();
                }
            }
        }
    }
}
