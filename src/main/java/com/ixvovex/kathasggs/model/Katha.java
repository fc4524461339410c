/*
 * Holds a katha as a Realm-stored object with its playlists. decode fills one from a parsed JSON
 * object and hands each element of its playlists array to Playlist.decode.
 */
package com.ixvovex.kathasggs.model;

import io.realm.RealmList;
import io.realm.RealmObject;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Katha extends RealmObject {
    private int id;
    private String title, artistName, artworkURL;
    private double weight;
    /**
     * Starts as an empty list so decode can add to it straight away.
     */
    private RealmList<Playlist> playlists = new RealmList<>();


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

    public String getArtistName() {
        return artistName;
    }

    public void setArtistName(String artistName) {
        this.artistName = artistName;
    }

    public String getArtworkURL() {
        return artworkURL;
    }

    public void setArtworkURL(String artworkURL) {
        this.artworkURL = artworkURL;
    }

    public double getWeight() {
        return weight;
    }

    public void setWeight(double weight) {
        this.weight = weight;
    }

    public RealmList<Playlist> getPlaylists() {
        return playlists;
    }

    public void setPlaylists(RealmList<Playlist> playlists) {
        this.playlists = playlists;
    }

    /**
     * Fills the given katha and returns that same object. json must be a JSONObject with the keys
     * id, title, artistName, artworkURL, weight and playlists. Playlists are appended to the list
     * already there rather than replacing it. If a key is missing or has the wrong type, the
     * exception is printed and the fields set before it keep their new values.
     */
    public static Katha decode(Katha katha, Object json) {
        try {
            JSONObject jo = (JSONObject) json;
            katha.setId(jo.getInt("id"));
            katha.setTitle(jo.getString("title"));
            katha.setArtistName(jo.getString("artistName"));
            katha.setArtworkURL(jo.getString("artworkURL"));
            katha.setWeight(jo.getDouble("weight"));
            JSONArray ja = jo.getJSONArray("playlists");
            for (int i = 0; i < ja.length(); i++) {
                katha.getPlaylists().add(Playlist.decode(new Playlist(), ja.getJSONObject(i)));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return katha;
    }
}
