/*
 * Gives the size of a file or a whole directory tree, in bytes, KB, MB or GB.
 */
package com.cyridor.app.widget.cameraview.util;

import java.io.File;

/**
 * 文件或文件夹的大小。
 */
public class FileSizeUtil {

    public static final int SIZETYPE_B = 1;
    public static final int SIZETYPE_KB = 2;
    public static final int SIZETYPE_MB = 3;
    public static final int SIZETYPE_GB = 4;

    /** 按 sizeType（1 字节，2 KB，3 MB，4 GB）给出大小；不存在时为 0。 */
    public static double getFileOrFilesSize(String filePath, int sizeType) {
        long size = sizeOf(new File(filePath));
        switch (sizeType) {
            case SIZETYPE_KB:
                // Units step by 1024: 3,145,728 bytes with SIZETYPE_MB gives 3.0. An unknown
                // sizeType returns plain bytes.
                return size / 1024.0;
            case SIZETYPE_MB:
                return size / 1048576.0;
            case SIZETYPE_GB:
                return size / 1073741824.0;
            default:
                return size;
        }
    }

    /**
     * Adds up file lengths recursively. A missing path counts as 0, and so does a directory whose
     * listFiles returns null.
     */
    private static long sizeOf(File file) {
        if (!file.exists()) {
            return 0;
        }
        if (file.isFile()) {
            return file.length();
        }
        long size = 0;
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                size += sizeOf(child);
            }
        }
        return size;
    }
}
