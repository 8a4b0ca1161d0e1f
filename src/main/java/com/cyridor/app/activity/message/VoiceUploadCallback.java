/*
 * Completion handler for a voice file upload. On success it adds the message to the current chat
 * and sends it, with VoiceDeliveryCallback receiving the delivery result; on failure it marks the
 * message as a file delivery failure, refreshes the list and shows a toast. The message object is
 * shared with the delivery callback.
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
import com.cyridor.app.TimeApplication;
import com.cyridor.app.utils.ToastUtil;

class VoiceUploadCallback implements OSSCompletedCallback {
    final ChatActivity chatActivity;
    final PTChatMessage message;

    VoiceUploadCallback(ChatActivity activity, PTChatMessage pTChatMessage) {
        this.chatActivity = activity;
        this.message = pTChatMessage;
    }

    @Override
    public void onSuccess(OSSRequest ossRequest, OSSResult ossResult) {
        // The casts assume the upload was a put-object request.
        onUploadSucceeded((PutObjectRequest) ossRequest, (PutObjectResult) ossResult);
    }

    @Override
    public void onFailure(OSSRequest ossRequest, ClientException e, ServiceException e1) {
        onUploadFailed((PutObjectRequest) ossRequest, e, e1);
    }

    public void onUploadSucceeded(PutObjectRequest putObjectRequest,
                                  PutObjectResult putObjectResult) {
        // The message is added to the chat before sending, so it is already in the chat when the
        // delivery status arrives.
        ChatActivity.currentChat.addMessage(this.message);
        ChatActivity.currentChat.sendMessage(this.message, false, new VoiceDeliveryCallback(this));
    }

    public void onUploadFailed(PutObjectRequest putObjectRequest, ClientException e, ServiceException e1) {
        this.message.setStatus(PTMessage.MessageStatus.DeliveryFileFailed);
        PTChatManager.getInstance(this.chatActivity.getApplicationContext()).OnChatListChanged();
        // Both posts go to the same handler, so the list refresh runs before the toast.
        this.chatActivity.handler.post(new NotifyDataSetChangedRunnable(this));
        // The upload reports on its own thread, so the toast is shown on the main thread.
        this.chatActivity.handler.post(new Runnable() {
            @Override
            public void run() {
                ToastUtil.showToast(TimeApplication.getInstance().getApplicationContext(), "语音发送失败");
            }
        });
    }
}
