/*
 * Reports free and total space on the external storage volume, and measures how much the app's
 * katha directory occupies. Each StatFs figure is a block count times the block size. Every call
 * builds a fresh StatFs, so values reflect the moment of the call. The KB and MB variants divide
 * the byte figure by 1024 with integer truncation.
 */
package com.ixvovex.kathasggs.data;

import android.os.Environment;
import android.os.StatFs;

import java.io.File;

public class Disk {

    public Disk() {
    }

    public static long getAvailableSpaceInBytes() {
        StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
        // Both factors are cast to long before multiplying, so the product of block count and
        // block size is computed in 64 bits rather than int.
        return (long) stat.getAvailableBlocks() * (long) stat.getBlockSize();
    }

    public static long getAvailableSpaceInKB() {
        final long SIZE_KB = 1024L;
        long bytesAvailable = getAvailableSpaceInBytes();
        return bytesAvailable / SIZE_KB;
    }

    public static long getAvailableSpaceInMB() {
        final long SIZE_KB = 1024L;
        long bytesAvailable = getAvailableSpaceInBytes();
        long kbAvailable = bytesAvailable / SIZE_KB;
        return kbAvailable / SIZE_KB;
    }

    public static double getUseableSpaceInGB() {
        StatFs stats = new StatFs(Environment.getExternalStorageDirectory().getPath());
        double gb = (long) stats.getAvailableBlocks() * (long) stats.getBlockSize();
        // Rounds to two decimals: 1,610,612,736 bytes is 1.5 GB, times 100 gives 150, and dividing
        // by 100.0 gives 1.5.
        return Math.round((gb / (1024 * 1024 * 1024)) * 100) / 100.0;

    }

    public static long getUseableSpace() {
        StatFs statFs = new StatFs(Environment.getExternalStorageDirectory().getPath());
        return (long) statFs.getAvailableBlocks() * (long) statFs.getBlockSize();
    }

    public static long getTotalMemory() {
        StatFs statFs = new StatFs(Environment.getExternalStorageDirectory().getAbsolutePath());
        long blockSize = statFs.getBlockSize();
        long totalBlocks = statFs.getBlockCount();
        return blockSize * totalBlocks;

    }

    public static double getRemainingMemoryInGB() {
        StatFs statFs = new StatFs(Environment.getExternalStorageDirectory().getAbsolutePath());
        long blockSize = statFs.getBlockSize();
        long totalBlocks = statFs.getBlockCount();
        long availableBlocks = statFs.getAvailableBlocks();
        double rMemory = blockSize * availableBlocks;
        // The multiply and divide by 100 cancel out, so Math.round yields whole gigabytes; for
        // example 5.6 GB becomes 6.
        rMemory = rMemory / 1024 / 1024 / 1024 * 100 / 100;
        return Math.round(rMemory);

    }

    public static String getUsableKathasSpace() {
        File files = new File(Environment.getExternalStorageDirectory(), FileManager.APP_DIRECTORY);
        if (!files.exists()) {
            return "0 MB used";
        }
        double size = folderSize(files) / (1024.0 * 1024.0);
        String filetype = " MB used";
        // Above 1024 MB the figure switches to gigabytes, so 1536 MB is reported as "1.5 GB used".
        if (size > 1024.0) {
            size = size / 1024.0;
            filetype = " GB used";
        }
        return Math.round(size * 100) / 100.0 + filetype;
    }

    /**
     * Sums the lengths of plain files and recurses into each subdirectory, so nested folders count
     * toward the total.
     */
    public static long folderSize(File directory) {
        long length = 0;
        for (File file : directory.listFiles()) {
            length += file.isFile() ? file.length() : folderSize(file);
        }
        return length;
    }


}
