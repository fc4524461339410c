/*
 * Realm-persisted record of an audio track, with title, playback length text, download URL, weight
 * and last-played details. Static helpers fill a track from JSON, remember the last track per
 * katha in shared preferences and look it back up in Realm. getTrack and saveTrack share the
 * preference key built from Pref.KEY_LAST_TRACK plus the katha id.
 */
package com.ixvovex.kathasggs.model;

import android.content.Context;

import com.ixvovex.kathasggs.data.Pref;

import io.realm.Realm;
import io.realm.RealmObject;
import io.realm.RealmQuery;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class Track extends RealmObject {
    private int id;
    private String title, playbackTime, downloadURL;
    private Date lastPlayedAt;
    private double weight;
    private int lastPlayedTime;


    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getDownloadURL() {
        return downloadURL;
    }

    public void setDownloadURL(String downloadURL) {
        this.downloadURL = downloadURL;
    }

    public Date getLastPlayedAt() {
        return lastPlayedAt;
    }

    public void setLastPlayedAt(Date lastPlayedAt) {
        this.lastPlayedAt = lastPlayedAt;
    }

    public int getLastPlayedTime() {
        return lastPlayedTime;
    }

    public void setLastPlayedTime(int lastPlayedTime) {
        this.lastPlayedTime = lastPlayedTime;
    }

    public String getPlaybackTime() {
        return playbackTime;
    }

    public void setPlaybackTime(String playbackTime) {
        this.playbackTime = playbackTime;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public double getWeight() {
        return weight;
    }

    public void setWeight(double weight) {
        this.weight = weight;
    }

    /**
     * Writes into the passed track rather than creating one and returns it; the json argument must
     * be a JSONObject.
     */
    public static Track decode(Track track, Object json) {
        try {
            JSONObject jo = (JSONObject) json;
            track.setId(jo.getInt("id"));
            track.setTitle(jo.getString("title"));
            track.setWeight(jo.getDouble("weight"));
            track.setPlaybackTime(jo.getString("playbackTime"));
            track.setDownloadURL(jo.getString("downloadURL"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return track;
    }

    /**
     * Looks up the id saved by saveTrack for this katha, with -1 when none was saved, and finds
     * the first Track in Realm with that id.
     */
    public static Track getTrack(Context c, Katha katha) {
        int trackId = Pref.getPref(c).getInt(Pref.KEY_LAST_TRACK + katha.getId(), -1);
        Track t = null;
        try {
            Realm realm = Realm.getInstance(c);
            RealmQuery<Track> tracksQuery = realm.where(Track.class);
            tracksQuery.equalTo("id", trackId);
            t = tracksQuery.findFirst();
        } catch (Exception e) {

        }

        // fall back to the first track of the first playlist
        if (t == null) return katha.getPlaylists().get(0).getTracks().get(0);
        else return t;
    }

    /**
     * commit writes the preference synchronously, so a following getTrack sees the new id.
     */
    public static void saveTrack(Context c, int kathaId, int trackId) {
        Pref.getPref(c).edit().putInt(Pref.KEY_LAST_TRACK + kathaId, trackId).commit();
    }

    /**
     * Returns the text after the last slash, so "/sdcard/a/b.mp3" gives "b.mp3", or the whole
     * string when it has no slash.
     */
    public static String getFileName(String absolutePath) {
        int a = absolutePath.lastIndexOf("/");
        if (a > -1) return absolutePath.subSequence(a + 1, absolutePath.length()).toString();
        return absolutePath;
    }

}
