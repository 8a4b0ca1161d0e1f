/*
 * Lets the OSS client take a caller's upload progress listener directly as its put-object
 * callback.
 */
package com.cyridor.app.utils;

import com.alibaba.sdk.android.oss.callback.OSSProgressCallback;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;

/**
 * 上传进度，可直接作为 OSS 的进度回调。
 */
public interface UpLoadProgressListener extends OSSProgressCallback<PutObjectRequest> {
    @Override
    void onProgress(PutObjectRequest request, long currentSize, long totalSize);
}
