/*
 * Builds the app's storage locations under the external storage root. Track files live in a hidden
 * katha directory, and images in a hidden subfolder of it. Callers pass file names derived from
 * track URLs, and deleteAllKathas removes the whole tree, images included.
 */
package com.ixvovex.kathasggs.data;

import android.os.Environment;

import com.ixvovex.kathasggs.model.Track;

import java.io.File;

public class FileManager {

    public static final String APP_DIRECTORY = "/Android/data/com.ixvovex.kathasggs/.Kathas/";
    public static final String APP_IMAGE_DIRECTORY = "/Android/data/com.ixvovex.kathasggs/.Kathas/.images/";
    public static final String CACHE_DIRECTORY = "/Android/data/com.ixvovex.kathasggs/";

    /**
     * Returns true when the directory already exists and false when external storage is not
     * mounted.
     */
    public static boolean createShowDirIfNonExistent() {
        File dir = new File(Environment.getExternalStorageDirectory(), APP_DIRECTORY);

        if (!dir.isDirectory()) {
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                // A failed creation returns false as well.
                return dir.mkdirs();
            } else {
                return false;
            }
        }
        return true;
    }

    public  static File getTrackFile(String fileName) {
        File rootDir = new File(Environment.getExternalStorageDirectory(), APP_DIRECTORY);
        return new File(rootDir, fileName);
    }

    public static String getTrackPath(String fileName) {
        File rootDir = new File(Environment.getExternalStorageDirectory(), APP_DIRECTORY);
        return new File(rootDir, fileName).getAbsolutePath();
    }


    public static boolean isExist(Track track) {
        return getTrackFile(Track.getFileName(track.getDownloadURL())).exists();
    }

    /**
     * Creates the image folder on demand and appends .png to the given name.
     */
    public static File getBlurImage(String name) {
        File rootDir = new File(Environment.getExternalStorageDirectory(), APP_IMAGE_DIRECTORY);
        if (!rootDir.exists()) {
            rootDir.mkdirs();
        }
        return new File(rootDir, name + ".png");
    }


    public static void deleteAllKathas() {
        deleteRecursive(new File(Environment.getExternalStorageDirectory(), APP_DIRECTORY));
    }

    /**
     * Children are deleted first because File.delete fails on a directory that still has contents.
     */
    static void deleteRecursive(File fileOrDirectory) {
        if (fileOrDirectory.isDirectory())
            for (File child : fileOrDirectory.listFiles())
                deleteRecursive(child);

        fileOrDirectory.delete();
    }


}
