/*
 * Completion listener for the playback started by PlayNotifyRunnable; it does nothing when
 * playback ends, so no cleanup happens here.
 */
package com.cyridor.app.activity.message;

import android.media.MediaPlayer;

class PlaybackCompletionListener implements MediaPlayer.OnCompletionListener {
    final PlayNotifyRunnable playNotifyRunnable;

    PlaybackCompletionListener(PlayNotifyRunnable playNotifyRunnable) {
        this.playNotifyRunnable = playNotifyRunnable;
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
    }
}
