/*
 * Wraps the system DownloadManager for track audio files. It enqueues downloads into the app
 * directory and reads back progress and status for a download id. It also deletes downloaded files
 * and records the ids of completed downloads in preferences. Files are named from the track's
 * download URL through Track.getFileName, the same naming FileManager uses to find them later.
 */
package com.ixvovex.kathasggs.data;

import android.app.DownloadManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.ixvovex.kathasggs.model.Track;

import java.io.File;

public class Downloader {

    private static final String LOG_TAG = Downloader.class.getName();



    /**
     * Ensures the target directory exists, then queues the download and returns the id that
     * getProgress and getStatus take.
     */
    public  static long downloadSong(Context context, Track track) {
        DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        FileManager.createShowDirIfNonExistent();
        // Spaces are encoded so the URL parses; DownloadRecevier decodes it again to match the
        // stored track.
        Uri uri = Uri.parse(track.getDownloadURL().replaceAll(" ", "%20"));
        Uri destinationUri = Uri.fromFile(FileManager.getTrackFile(Track.getFileName(track.getDownloadURL())));
        DownloadManager.Request request = new DownloadManager.Request(uri);
        request.setTitle(track.getTitle());
        request.setDestinationUri(destinationUri);
        return downloadManager.enqueue(request);
    }

    public static boolean deleteSong(Context context, Track track) {
        File file = FileManager.getTrackFile(Track.getFileName(track.getDownloadURL()));
        String path = file.getAbsolutePath();
        boolean isDeleted = file.delete();
        // The media store row is removed only when the file was actually deleted.
        if (isDeleted) {
            removeSongFromMediaStore(context, path);
        }
        return isDeleted;
    }

    public  static void removeSongFromMediaStore(Context context, String path) {
        context.getContentResolver().delete(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                MediaStore.Audio.Media.DATA + "=?", new String[]{path});
    }

    /**
     * Returns a percentage only while the download is running and its total size is known;
     * DownloadManager reports -1 for an unknown size, which leaves the result at 0. For example,
     * 2,500,000 of 10,000,000 bytes gives 25.0.
     */
    public static double getProgress(DownloadManager downloadManager, long downloadId) {
        double progress = 0;
        DownloadManager.Query downloadQuery = new DownloadManager.Query();

        downloadQuery.setFilterById(downloadId);

        Cursor cursor = downloadManager.query(downloadQuery);
        if (cursor.moveToFirst()) {
            int sizeIndex = cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES);
            int downloadedIndex = cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR);
            int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
            if (DownloadManager.STATUS_RUNNING == status) {
                long size = cursor.getInt(sizeIndex);
                long downloaded = cursor.getInt(downloadedIndex);
                if (size != -1) progress = downloaded * 100.0 / size;
            }
        }

        cursor.close();
        return progress;
    }

    public static int getStatus(DownloadManager downloadManager, long downloadId) {
        int status = -1;
        DownloadManager.Query downloadQuery = new DownloadManager.Query();

        downloadQuery.setFilterById(downloadId);

        Cursor cursor = downloadManager.query(downloadQuery);
        // An id with no row, such as a removed download, reads as STATUS_FAILED, so the initial -1
        // is never returned.
        if (cursor.moveToFirst()) {
            status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
        }
        else{
            status = DownloadManager.STATUS_FAILED;
        }
        cursor.close();
        return status;
    }

    /**
     * Stores each successful download's id under the file name derived from its local path, so a
     * track's download can be found again by name; commit writes the preferences before returning.
     */
    public static void saveIds(Context context){
        DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Query reqTask = new DownloadManager.Query();
        reqTask.setFilterByStatus(DownloadManager.STATUS_SUCCESSFUL);
        Cursor cursor = downloadManager.query(reqTask);
        SharedPreferences.Editor editor = Pref.getPref(context).edit();
        while (cursor.moveToNext()) {
            String path = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_FILENAME));
            long id = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_ID));
            editor.putLong(Track.getFileName(path), id);
        }
        editor.commit();
        cursor.close();
    }
}
