/*
 * Copies image upload progress onto the message body as the fraction of bytes sent over total
 * bytes.
 */
package com.cyridor.app.activity.message;

import com.alibaba.sdk.android.oss.callback.OSSProgressCallback;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.zenmeza.android.sdk.model.msgbody.PTImageMessageBody;

class UploadProgressCallback implements OSSProgressCallback {
    final ChatActivity chatActivity;
    final PTImageMessageBody body;

    UploadProgressCallback(ChatActivity activity, PTImageMessageBody pTImageMessageBody) {
        this.chatActivity = activity;
        this.body = pTImageMessageBody;
    }

    @Override
    public void onProgress(Object o, long l, long l1) {
        updateProgress((PutObjectRequest) o, l, l1);
    }

    public void updateProgress(PutObjectRequest putObjectRequest, long j, long j2) {
        // Adding 0.0f forces float division, e.g. 512 of 2048 gives 0.25; long division would give
        // 0 until the upload finished, and a zero total gives NaN or Infinity.
        this.body.setProgress((0.0f + j) / j2);
    }
}
