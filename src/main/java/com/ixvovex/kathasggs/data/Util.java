/*
 * Static helpers shared across the app: mapping an artwork URL to a drawable resource id,
 * formatting a millisecond duration as minutes and seconds, string null and blank checks, integer
 * parsing with a sentinel, and checks for the external storage permissions.
 */
package com.ixvovex.kathasggs.data;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

public class Util {

    public static int getIdByArtworkURL(String s, Context ctx) {
        // If the string has no slash, lastIndexOf gives -1, so the name starts at index 0.
        int lastSlash = s.lastIndexOf("/");
        // drops the path and the 4-character extension (e.g. ".png")
        String fileNameWithoutExtension = s.subSequence(lastSlash + 1, s.length() - 4).toString();
        // Hyphens become underscores, so "…/art/guru-ji.png" looks up drawable "guru_ji";
        // getIdentifier returns 0 when no such drawable exists.
        return ctx.getResources().getIdentifier(fileNameWithoutExtension.replace("-", "_"), "drawable", ctx.getPackageName());
    }

    /**
     * Integer division drops the sub-second part: 125000 ms gives 125 s, so 2 minutes and 5
     * seconds, giving "2:05"; negative input gives "0:00".
     */
    public static String computeTime(int millis) {
        int totalSeconds = millis / 1000;
        int minutes = totalSeconds / 60;
        if (minutes < 0) minutes = 0;
        int seconds = totalSeconds;
        if (seconds < 0) seconds = 0;
        String m = minutes + "";
        // Only seconds are padded, so minutes can run past 59 and show as "75:03".
        String s = padToTwoDigits((seconds % 60)) + "";
        return m + ":" + s;
    }

    public static String padToTwoDigits(int num) {
        if (num < 10) return "0" + num;
        return num + "";
    }

    public static boolean isNullOrEmpty(String val) {
        if (val == null || val.trim().isEmpty()) return true;
        return false;
    }

    /**
     * Returns -999 when the text is null or not an integer, so callers compare against -999 to
     * detect failure.
     */
    public static int tryParseInt(String val) {
        int x = -999;
        try {
            x = Integer.parseInt(val);
        } catch (Exception e) {}
        return x;
    }

    public static boolean hasReadPermissions(Context ctx) {
        return ContextCompat.checkSelfPermission(ctx, READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean hasWritePermissions(Context ctx) {
        return ContextCompat.checkSelfPermission(ctx, WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

}
