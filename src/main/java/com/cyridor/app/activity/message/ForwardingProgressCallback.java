/*
 * Upload progress listener for OSS put requests: it logs each report under the "PutObject" tag and
 * forwards it unchanged to an optional wrapped callback.
 */
package com.cyridor.app.activity.message;

import android.util.Log;

import com.alibaba.sdk.android.oss.callback.OSSProgressCallback;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;

final class ForwardingProgressCallback implements OSSProgressCallback<PutObjectRequest> {
    final OSSProgressCallback progressCallback;

    ForwardingProgressCallback(OSSProgressCallback progressCallback) {
       this.progressCallback = progressCallback;
    }

    @Override
    public void onProgress(PutObjectRequest request, long currentSize, long ttotalSize) {
       this.reportUploadProgress(request, currentSize, ttotalSize);
    }

    public void reportUploadProgress(PutObjectRequest request, long currentSize, long totalSize) {
       Log.d("PutObject", "currentSize: " + currentSize + " totalSize: " + totalSize);
       // A null wrapped callback is allowed, and progress is then only logged.
       if(this.progressCallback != null) {
          this.progressCallback.onProgress(request, currentSize, totalSize);
       }

    }
}
