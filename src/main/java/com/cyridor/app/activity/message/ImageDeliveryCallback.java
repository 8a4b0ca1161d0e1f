package com.cyridor.app.activity.message;

import com.zenmeza.android.sdk.model.message.PTMessage;
import com.zenmeza.android.sdk.model.message.PTMessageDeliveryCallback;

class ImageDeliveryCallback extends PTMessageDeliveryCallback {
    final ImageUploadCallback outer;

    ImageDeliveryCallback(ImageUploadCallback imageUploadCallback) {
        this.outer = imageUploadCallback;
    }


    @Override
    public void onActionPerformed(boolean b, PTMessage.MessageStatus messageStatus) {
        // The status becomes Delivered on success, otherwise the reported status. The refresh then
        // moves onto the UI thread.
        this.outer.message.setStatus(b ? PTMessage.MessageStatus.Delivered : messageStatus);
        this.outer.chatActivity.runOnUiThread(new ChatListRefreshRunnable(this));
    }
}
