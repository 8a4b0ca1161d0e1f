/*
 * Wraps a VoiceRecorder in a button that drives recording from touch events. In hold mode,
 * ACTION_DOWN starts recording, moving more than 50 px above the top edge arms cancel, and
 * ACTION_UP finishes or cancels. In tap mode (flag 2), each ACTION_UP toggles between start and
 * finish. The button text always shows the next action. Finish and cancel reset the shared
 * recordState and notify the optional listeners, while release resets it silently.
 */
package com.cyridor.app.recordvoice;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.Button;

import com.cyridor.app.utils.VoiceRecorder;

/**
 * 录音按钮。默认按住说话、松开结束，按住时上滑离开按钮再松开则取消；setFlag(2) 时点一下开始、再点一下结束。
 * 录完（至少 1 秒）把秒数和文件路径交给 AudioFinishRecorderListener，取消或太短时通知 AudioCancelRecorderListener。
 * recordState（0 空闲，1 录音中）和 recordTime（上一段录音的秒数）为所有按钮共用。
 */
public class AudioRecordButton extends Button {

    private static final String TAG = "AudioRecordButton";
    public static final int STATE_NORMAL = 0;
    public static final int STATE_RECORDING = 1;
    /**
     * Distance in pixels above the button's top edge; getY is relative to the view, so positions
     * above the view are negative.
     */
    private static final int CANCEL_DISTANCE = 50;

    /**
     * These fields are static, so every button on screen reads and writes the same state and last
     * duration.
     */
    public static int recordState = STATE_NORMAL;
    public static float recordTime = 0;

    /**
     * 1 means hold to talk, and any value other than 2 behaves the same way.
     */
    private int flag = 1;
    private boolean wantCancel;
    private final VoiceRecorder voiceRecorder = new VoiceRecorder(new Handler(Looper.getMainLooper()));
    private AudioFinishRecorderListener finishListener;
    private AudioCancelRecorderListener cancelListener;

    public AudioRecordButton(Context context) {
        this(context, null);
    }

    public AudioRecordButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        showText();
    }

    /** 2 为点按开始、点按结束，其他为按住说话。 */
    public void setFlag(int flag) {
        this.flag = flag;
        showText();
    }

    public void setAudioFinishRecorderListener(AudioFinishRecorderListener listener) {
        this.finishListener = listener;
    }

    public void setAudioCancelRecorderListener(AudioCancelRecorderListener listener) {
        this.cancelListener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // When disabled, the standard Button handling applies and no recording starts.
        if (!isEnabled()) {
            return super.onTouchEvent(event);
        }
        if (flag == 2) {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                // Both the shared state and this button's own recorder are checked. If another
                // button set recordState to 1, this recorder is idle, so a tap here starts
                // recording instead of finishing.
                if (recordState == STATE_RECORDING && voiceRecorder.isRecording()) {
                    finishRecording();
                } else {
                    startRecording();
                }
            }
            // All events are consumed, so DOWN and MOVE are swallowed in tap mode and only UP
            // acts.
            return true;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                wantCancel = false;
                startRecording();
                break;
            case MotionEvent.ACTION_MOVE:
                if (voiceRecorder.isRecording()) {
                    // For example, with getY at -60 the finger is past -50, so cancel is armed;
                    // moving back to -30 disarms it before release.
                    wantCancel = event.getY() < -CANCEL_DISTANCE;
                    setText(wantCancel ? "松开手指，取消发送" : "松开 结束");
                }
                break;
            case MotionEvent.ACTION_UP:
                if (wantCancel) {
                    cancelRecording();
                } else {
                    finishRecording();
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                // The gesture ended without an UP, for example when a parent took over the touch,
                // so the recording is dropped.
                cancelRecording();
                break;
            default:
                break;
        }
        return true;
    }

    private void startRecording() {
        try {
            voiceRecorder.startRecording(null, "voice", getContext());
            recordState = STATE_RECORDING;
            setText(flag == 2 ? "点击 结束" : "松开 结束");
        } catch (Exception e) {
            Log.e(TAG, "start recording", e);
            // If the recorder throws, the state goes back to idle and the idle text returns, so a
            // failed start never leaves the button stuck in recording.
            recordState = STATE_NORMAL;
            showText();
        }
    }

    private void finishRecording() {
        // An UP with no active recording, such as after a failed start, does nothing and notifies
        // no one.
        if (!voiceRecorder.isRecording()) {
            return;
        }
        int seconds = voiceRecorder.stopRecoding();
        recordState = STATE_NORMAL;
        showText();
        // A result of 0 seconds counts as too short and is reported as a cancel. Only a positive
        // length updates recordTime and delivers the file path.
        if (seconds > 0) {
            recordTime = seconds;
            if (finishListener != null) {
                finishListener.onFinished(seconds, voiceRecorder.getVoiceFilePath());
            }
        } else if (cancelListener != null) {
            cancelListener.onCancel();
        }
    }

    private void cancelRecording() {
        if (voiceRecorder.isRecording()) {
            voiceRecorder.discardRecording();
        }
        // State and text are reset and the cancel listener is told even when nothing was
        // recording.
        recordState = STATE_NORMAL;
        showText();
        if (cancelListener != null) {
            cancelListener.onCancel();
        }
    }

    /** 放弃正在进行的录音（如页面暂停时），不通知监听者。 */
    public void release() {
        if (voiceRecorder.isRecording()) {
            voiceRecorder.discardRecording();
        }
        recordState = STATE_NORMAL;
        showText();
    }

    private void showText() {
        setText(flag == 2 ? "点击 录音" : "按住 说话");
    }

    public interface AudioFinishRecorderListener {
        void onFinished(float seconds, String filePath);
    }

    public interface AudioCancelRecorderListener {
        void onCancel();
    }
}
