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
        // The status is set to the reported outcome. The
        // follow-up work is posted to the activity handler.
        this.outer.message.setStatus(messageStatus);
        PTChatManager.getInstance(this.outer.chatActivity.getApplicationContext()).OnChatListChanged();
        this.outer.chatActivity.handler.post(new PlayNotifyRunnable(this));
    }
}
