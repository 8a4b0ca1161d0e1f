package com.cyridor.app.activity.message;

import com.zenmeza.android.sdk.manager.PTChatManager;
import com.zenmeza.android.sdk.model.message.PTMessage;
import com.zenmeza.android.sdk.model.message.PTMessageDeliveryCallback;

class VoiceDeliveryCallback extends PTMessageDeliveryCallback {
    final VoiceUploadCallback outer;

    VoiceDeliveryCallback(VoiceUploadCallback voiceUploadCallback) {
        this.outer = voiceUploadCallback;
    }

    @Override
    public void onActionPerformed(boolean b, PTMessage.MessageStatus messageStatus) {
        // As with text, the status is set to Delivered whatever the reported outcome. The
        // follow-up work is posted to the activity handler.
        this.outer.message.setStatus(PTMessage.MessageStatus.Delivered);
        PTChatManager.getInstance(this.outer.chatActivity.getApplicationContext()).OnChatListChanged();
        this.outer.chatActivity.handler.post(new PlayNotifyRunnable(this));
    }
}
