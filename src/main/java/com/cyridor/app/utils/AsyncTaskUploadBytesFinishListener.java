/*
 * Reduces the upload callback to the single method uploadFinish. Success forwards the URL to it,
 * while failure only logs the message unless a subclass overrides onUploadFailure.
 */
package com.cyridor.app.utils;

/**
 * 字节上传完成的回调，可直接交给 OssInterfaceUtil.uploadBytes：成功时把远程地址交给 uploadFinish。
 */
public abstract class AsyncTaskUploadBytesFinishListener implements OssInterfaceUtil.GetOssCallBack {

    public abstract void uploadFinish(String remoteUrl);

    @Override
    public void onUploadSuccess(String url) {
        uploadFinish(url);
    }

    @Override
    public void onUploadFailure(String errorMessage) {
        android.util.Log.e("UploadBytes", "upload failed: " + errorMessage);
    }
}
