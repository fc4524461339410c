/*
 * Holds a playlist as a Realm-stored object with its tracks. decode fills one from a JSON object
 * and hands each element of its tracks array to Track.decode, one level below Katha.decode.
 */
package com.ixvovex.kathasggs.model;

import io.realm.RealmList;
import io.realm.RealmObject;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Playlist extends RealmObject {
    private int id;
    private String title;
    private double totalPlaybackTime;
    private RealmList<Track> tracks = new RealmList<>();


    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public double getTotalPlaybackTime() {
        return totalPlaybackTime;
    }

    public void setTotalPlaybackTime(double totalPlaybackTime) {
        this.totalPlaybackTime = totalPlaybackTime;
    }

    public RealmList<Track> getTracks() {
        return tracks;
    }

    public void setTracks(RealmList<Track> tracks) {
        this.tracks = tracks;
    }

    /**
     * Fills and returns the given playlist; the JSON needs the keys id, title, totalPlaybackTime
     * and tracks. Tracks are appended to the existing list. A missing or mistyped key stops
     * decoding, and the fields set so far keep their values.
     */
    public static Playlist decode(Playlist playlist, Object json) {
        try {
            JSONObject jo = (JSONObject) json;
            playlist.setId(jo.getInt("id"));
            playlist.setTitle(jo.getString("title"));
            playlist.setTotalPlaybackTime(jo.getDouble("totalPlaybackTime"));
            JSONArray ja = jo.getJSONArray("tracks");
            for (int i = 0; i < ja.length(); i++) {
                playlist.getTracks().add(Track.decode(new Track(), ja.getJSONObject(i)));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return playlist;
    }
}
