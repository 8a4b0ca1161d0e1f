package com.zenmeza.android.sdk;

import com.zenmeza.android.sdk.model.message.PTMessage;
import com.zenmeza.android.sdk.model.message.PTMessageDeliveryCallback;

/**
 * Success or error of an SDK request.
 */
public interface PTCallBack<T> {

    void onSuccess(T result);

    void onError(int code, String info);

    /**
     * Lets a PTCallBack stand where a message delivery callback is taken (PTChat.sendMessage):
     * delivery calls onSuccess(null), a failure onError with the status' ordinal and name.
     */
    abstract class CallBackWrapper<T> extends PTMessageDeliveryCallback implements PTCallBack<T> {

        @Override
        public void onActionPerformed(boolean succeed, PTMessage.MessageStatus error) {
            if (succeed) {
                onSuccess(null);
            } else {
                PTMessage.MessageStatus status = error == null ? PTMessage.MessageStatus.DeliveryFailed : error;
                onError(status.ordinal(), status.name());
            }
        }
    }
}
