/*
 * Wraps a caller's OSS completion callback for one chat-message upload. On either outcome it first
 * drops the message's pending entry in ChatActivity by message id, then forwards the arguments to
 * the wrapped callback. The stored context, key, path and progress callback serve only
 * retryUpload, which starts a fresh upload through ChatActivity.uploadFile and hands it the
 * wrapped callback, not this wrapper.
 */
package com.cyridor.app.activity.message;

import android.content.Context;
import android.util.Log;

import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.callback.OSSProgressCallback;
import com.alibaba.sdk.android.oss.model.OSSRequest;
import com.alibaba.sdk.android.oss.model.OSSResult;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.alibaba.sdk.android.oss.model.PutObjectResult;
import com.zenmeza.android.sdk.model.message.PTChatMessage;

/**
 * Completion handler for one upload. It keeps every argument so retryUpload can resend the same
 * file to the same key.
 */
final class UploadCompletedCallback implements OSSCompletedCallback {
    final PTChatMessage message;
    /**
     * May be null; both outcomes then only clear the pending entry.
     */
    final OSSCompletedCallback callback;
    final Context context;
    final String objectKey;
    final String localPath;
    final OSSProgressCallback progressCallback;

    UploadCompletedCallback(PTChatMessage message, OSSCompletedCallback callback, Context context, String objectKey, String localPath, OSSProgressCallback progressCallback) {
       this.message = message;
       this.callback = callback;
       this.context = context;
       this.objectKey = objectKey;
       this.localPath = localPath;
       this.progressCallback = progressCallback;
    }

    @Override
    public void onFailure(OSSRequest request, ClientException clientExcepion, ServiceException serviceException) {
       // As on success, the pending entry is cleared and the caller is told.
       if(this.message != null) {
        ChatActivity.removePendingMessage(this.message.getMessageID());
       }

       if(this.callback != null) {
          this.callback.onFailure(request, clientExcepion, serviceException);
       }
    }

    @Override
    public void onSuccess(OSSRequest request, OSSResult result) {
       // The casts require this wrapper to complete only put-object requests; any other request or
       // result type throws ClassCastException here.
       this.onUploadSuccess((PutObjectRequest)request, (PutObjectResult)result);
    }

    public void onUploadSuccess(PutObjectRequest request, PutObjectResult result) {
       Log.d("PutObject", "UploadSuccess");
       Log.d("ETag", result.getETag());
       Log.d("RequestId", result.getRequestId());
       // The pending entry is cleared before the caller's callback runs.
       if(this.message != null) {
        ChatActivity.removePendingMessage(this.message.getMessageID());
       }

       if(this.callback != null) {
          this.callback.onSuccess(request, result);
       }

    }

    /**
     * All three arguments are ignored, and the retry is built entirely from the fields captured at
     * construction.
     */
    public void retryUpload(PutObjectRequest request, ClientException clientException, ServiceException serviceException) {
       ChatActivity.uploadFile(this.context, this.message, this.objectKey, this.localPath, this.progressCallback, this.callback);
    }
}
