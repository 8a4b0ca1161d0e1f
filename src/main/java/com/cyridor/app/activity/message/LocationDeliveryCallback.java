/*
 * Delivery callback for a location message: whatever the outcome or status, it refreshes the
 * shared static message adapter so the list redraws.
 */
package com.cyridor.app.activity.message;

import com.zenmeza.android.sdk.model.message.PTMessage;
import com.zenmeza.android.sdk.model.message.PTMessageDeliveryCallback;

class LocationDeliveryCallback extends PTMessageDeliveryCallback {
    final ChatActivity activity;

    LocationDeliveryCallback(ChatActivity activity) {
       this.activity = activity;
    }

    @Override
    public void onActionPerformed(boolean complete, PTMessage.MessageStatus status) {
       ChatActivity.messageAdapter.notifyDataSetChanged();
    }
}
