/*
 * Deletes and measures cache contents. cleanAppCache empties the internal cache directory and then
 * the external one through cleanFolder, which calls DeleteFile on each entry. DeleteFile recurses
 * back into cleanFolder for subdirectories, so trees are removed from the bottom up. The size
 * queries sum file lengths recursively through getSize and format the total in megabytes.
 */
package com.cyridor.app.utils;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.util.Locale;

/**
 * 缓存的清理与大小统计。大小显示为两位小数的兆字节，例如 "0.00M"。
 */
public class DataCleanManager {

    /** 清除内部和外部缓存目录。 */
    public static void cleanAppCache(Context context) {
        cleanInternalCache(context);
        cleanExternalCache(context);
    }

    /** 清除 /data/data/包名/cache 下的内容。 */
    public static void cleanInternalCache(Context context) {
        cleanFolder(context.getCacheDir());
    }

    /** 清除外部存储上的应用缓存目录（已挂载时）。 */
    public static void cleanExternalCache(Context context) {
        // getExternalCacheDir can still return null, and cleanFolder ignores null.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            cleanFolder(context.getExternalCacheDir());
        }
    }

    /** 删除目录下的所有内容，目录本身保留。 */
    public static void cleanFolder(File dir) {
        if (dir == null || !dir.isDirectory()) {
            return;
        }
        File[] files = dir.listFiles();
        // listFiles returns null on an I/O error, and then nothing is deleted.
        if (files == null) {
            return;
        }
        for (File file : files) {
            DeleteFile(file);
        }
    }

    /** 删除文件；是目录时先删其中内容，再删目录本身。 */
    public static void DeleteFile(File file) {
        if (file == null || !file.exists()) {
            return;
        }
        if (file.isDirectory()) {
            cleanFolder(file);
        }
        // The result of delete is not checked, so an entry that cannot be removed is left
        // silently.
        file.delete();
    }

    /** 目录（或文件）的大小，格式化后的文本。 */
    public static String getCacheSize(File file) throws Exception {
        return getFormatSize(getSize(file));
    }

    /** 文件夹的大小，格式化后的文本。 */
    public static String getFolderSize(File file) throws Exception {
        return getFormatSize(getSize(file));
    }

    private static long getSize(File file) {
        if (file == null || !file.exists()) {
            return 0;
        }
        if (!file.isDirectory()) {
            return file.length();
        }
        long size = 0;
        File[] files = file.listFiles();
        if (files != null) {
            for (File f : files) {
                size += getSize(f);
            }
        }
        return size;
    }

    private static String getFormatSize(long size) {
        // Divides the byte count by 1024 twice, using the US locale so the decimal point is always
        // a dot. For example, 1,572,864 bytes gives "1.50M".
        return String.format(Locale.US, "%.2fM", size / 1024.0 / 1024.0);
    }
}
