/*
 * Completion handler for an image file upload. On success it sends the chat message and hands the
 * delivery result to ImageDeliveryCallback; on failure it marks the message as a file delivery
 * failure and refreshes the list. The same message object is shared with the delivery callback,
 * which updates its status.
 */
package com.cyridor.app.activity.message;

import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.model.OSSRequest;
import com.alibaba.sdk.android.oss.model.OSSResult;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.alibaba.sdk.android.oss.model.PutObjectResult;
import com.zenmeza.android.sdk.manager.PTChatManager;
import com.zenmeza.android.sdk.model.message.PTChatMessage;
import com.zenmeza.android.sdk.model.message.PTMessage;

class ImageUploadCallback implements OSSCompletedCallback {
    final ChatActivity chatActivity;
    final PTChatMessage message;

    ImageUploadCallback(ChatActivity activity, PTChatMessage pTChatMessage) {
        this.chatActivity = activity;
        this.message = pTChatMessage;
    }

    @Override
    public void onSuccess(OSSRequest ossRequest, OSSResult ossResult) {
        // The upload client reports with general request and result types; these casts assume a
        // put-object upload.
        onUploadSucceeded((PutObjectRequest) ossRequest, (PutObjectResult) ossResult);
    }

    @Override
    public void onFailure(OSSRequest ossRequest, ClientException e, ServiceException e1) {
        onUploadFailed((PutObjectRequest) ossRequest, e, e1);
    }

    public void onUploadSucceeded(PutObjectRequest putObjectRequest,
                                  PutObjectResult putObjectResult) {
        ChatActivity.currentChat.sendMessage(this.message, false, new ImageDeliveryCallback(this));
    }

    public void onUploadFailed(PutObjectRequest putObjectRequest, ClientException e, ServiceException e1) {
        this.message.setStatus(PTMessage.MessageStatus.DeliveryFileFailed);
        PTChatManager.getInstance(this.chatActivity.getApplicationContext()).OnChatListChanged();
        // The adapter refresh goes through the activity handler rather than being called directly
        // from the upload callback.
        this.chatActivity.handler.post(new NotifyAdapterRunnable(this));
    }
}
