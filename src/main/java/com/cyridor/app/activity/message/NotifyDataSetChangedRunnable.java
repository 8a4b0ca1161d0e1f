/*
 * Handler-posted task that redraws the static message adapter after a voice upload fails, so the
 * failed status is shown.
 */
package com.cyridor.app.activity.message;

class NotifyDataSetChangedRunnable implements Runnable {
    final VoiceUploadCallback uploadCallback;

    NotifyDataSetChangedRunnable(VoiceUploadCallback voiceUploadCallback) {
        this.uploadCallback = voiceUploadCallback;
    }

    @Override
    public void run() {
        ChatActivity.messageAdapter.notifyDataSetChanged();
    }
}
