/*
 * Turns a finished recording into one callback carrying the file's bytes and whole seconds. A null
 * or empty path, a read error or a dismiss produce no callback.
 */
package com.cyridor.app.widget;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * PopWindowUtil.show_record 的回调：录音完成后把录音文件的内容和秒数（取整）交给 callbackString。
 * 关闭而没有录音时不报。
 */
public abstract class RecordCallback implements PopWindowUtil.OnRecordListener {

    public abstract void callbackString(byte[] bytes, int length);

    @Override
    public void onRecord(float seconds, String filePath) {
        if (filePath == null || "".equals(filePath)) {
            return;
        }
        File file = new File(filePath);
        // The buffer is sized from the file length before reading, cast to int.
        byte[] bytes = new byte[(int) file.length()];
        try (FileInputStream in = new FileInputStream(file)) {
            int off = 0;
            // read may return fewer bytes than asked, so it loops until the buffer is full. An
            // early end of file stops the loop and leaves the remaining bytes zero.
            while (off < bytes.length) {
                int n = in.read(bytes, off, bytes.length - off);
                if (n < 0) {
                    break;
                }
                off += n;
            }
        } catch (IOException e) {
            // The error is only logged, and returning here skips the callback.
            Log.e("RecordCallback", "read " + filePath, e);
            return;
        }
        // The cast truncates, so 3.9 seconds is reported as 3.
        callbackString(bytes, (int) seconds);
    }

    @Override
    public void onDismiss() {
    }
}
