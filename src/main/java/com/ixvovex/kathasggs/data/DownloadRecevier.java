/*
 * Responds to a broadcast carrying a DownloadManager id by starting playback of the finished
 * track, unless something is already playing. It maps the download's URI back to a stored Track.
 * It then finds the Playlist holding that track and the Katha holding that playlist. Finally it
 * hands them to the shared PlaybackManager and plays the local file.
 */
package com.ixvovex.kathasggs.data;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import com.ixvovex.kathasggs.model.Katha;
import com.ixvovex.kathasggs.model.Playlist;
import com.ixvovex.kathasggs.model.Track;

import io.realm.Realm;

import java.net.URLDecoder;

public class DownloadRecevier extends BroadcastReceiver{
    @Override
    public void onReceive(Context context, Intent intent) {
        PlaybackManager pm = PlaybackManager.getInstance();
        if (pm.isPlaying()) {
            return;
        }
        long downloadId = intent.getExtras().getLong(DownloadManager.EXTRA_DOWNLOAD_ID);
        DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterById(downloadId);
        Cursor c = downloadManager.query(query);
        if (c.moveToNext()) {
            try {
                String downloadUrl = c.getString(c.getColumnIndex(DownloadManager.COLUMN_URI));
                Realm realm = Realm.getInstance(context);
                // The URI is decoded because Downloader enqueues the URL with spaces replaced by
                // %20, while Track stores the raw URL.
                Track track = realm.where(Track.class).equalTo("downloadURL", URLDecoder.decode(downloadUrl, "UTF-8")).findFirst();
                // If the player already holds a different track, the finished download must not
                // replace it; the finally block still closes the cursor on this early return.
                if (pm.getTrack() != null && pm.getTrack().getId() != track.getId()) {
                    return;
                }
                Playlist playlist = realm.where(Playlist.class).equalTo("tracks.id", track.getId()).findFirst();
                Katha katha = realm.where(Katha.class).equalTo("playlists.id", playlist.getId()).findFirst();
                pm.setTrackId(track, katha);
                pm.setTrackList(playlist.getTracks(),Track.getTrack(context,katha).getId());
                String path = FileManager.getTrackPath(Track.getFileName(track.getDownloadURL()));
                pm.setDataSource(path);
                pm.start();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                c.close();
            }
        } else {
            c.close();
        }
    }
}
