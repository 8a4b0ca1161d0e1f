/*
 * Runs on the UI thread after an image message's delivery result: it tells the chat manager that
 * the chat list changed, then posts a scroll-to-bottom refresh through the activity handler.
 */
package com.cyridor.app.activity.message;

import com.zenmeza.android.sdk.manager.PTChatManager;

class ChatListRefreshRunnable implements Runnable {
    final ImageDeliveryCallback deliveryCallback;

    ChatListRefreshRunnable(ImageDeliveryCallback imageDeliveryCallback) {
        this.deliveryCallback = imageDeliveryCallback;
    }

    @Override
    public void run() {
        PTChatManager.getInstance(this.deliveryCallback.outer.chatActivity.getApplicationContext()).OnChatListChanged();
        this.deliveryCallback.outer.chatActivity.handler.post(new ScrollToBottomRunnable(this));
    }
}
