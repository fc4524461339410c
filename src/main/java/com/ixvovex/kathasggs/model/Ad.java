/*
 * Holds one popup ad configuration, with display mode, minimum interval in hours, target URL and
 * an optional once id, all kept as strings. It is filled from a JSON object by parse and read by
 * AdEvaluator.
 */
package com.ixvovex.kathasggs.model;

import org.json.JSONException;
import org.json.JSONObject;

public class Ad {
    private String mode, minimumIntervalInHours, url, onceId;

    public String getMode() {
        return mode;
    }

    public void setMode(String mode) {
        this.mode = mode;
    }

    public String getMinimumIntervalInHours() {
        return minimumIntervalInHours;
    }

    public void setMinimumIntervalInHours(String minimumIntervalInHours) {
        this.minimumIntervalInHours = minimumIntervalInHours;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getOnceId() {
        return onceId;
    }

    public void setOnceId(String onceId) {
        this.onceId = onceId;
    }

    /**
     * Fills this instance in place and returns it for chaining; mode, min_interval_hours and url
     * are required, and once_id falls back to null.
     */
    public Ad parse(String json) {
        try {
            JSONObject jo = new JSONObject(json);
            mode = jo.getString("mode");
            minimumIntervalInHours = jo.getString("min_interval_hours");
            url = jo.getString("url");
            onceId = jo.optString("once_id", null);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return this;
    }
}
