/*
 * Downloads the ad feed as text on a background thread. The constructor builds the request URL
 * from the base constant and the app's version name, then doInBackground runs a blocking HTTP GET
 * and returns the body as one string. The class is abstract, so it must be subclassed to be
 * instantiated.
 */
package com.ixvovex.kathasggs.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.AsyncTask;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public abstract class GetAdsJson extends AsyncTask<Void, Void, String> {

    private Context mContext;
    private String mUrl;

    public GetAdsJson(Context context) {
        mContext = context;
        String version = "1.0";
        try {
            // Falls back to "1.0" if the package info cannot be found.
            version = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        mUrl = Constants.AD_URL + version;
    }

    @Override
    protected String doInBackground(Void... voids) {
        // Returns an empty string when the request fails, since request swallows IO errors.
        return request(mUrl).toString();
    }

    private StringBuffer request(String url) {
        StringBuffer response = new StringBuffer("");
        HttpURLConnection con = null;
        try {
            URL obj = new URL(url);
            con = (HttpURLConnection) obj.openConnection();
            // Only the connect phase is bounded to 30 seconds.
            con.setConnectTimeout(30000); //milliseconds
            InputStream is = new BufferedInputStream(con.getInputStream());
            BufferedReader in = new BufferedReader(new InputStreamReader(is));
            String inputLine;
            while ((inputLine = in.readLine()) != null) {
                // readLine drops line breaks, so the lines are joined without newlines.
                response.append(inputLine);
            }
            in.close();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Disconnecting in finally releases the connection on both success and failure.
            if (con != null)
                con.disconnect();
        }
        return response;
    }
}
