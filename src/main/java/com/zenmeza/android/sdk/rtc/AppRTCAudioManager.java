/*
 * Saves the phone's audio mode, speakerphone and microphone-mute settings when a call starts, asks
 * for transient voice-call focus, and switches to communication mode with the earpiece and an open
 * microphone. close puts the saved settings back and drops the focus. Both init and close are
 * guarded by one flag, so a repeated call to either does nothing, and close before init does
 * nothing. The speaker and mute setters touch the system and notify the callback only when the
 * requested value differs from the current one.
 */
package com.zenmeza.android.sdk.rtc;

import android.content.Context;
import android.media.AudioManager;
import android.util.Log;

/**
 * Audio routing of a call: takes the voice-call audio focus and communication mode while the call
 * lasts, switches between earpiece and speaker, mutes the microphone, and restores the previous
 * settings on close.
 */
public class AppRTCAudioManager {

    private static final String TAG = "AppRTCAudioManager";

    public interface OnAudioManagerStateChangedCallback {
        void onAudioManagerRequestedAudioFocus();

        void onAudioManagerChangedState();
    }

    private final AudioManager audioManager;
    private final OnAudioManagerStateChangedCallback callback;
    private boolean initialized = false;
    /**
     * Holds MODE_INVALID until init has read the real mode; close restores it only after init, so
     * this starting value is never written back.
     */
    private int savedAudioMode = AudioManager.MODE_INVALID;
    private boolean savedSpeakerOn = false;
    private boolean savedMicrophoneMute = false;

    /**
     * Only logs focus changes; losing focus does not mute or end the call.
     */
    private final AudioManager.OnAudioFocusChangeListener focusListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
            Log.d(TAG, "onAudioFocusChange " + focusChange);
        }
    };

    public static AppRTCAudioManager create(Context context, OnAudioManagerStateChangedCallback callback) {
        return new AppRTCAudioManager(context, callback);
    }

    private AppRTCAudioManager(Context context, OnAudioManagerStateChangedCallback callback) {
        this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        this.callback = callback;
    }

    public void init() {
        if (initialized) {
            return;
        }
        savedAudioMode = audioManager.getMode();
        savedSpeakerOn = audioManager.isSpeakerphoneOn();
        savedMicrophoneMute = audioManager.isMicrophoneMute();
        // The focus callback fires only when the request is granted; the mode and routing below
        // are applied either way.
        if (audioManager.requestAudioFocus(focusListener, AudioManager.STREAM_VOICE_CALL,
                AudioManager.AUDIOFOCUS_GAIN_TRANSIENT) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED && callback != null) {
            callback.onAudioManagerRequestedAudioFocus();
        }
        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        audioManager.setMicrophoneMute(false);
        audioManager.setSpeakerphoneOn(false);
        initialized = true;
        stateChanged();
    }

    public void close() {
        if (!initialized) {
            return;
        }
        // Undoes init in reverse order: routing and mute first, then the mode, then the focus.
        audioManager.setSpeakerphoneOn(savedSpeakerOn);
        audioManager.setMicrophoneMute(savedMicrophoneMute);
        audioManager.setMode(savedAudioMode);
        audioManager.abandonAudioFocus(focusListener);
        initialized = false;
    }

    public void setSpeakerOn(boolean on) {
        if (audioManager.isSpeakerphoneOn() != on) {
            audioManager.setSpeakerphoneOn(on);
            stateChanged();
        }
    }

    public boolean isSpeakerOn() {
        return audioManager.isSpeakerphoneOn();
    }

    public void setMicrophoneMute(boolean on) {
        if (audioManager.isMicrophoneMute() != on) {
            audioManager.setMicrophoneMute(on);
            stateChanged();
        }
    }

    public boolean isMicrophoneMute() {
        return audioManager.isMicrophoneMute();
    }

    private void stateChanged() {
        if (callback != null) {
            callback.onAudioManagerChangedState();
        }
    }
}
