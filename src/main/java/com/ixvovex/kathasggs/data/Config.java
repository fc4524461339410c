package com.ixvovex.kathasggs.data;

/**
 * Config file provides static values
 * that are used throughout the application.
 */
public class Config {
    // Main URL for donation page
    public static final String URL_DONATE = "https://donate.example/?Source=KathaSGGSAndroidApp";
}
