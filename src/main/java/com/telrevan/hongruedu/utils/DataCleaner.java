/*
 * Measures and empties the app's internal and external cache directories. Sizes are summed
 * recursively and formatted with a K, M or G unit. Clearing deletes everything inside each
 * directory but keeps the directories themselves.
 */
package com.telrevan.hongruedu.utils;

import android.content.Context;

import java.io.File;
import java.math.BigDecimal;

/**
 * Use:应用缓存目录的大小与清除
 */
public class DataCleaner {

    private static File[] cacheDirs(Context context) {
        // getExternalCacheDir can return null when external storage is unavailable; both helpers
        // below treat null as empty.
        return new File[]{context.getCacheDir(), context.getExternalCacheDir()};
    }

    public static String getTotalCacheSize(Context context) {
        long size = 0;
        for (File dir : cacheDirs(context)) {
            size += getFolderSize(dir);
        }
        return getFormatSize(size);
    }

    public static void clearAllCache(Context context) {
        for (File dir : cacheDirs(context)) {
            deleteContents(dir);
        }
    }

    private static long getFolderSize(File file) {
        if (file == null || !file.exists()) return 0;
        if (file.isFile()) return file.length();
        long size = 0;
        File[] children = file.listFiles();
        if (children != null) {
            // Recurses into subfolders, so nested files count. A null from listFiles, as on a read
            // error, adds nothing.
            for (File child : children) size += getFolderSize(child);
        }
        return size;
    }

    private static void deleteContents(File dir) {
        File[] children = dir == null ? null : dir.listFiles();
        if (children == null) return;
        for (File child : children) {
            // Children are emptied first because File.delete fails on a directory that is not
            // empty.
            deleteContents(child);
            child.delete();
        }
    }

    /**
     * 字节数 -> "0K"、"12.5K"、"3.2M"、"1.1G"
     */
    private static String getFormatSize(long size) {
        // The unit is never smaller than K, so 512 bytes gives "0.5K". 1572864 bytes is 1536K,
        // which becomes 1.5M. G is the largest unit, so 2048 G stays "2048G".
        double value = size / 1024.0;
        String unit = "K";
        if (value >= 1024) { value /= 1024; unit = "M"; }
        if (value >= 1024) { value /= 1024; unit = "G"; }
        // Rounded half up to two places, then trailing zeros are dropped, so 1.50 becomes "1.5".
        return new BigDecimal(value).setScale(2, BigDecimal.ROUND_HALF_UP).stripTrailingZeros().toPlainString() + unit;
    }
}
