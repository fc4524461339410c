/*
 * Shared constants: the base URL for the ad feed, completed with the app version, and the date
 * pattern used to store popup times.
 */
package com.ixvovex.kathasggs.utils;

import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class Constants {
    public static final String AD_URL = "https://www.appnet.example/scripts/gmcws/kathasggs-updates.php?platform=android&version=";
    /**
     * The same formatter writes and parses the stored popup time, so both sides must keep this
     * pattern.
     */
    public static final DateTimeFormatter PREF_DATE_FORMATTER = DateTimeFormat.forPattern("dd/MM/yyyy HH:mm:ss");
}
