/*
 * Holds shared helpers for the sign-in screens: email format checks, mapping Firebase auth error
 * codes to user-facing text, a first-launch flag in shared preferences, access to the current
 * Firebase user, a readable device name and an asynchronous lookup of the device's public IP. Its
 * static fields are process-wide state; deviceIP changes only when a getDeviceIP request succeeds.
 * The LAUNCH_ codes are the result values the email screens return to say which screen should open
 * next.
 */
package com.ixvovex.android.snauthlib;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.TextUtils;
import android.util.Patterns;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

public class Utils {

    /**
     * Distinct result codes that the email screens pass to setResult, so the caller can tell a
     * navigation request from RESULT_OK.
     */
    public static final int LAUNCH_CREATE_ACCOUNT = 1300;
    public static final int LAUNCH_SIGN_IN = 1301;
    public static final int LAUNCH_FORGOT_PASSWORD = 1302;

    public static String appIdentifier = "demo";
    public static String defaultWebClientId = "";
    public static String pushwooshHWID = "";
    public static String pushwooshDeviceToken = "";
    public static String deviceIP = "0.0.0.0";
    private static RequestQueue queue;

    public static boolean isValidEmail(String target) {
        if (TextUtils.isEmpty(target)) {
            return false;
        } else {
            return Patterns.EMAIL_ADDRESS.matcher(target).matches();
        }
    }

    /**
     * The switch needs a non-null code; any code not listed, including the "" callers pass for
     * failures without an auth code, keeps "Unknown error occurred."
     */
    public static String getAuthErrorMessage(String errorCode) {
        String errorMessage = "Unknown error occurred.";
        switch (errorCode) {
            case "ERROR_INVALID_CUSTOM_TOKEN":
                errorMessage = "The custom token format is incorrect. Please check the documentation.";
                break;
            case "ERROR_CUSTOM_TOKEN_MISMATCH":
                errorMessage = "The custom token corresponds to a different audience.";
                break;
            case "ERROR_INVALID_CREDENTIAL":
                errorMessage = "The supplied auth credential is malformed or has expired.";
                break;
            case "ERROR_INVALID_EMAIL":
                errorMessage = "Please enter a valid email.";
                break;
            case "ERROR_WRONG_PASSWORD":
                errorMessage = "Your password is incorrect. Please try again or use 'Forgot password' to reset your password.";
                break;
            case "ERROR_USER_MISMATCH":
                errorMessage = "The supplied credentials do not correspond to the previously signed in user.";
                break;
            case "ERROR_REQUIRES_RECENT_LOGIN":
                errorMessage = "This operation is sensitive and requires recent authentication. " +
                        "Log in again before retrying this request.";
                break;
            case "ERROR_ACCOUNT_EXISTS_WITH_DIFFERENT_CREDENTIAL":
                errorMessage = "An account already exists with the same email address but different sign-in credentials. " +
                        "Sign in using a provider associated with this email address.";
                break;
            case "ERROR_EMAIL_ALREADY_IN_USE":
                errorMessage = "The email address is already in use by another account.";
                break;
            case "ERROR_CREDENTIAL_ALREADY_IN_USE":
                errorMessage = "This credential is already associated with a different user account.";
                break;
            case "ERROR_USER_DISABLED":
                errorMessage = "Your account has been disabled. Please contact support.";
                break;
            case "ERROR_USER_TOKEN_EXPIRED":
                errorMessage = "The user's credential is no longer valid. The user must sign in again.";
                break;
            case "ERROR_USER_NOT_FOUND":
                errorMessage = "Account not found for the specified user. Please check and try again.";
                break;
            case "ERROR_OPERATION_NOT_ALLOWED":
                errorMessage = "This operation is not allowed. You must enable this service in the console.";
                break;
            case "ERROR_WEAK_PASSWORD":
                errorMessage = "Your password is too weak. The password must be 6 characters long or more.";
                break;
            case "ERROR_INVALID_USER_TOKEN":
                errorMessage = "The user's credential is no longer valid. The user must sign in again.";
                break;
        }
        return errorMessage;
    }

    public static boolean isFirstLaunch(Context context) {
        // Mode 0 is MODE_PRIVATE, and the preferences file is named after the library's
        // application id.
        SharedPreferences sharedPreferences = context.getSharedPreferences(BuildConfig.APPLICATION_ID, 0);
        boolean firstRun = sharedPreferences.getBoolean("firstrun", true);
        if (firstRun) {
            // commit writes synchronously, so after the first call every later call reads false
            // and returns false until the app's data is cleared.
            sharedPreferences.edit().putBoolean("firstrun", false).commit();
            return true;
        }
        return false;
    }

    public static boolean isLoggedIn() {
        return (FirebaseAuth.getInstance().getCurrentUser() != null);
    }

    public static FirebaseUser getFirebaseUser() {
        return FirebaseAuth.getInstance().getCurrentUser();
    }

    public static void signOut() {
        FirebaseAuth.getInstance().signOut();
    }

    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // The prefix check is case-sensitive: manufacturer "maker" with model "maker x1" gives
        // "Maker X1", while model "Z9" gives "Maker Z9".
        if (model.startsWith(manufacturer)) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }

    /**
     * Uppercases the first letter at the start and after any whitespace and leaves everything else
     * as is; non-letters do not clear the flag, so "x1 2b" becomes "X1 2B". Null or "" is returned
     * unchanged.
     */
    private static String capitalize(String str) {
        if (TextUtils.isEmpty(str)) {
            return str;
        }
        char[] arr = str.toCharArray();
        boolean capitalizeNext = true;
        StringBuilder phrase = new StringBuilder();
        for (char c : arr) {
            if (capitalizeNext && Character.isLetter(c)) {
                phrase.append(Character.toUpperCase(c));
                capitalizeNext = false;
                continue;
            } else if (Character.isWhitespace(c)) {
                capitalizeNext = true;
            }
            phrase.append(c);
        }
        return phrase.toString();
    }

    /**
     * Queues the request and returns at once; Volley delivers the response on the main thread,
     * where the body replaces deviceIP, and an error leaves the previous value in place.
     */
    public static void getDeviceIP(Context context) {
        final String url = "https://api.ipify.org";
        // Builds the request queue on the first call and reuses it.
        if (queue == null)
            queue = Volley.newRequestQueue(context.getApplicationContext());

        // Request a string response from the provided URL.
        StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        deviceIP = response;
                        System.out.println("My current IP address is " + deviceIP);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
            }
        });
        queue.add(stringRequest);
    }
}
