/*
 * Delivery callback for a text message: it records the outcome on the message, tells the chat
 * manager the list changed, and then posts a fee-and-chat reload to the activity handler.
 */
package com.cyridor.app.activity.message;

import com.zenmeza.android.sdk.manager.PTChatManager;
import com.zenmeza.android.sdk.model.message.PTChatMessage;
import com.zenmeza.android.sdk.model.message.PTMessage;
import com.zenmeza.android.sdk.model.message.PTMessageDeliveryCallback;

class TextMessageDeliveryCallback extends PTMessageDeliveryCallback {
    final ChatActivity chatActivity;
    final PTChatMessage message;

    TextMessageDeliveryCallback(ChatActivity activity, PTChatMessage pTChatMessage) {
        this.chatActivity = activity;
        this.message = pTChatMessage;
    }

    @Override
    public void onActionPerformed(boolean b, PTMessage.MessageStatus messageStatus) {
        // The message is marked Delivered on success, otherwise it takes the reported status.
        this.message.setStatus(b ? PTMessage.MessageStatus.Delivered : messageStatus);
        // The chat manager is told first, so the posted reload runs after the list change has been
        // reported.
        PTChatManager.getInstance(this.chatActivity.getApplicationContext()).OnChatListChanged();
        this.chatActivity.handler.post(new RefreshFeeAndChatRunnable(this));
    }
}
