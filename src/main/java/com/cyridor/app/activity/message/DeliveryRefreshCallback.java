/*
 * Delivery callback that ignores both the success flag and the reported status and only redraws
 * the static message adapter; it changes no message status itself.
 */
package com.cyridor.app.activity.message;

import com.zenmeza.android.sdk.model.message.PTMessage;
import com.zenmeza.android.sdk.model.message.PTMessageDeliveryCallback;

class DeliveryRefreshCallback extends PTMessageDeliveryCallback {
    final ChatActivity chatActivity;

    DeliveryRefreshCallback(ChatActivity activity) {
        this.chatActivity = activity;
    }

    @Override
    public void onActionPerformed(boolean b, PTMessage.MessageStatus messageStatus) {
        ChatActivity.messageAdapter.notifyDataSetChanged();
    }
}
