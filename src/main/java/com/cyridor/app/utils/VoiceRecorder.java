/*
 * One MediaRecorder is used per session. startRecording releases any earlier recorder, sets it up
 * for mono 8 kHz AMR-NB, makes the voice directory and starts recording. A separate thread then
 * polls the amplitude for as long as isRecording stays true. stopRecoding or discardRecording end
 * the session and clear the recorder. file and voiceFilePath keep the last session's output for
 * deleteRecordingFile and getVoiceFilePath.
 */
package com.cyridor.app.utils;

import android.content.Context;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;

import java.io.File;
import java.util.Date;

/**
 * 录制 AMR 语音到语音目录。录音时每 100ms 把音量级别（0–13）作为 msg.what 发给构造时传入的 Handler。
 */
public class VoiceRecorder {
    private static final String TAG = "VoiceRecorder";
    private static final String EXTENSION = ".amr";
    // stopRecoding 的返回值：没有录音权限
    public static final int FAILURE_NO_PERMISSION = -1011;

    private MediaRecorder recorder;
    private boolean isRecording = false;
    private long startTime;
    private String voiceFilePath = null;
    private File file;
    private final Handler handler;

    public VoiceRecorder(Handler handler) {
        this.handler = handler;
    }

    /**
     * 开始录音，返回录音文件路径；文件名为用户名加时间戳。appKey 未用到，可为 null。
     */
    public String startRecording(String appKey, String userName, Context context) {
        // Cleared first, so a failed start leaves no old file for stop or delete to act on.
        file = null;
        try {
            // Releases a recorder left from an earlier session that was never stopped.
            if (recorder != null) {
                recorder.release();
                recorder = null;
            }
            recorder = new MediaRecorder();
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            recorder.setAudioChannels(1);
            recorder.setAudioSamplingRate(8000);
            recorder.setAudioEncodingBitRate(64);
            voiceFilePath = getVoiceFilePathByFileName(getVoiceFileName(userName));
            file = new File(voiceFilePath);
            File dir = file.getParentFile();
            // MediaRecorder cannot create the directory itself, so prepare would fail if it were
            // missing.
            if (dir != null && !dir.exists()) {
                dir.mkdirs();
            }
            recorder.setOutputFile(file.getAbsolutePath());
            recorder.prepare();
            isRecording = true;
            recorder.start();
        } catch (Exception e) {
            Log.e(TAG, "prepare() failed", e);
            isRecording = false;
            // The half-built recorder is released, so after the exception stopRecoding returns 0
            // and discardRecording only deletes the file.
            if (recorder != null) {
                recorder.release();
                recorder = null;
            }
            throw new IllegalStateException("start recording failed", e);
        }
        // Taken only after start succeeds; stopRecoding measures the duration from here.
        startTime = new Date().getTime();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    while (isRecording) {
                        // Copied locally because stop or discard on another thread sets the field
                        // to null.
                        MediaRecorder r = recorder;
                        if (r == null) {
                            break;
                        }
                        // getMaxAmplitude returns the peak since the last call, scaled against
                        // 32767. For example, 16384 gives 16384*13/32767 = 6, plus 1 = 7.
                        int level = r.getMaxAmplitude() * 13 / 0x7FFF + 1;
                        if (handler != null) {
                            handler.sendEmptyMessage(level);
                        }
                        SystemClock.sleep(100);
                    }
                } catch (Exception e) {
                    // Exceptions, such as reading a recorder that was released mid-loop, end the
                    // monitor without affecting the recording.
                    Log.e(TAG, "level monitor stopped", e);
                }
            }
        }).start();
        Log.d(TAG, "start voice recording to file:" + file.getAbsolutePath());
        return file.getAbsolutePath();
    }

    /** 放弃本次录音并删除文件。 */
    public void discardRecording() {
        if (recorder != null) {
            try {
                // stop throws if nothing was captured. It is caught so release and the file delete
                // still run.
                recorder.stop();
            } catch (Exception e) {
                Log.e(TAG, "stop failed", e);
            }
            recorder.release();
            recorder = null;
        }
        deleteRecordingFile();
        isRecording = false;
    }

    /**
     * 停止录音，返回时长（秒）。没有录到声音（无权限）时返回 -1011，太短时返回 0 或更小，文件随之删除。
     */
    public int stopRecoding() {
        // With no active session the result is 0, the same as a too-short recording.
        if (recorder == null) {
            return 0;
        }
        // Cleared before stopping, so the monitor loop ends on its next check.
        isRecording = false;
        try {
            recorder.stop();
        } catch (Exception e) {
            Log.e(TAG, "stop failed", e);
        }
        recorder.release();
        recorder = null;
        // A missing output file is reported as no permission, because nothing was written.
        if (file == null || !file.exists() || !file.isFile()) {
            return FAILURE_NO_PERMISSION;
        }
        if (file.length() == 0) {
            file.delete();
            return FAILURE_NO_PERMISSION;
        }
        // The cast applies to the millisecond difference, then integer division truncates. 2500 ms
        // gives 2, and 900 ms gives 0.
        int seconds = (int) (new Date().getTime() - startTime) / 1000;
        // A zero-second recording is deleted, but the 0 is still returned to the caller.
        if (seconds <= 0) {
            file.delete();
        }
        Log.d(TAG, "voice recording finished. seconds:" + seconds + " file length:" + file.length());
        return seconds;
    }

    public void deleteRecordingFile() {
        if (file != null && file.exists()) {
            file.delete();
        }
    }

    public boolean isRecording() {
        return isRecording;
    }

    public long getStartTime() {
        return startTime;
    }

    public String getVoiceFilePath() {
        return voiceFilePath;
    }

    private String getVoiceFileName(String userName) {
        // The file name is the user name followed by the current millis and ".amr", so successive
        // recordings do not collide.
        return userName + System.currentTimeMillis() + EXTENSION;
    }

    /** 语音目录下该文件名的完整路径。 */
    public static String getVoiceFilePathByFileName(String fileName) {
        // Resolves against PathUtil's voice directory, which startRecording creates if it is
        // missing.
        return new File(PathUtil.getInstance().getVoicePath(), fileName).getAbsolutePath();
    }
}
