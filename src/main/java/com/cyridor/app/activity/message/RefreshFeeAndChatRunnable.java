/*
 * Handler-posted follow-up to a text message delivery: it reloads the fee options first and then
 * the chat, in that order.
 */
package com.cyridor.app.activity.message;

class RefreshFeeAndChatRunnable implements Runnable {
    final TextMessageDeliveryCallback deliveryCallback;

    RefreshFeeAndChatRunnable(TextMessageDeliveryCallback textMessageDeliveryCallback) {
        this.deliveryCallback = textMessageDeliveryCallback;
    }

    @Override
    public void run() {
        this.deliveryCallback.chatActivity.initFeeOptions();
        this.deliveryCallback.chatActivity.loadChat();
    }
}
