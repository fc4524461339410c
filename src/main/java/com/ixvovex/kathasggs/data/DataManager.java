package com.ixvovex.kathasggs.data;

import android.content.Context;

import com.ixvovex.kathasggs.model.Katha;
import com.ixvovex.kathasggs.model.Playlist;
import com.ixvovex.kathasggs.model.Track;

import io.realm.Realm;
import io.realm.RealmConfiguration;
import io.realm.RealmResults;

/**
 * DataManager class is responsible for managing data
 * loaded into the local realm database.
 *
 */

public class DataManager {
    /**
     * Shared instance reused by getInstance; it keeps the first context it was given and its realm
     * stays open until close is called.
     */
    private static DataManager instance = null;
    private Context mContext;
    private Realm realm;

    /**
     * Implementation of singleton pattern. Variable "instance": is the
     * shared instance of the class, created on first use.
     * Method "getInstance": is used for getting the shared instance of
     * the class.
     *
     * @param context reference to the caller context
     */
    public static DataManager getInstance(Context context) {
        if (instance == null) {
            instance = new DataManager(context);
        }

        return instance;
    }

    public DataManager(Context context) {
        mContext = context;
        // Opens the default realm configuration; every query in this class runs on the thread that
        // built the instance.
        realm = Realm.getInstance(new RealmConfiguration.Builder(mContext).build());
    }

    public boolean applyUpdates() {

        // Only update2.json is applied; success means the library produced a non-null kathas list.
        return applyUpdate2();

    }

    public boolean isExist() {
        // Data is present once any Katha has been stored.
        Katha katha = realm.where(Katha.class).findFirst();
        if (katha != null) {
            return true;
        }

        return false;

    }

    private boolean applyUpdate1() {
        Library library = new Library(mContext, realm);
        library.decodeFromFileWithName("update1.json");
        if (library.mKathas != null) {
            return true;
        }
        return false;
    }

    private boolean applyUpdate2() {
        Library library = new Library(mContext, realm);

        library.decodeFromFileWithName("update2.json");

        if (library.mKathas != null) {
            return true;
        }

        return false;

    }

    public RealmResults<Katha> getAllKathas() {
        // Kathas come back ordered by ascending weight.
        return realm.where(Katha.class).findAllSorted("weight", true);
    }

    /**
     * All three tables are cleared in one transaction, so a reader never sees playlists without
     * their kathas.
     */
    public void deleteData() {
        realm.beginTransaction();
        realm.clear(Track.class);
        realm.clear(Playlist.class);
        realm.clear(Katha.class);
        realm.commitTransaction();

    }

    public void close() {
        if (realm != null) {
            realm.close();
        }
    }

    public Playlist findPlayListByTrack(Track track) {
        // Matches the first playlist whose tracks list holds this track's id; returns null when
        // none does.
        return realm.where(Playlist.class).equalTo("tracks.id", track.getId()).findFirst();
    }
}
