/*
 * Adapts the untyped OSS completion callback of a file upload to an
 * OssInterfaceUtil.GetOssCallBack. A successful upload is reported as the public URL of its key in
 * OSSInitialize.bucketName, built with the held client. A failure is reported as one error string.
 */
package com.cyridor.app.utils;

import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.OSS;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.model.OSSRequest;
import com.alibaba.sdk.android.oss.model.OSSResult;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.alibaba.sdk.android.oss.model.PutObjectResult;

final class FileCompletedCallback implements OSSCompletedCallback {
    final OSS client;
    final String objectName;
    final OssInterfaceUtil.GetOssCallBack callback;

    FileCompletedCallback(OSS client, String objectName, OssInterfaceUtil.GetOssCallBack callback) {
        this.client = client;
        this.objectName = objectName;
        this.callback = callback;
    }
    public void onFailure(OSSRequest request, ClientException clientException, ServiceException serviceException) {
        // The cast throws ClassCastException if a request other than a put-object request ever
        // reaches this callback.
        PutObjectRequest r = (PutObjectRequest) request;
        handleFailure(r, clientException, serviceException);
    }
    public void onSuccess(OSSRequest request, OSSResult result) {
        PutObjectRequest r = (PutObjectRequest) request;
        PutObjectResult res = (PutObjectResult) result;
        handleSuccess(r, res);
    }

    public void handleSuccess(PutObjectRequest request, PutObjectResult result){
        // The empty-string concatenation passes the text "null" rather than null when the key is
        // missing.
        String url=UpLoadUtil.getPublicUrl(client, OSSInitialize.bucketName, ""+objectName);
        callback.onUploadSuccess(url);
    };

    public void handleFailure(PutObjectRequest request, ClientException clientException, ServiceException serviceException){
        // The client exception's text takes priority; with neither exception present, the reported
        // message is "null".
        callback.onUploadFailure(clientException != null ? clientException.toString() : String.valueOf(serviceException));
    };
}
