/*
 * Decides whether a popup ad should be displayed, from its mode and interval and from values kept
 * in shared preferences: the time of the last recorded popup and the last seen once id. Some paths
 * write to those preferences while deciding, so each call can change what the next call returns.
 */
package com.ixvovex.kathasggs.utils;

import android.content.Context;

import com.ixvovex.kathasggs.data.Pref;
import com.ixvovex.kathasggs.data.Util;
import com.ixvovex.kathasggs.model.Ad;

import org.joda.time.DateTime;
import org.joda.time.Hours;

public class AdEvaluator {

    Context mContext;

    public AdEvaluator(Context context) {
        mContext = context;
    }

    public boolean shouldShow(Ad ad) {
        // A blank or null mode is treated as "auto", and an unknown mode reaches the default
        // branch and is never shown.
        String mode = !Util.isNullOrEmpty(ad.getMode()) ? ad.getMode() : "auto";
        String onceId = !Util.isNullOrEmpty(ad.getOnceId()) ? ad.getOnceId() : null;
        int intervalInHours = 14;
        // Uses the ad's interval when it parses as an integer, otherwise 14 hours.
        intervalInHours = Util.tryParseInt(ad.getMinimumIntervalInHours()) == -999 ? intervalInHours : Util.tryParseInt(ad.getMinimumIntervalInHours());
        String lastPopupShowDatetimeStr = Pref.getStringValue(mContext, Pref.KEY_LAST_POPUP_SHOW_DATETIME);
        DateTime lastPopupShowDateTime = !Util.isNullOrEmpty(lastPopupShowDatetimeStr) ? DateTime.parse(lastPopupShowDatetimeStr, Constants.PREF_DATE_FORMATTER) : null;
        String lastOnceId;

        switch (mode) {
            case "auto":
                if (intervalInHours == -1) return true; //always show
                if (lastPopupShowDateTime == null) {
                    // On the first ever evaluation, auto only stores the current time and
                    // declines, so the ad can appear once the interval has passed.
                    Pref.setStringValue(mContext, Pref.KEY_LAST_POPUP_SHOW_DATETIME, new DateTime().toString(Constants.PREF_DATE_FORMATTER));
                    return false;
                }
                // hoursBetween counts whole hours: with a 14-hour interval, 13 h 59 m elapsed is
                // 13 and gives false, while exactly 14 h gives true.
                return !Hours.hoursBetween(lastPopupShowDateTime, DateTime.now()).isLessThan(Hours.hours(intervalInHours));
            case "once":
                lastOnceId = Pref.getStringValue(mContext, Pref.KEY_POPUP_ONCE_ID);
                if (onceId == null) return false;
                // The id is saved before comparing, so the same once id returns true only the
                // first time it is seen, ignoring case.
                Pref.setStringValue(mContext, Pref.KEY_POPUP_ONCE_ID, onceId);
                if (lastOnceId == null || !onceId.equalsIgnoreCase(lastOnceId)) return true;
                return false;
            case "force":
                // Unlike auto, force shows the ad immediately when no previous time is stored.
                if (lastPopupShowDateTime == null) {
                    Pref.setStringValue(mContext, Pref.KEY_LAST_POPUP_SHOW_DATETIME, new DateTime().toString(Constants.PREF_DATE_FORMATTER));
                    return true;
                }
                return !Hours.hoursBetween(lastPopupShowDateTime, DateTime.now()).isLessThan(Hours.hours(intervalInHours));
            default:
                return false;
        }
    }
}
