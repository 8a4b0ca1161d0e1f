/*
 * Appends timestamped lines to log.txt in a fixed folder on external storage, creating the folder
 * on each call. The method is synchronized so lines from different threads do not interleave.
 */
package com.cyridor.app.utils;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 把连接错误等日志追加写入外部存储的 TimeApp/Log/log.txt
 */
public class FileWriteUtils {
    private static final String LOG_DIR = Environment.getExternalStorageDirectory()
            .getAbsolutePath() + "/TimeApp/Log/";

    public static synchronized void writeLog(String text) {
        File dir = new File(LOG_DIR);
        dir.mkdirs();
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(new Date());
        // The true flag opens the file in append mode, so earlier lines are kept. A write error is
        // logged to logcat and the line is dropped.
        try (FileWriter writer = new FileWriter(new File(dir, "log.txt"), true)) {
            writer.write(time + " " + text + "\n");
        } catch (IOException e) {
            Log.e("FileWriteUtils", "writeLog", e);
        }
    }
}
