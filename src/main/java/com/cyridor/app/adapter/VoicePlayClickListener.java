/*
 * Each start plays path with a new MediaPlayer, and the two static fields let a tap on one item
 * first stop whatever another item is playing. The player is released on a second tap, on
 * completion or on a load error.
 */
package com.cyridor.app.adapter;

import android.media.MediaPlayer;
import android.util.Log;
import android.view.View;

/**
 * 点一下播放一段语音，再点停止。同一时刻只播一段：isPlaying 和 currentPlayListener 记录正在播的那个。
 */
public class VoicePlayClickListener implements View.OnClickListener {

    public static boolean isPlaying = false;
    public static VoicePlayClickListener currentPlayListener = null;

    private final String path;
    private MediaPlayer mediaPlayer;

    public VoicePlayClickListener(String path) {
        this.path = path;
    }

    @Override
    public void onClick(View v) {
        // A second tap on the item that is playing only stops it and does not restart.
        if (isPlaying && currentPlayListener == this) {
            stopPlayVoice();
            return;
        }
        if (isPlaying && currentPlayListener != null) {
            currentPlayListener.stopPlayVoice();
        }
        playVoice();
    }

    private void playVoice() {
        mediaPlayer = new MediaPlayer();
        try {
            mediaPlayer.setDataSource(path);
            // prepare() is the blocking form, so it returns only once the source is ready to
            // start.
            mediaPlayer.prepare();
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    stopPlayVoice();
                }
            });
            isPlaying = true;
            currentPlayListener = this;
            mediaPlayer.start();
        } catch (Exception e) {
            Log.e("VoicePlayClickListener", "play " + path, e);
            stopPlayVoice();
        }
    }

    public void stopPlayVoice() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        // Only the current owner clears the shared flags, so releasing a player that is no longer
        // current leaves another item's playing state intact.
        if (currentPlayListener == this) {
            isPlaying = false;
            currentPlayListener = null;
        }
    }
}
