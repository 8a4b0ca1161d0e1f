/*
 * Runs through the activity handler after a voice message's delivery result: it starts playback of
 * an app resource URI and then rebuilds the chat screen. The rebuild sets up the fragment and
 * listeners, reloads the fee options and only then reloads the chat.
 */
package com.cyridor.app.activity.message;

import android.net.Uri;

import com.cyridor.app.TimeApplication;
import com.cyridor.app.manager.MediaManager;
import com.cyridor.app.utils.ConstLabel;

class PlayNotifyRunnable implements Runnable {
    final VoiceDeliveryCallback deliveryCallback;

    PlayNotifyRunnable(VoiceDeliveryCallback voiceDeliveryCallback) {
        this.deliveryCallback = voiceDeliveryCallback;
    }

    @Override
    public void run() {
        MediaManager.playUri(
                TimeApplication.getInstance().getApplicationContext(),
                Uri.parse(ConstLabel.RESOURCE_URI_PREFIX + "2131099655"),
                new PlaybackCompletionListener(this)
        );
        this.deliveryCallback.outer.chatActivity.initFragment();
        this.deliveryCallback.outer.chatActivity.initListeners();
        this.deliveryCallback.outer.chatActivity.initFeeOptions();
        this.deliveryCallback.outer.chatActivity.loadChat();
    }
}
