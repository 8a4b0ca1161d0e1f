package com.cyridor.app.activity.publish;

import com.alibaba.sdk.android.oss.callback.OSSProgressCallback;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;

class RecordManagerActivity$3 implements OSSProgressCallback {

	final RecordManagerActivity activity;

	RecordManagerActivity$3(RecordManagerActivity activity) {
		this.activity = activity;
	}

	/**
	 * The SDK passes the request untyped. It is cast to PutObjectRequest, the only request this
	 * callback is registered for.
	 */
	public void onProgress(Object object, long currentSize, long totalSize) {
		this.reportProgress((PutObjectRequest) object, currentSize, totalSize);
	}

	// Upload progress is not shown.
	public void reportProgress(PutObjectRequest request, long currentSize, long totalSize) {
	}
}
