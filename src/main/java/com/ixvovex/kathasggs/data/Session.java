/*
 * Process-wide static state shared across screens: a WebView, its title, and screen and page-load
 * flags.
 */
package com.ixvovex.kathasggs.data;

import android.webkit.WebView;

public class Session {

    public static volatile WebView mWebView;
    public static volatile String mTitle;

    public static boolean isKathaScreen;
    public static boolean isShowing;

    public static boolean isPageLoaded;
}
