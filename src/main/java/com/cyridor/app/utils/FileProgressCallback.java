/*
 * Routes the SDK's untyped progress notification to a typed reportProgress hook for file uploads;
 * a request that is not a put-object request fails the cast with ClassCastException.
 */
package com.cyridor.app.utils;

import com.alibaba.sdk.android.oss.callback.OSSProgressCallback;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;

final class FileProgressCallback implements OSSProgressCallback {

    public void onProgress(Object request, long currentSize, long totalSize) {
        PutObjectRequest r = (PutObjectRequest) request;
        reportProgress(r, currentSize, totalSize);
    }
    public void reportProgress(PutObjectRequest request, long currentSize, long totalSize){
    };
}
