/*
 * Static helpers over the app's default SharedPreferences. They store and read a playback position
 * per track id and plain string values under any key.
 */
package com.ixvovex.kathasggs.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class Pref {

    public static String KEY_LAST_TRACK = "last_tack";
    public static String KEY_LAST_SAVE = "last_save";
    public final static String KEY_LAST_POPUP_SHOW_DATETIME = "last_popup_show_datetime";
    public final static String KEY_POPUP_ONCE_ID = "popup_once_id";

    /**
     * The key joins KEY_LAST_SAVE and the id, so track 42 uses "last_save42". It returns 0 when
     * nothing is saved, which means playback starts from the beginning.
     */
    public static int getSaveDuration(Context context, int id) {
        SharedPreferences pref = getPref(context);
        return pref.getInt(KEY_LAST_SAVE+id, 0);
    }

    public static String getStringValue(Context context, String key) {
        SharedPreferences pref = getPref(context);
        // Returns an empty string when the key is absent.
        return pref.getString(key, "");
    }

    public static boolean setStringValue(Context context, String key, String value) {
        SharedPreferences pref = getPref(context);
        SharedPreferences.Editor editor = pref.edit().putString(key, value);
        // commit writes synchronously and returns whether the write succeeded.
        return editor.commit();
    }

    public static void saveDuration(Context context, int id, int duration) {
        SharedPreferences pref = getPref(context);
        pref.edit().putInt(KEY_LAST_SAVE +id, duration).commit();
    }

    public static SharedPreferences getPref(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }
}
