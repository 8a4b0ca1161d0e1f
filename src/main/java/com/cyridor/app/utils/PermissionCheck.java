/*
 * Static probes for storage and microphone access, each returning a boolean instead of throwing
 * for the cases it catches.
 */
package com.cyridor.app.utils;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

import java.io.File;

public class PermissionCheck {

    /**
     * The readability and writability checks only write log lines. The result is true unless one
     * of the calls throws.
     */
    public static boolean checkSdcardAccess() {
        boolean bSuccess = false;
        try {
            File f = new File("/mnt/sdcard/tmp1");
            if (f.canRead())
                Log.v("EagleTag", "very bad");
            if (f.canWrite())
                Log.v("EagleTag", "very good");
            File f2 = new File("/mnt/sdcard/tmp1/good");

            bSuccess = true;
        } catch (Exception e) {

        }

        return bSuccess;
    }
    /**
     * Starts a 44.1 kHz stereo 16-bit recording from the microphone. Only an IllegalStateException
     * gives false, and any recorder that was created is stopped if needed and released before
     * returning.
     */
    public static boolean canRecordAudio() {
        AudioRecord record = null;
        boolean bSuccess = true;
        try {
            int bufferSize = AudioRecord.getMinBufferSize(44100,
                    AudioFormat.CHANNEL_IN_STEREO,
                    AudioFormat.ENCODING_PCM_16BIT);
            record = new AudioRecord(MediaRecorder.AudioSource.MIC,
                    44100, AudioFormat.CHANNEL_IN_STEREO,
                    AudioFormat.ENCODING_PCM_16BIT, bufferSize);
            record.startRecording();
        } catch (IllegalStateException e) {
            bSuccess = false;
        }
        if (record != null) {
            if (record.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                record.stop();
            }
            record.release();
        }
        return bSuccess;
    }
}
