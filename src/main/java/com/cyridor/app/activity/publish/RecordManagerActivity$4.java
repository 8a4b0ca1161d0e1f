package com.cyridor.app.activity.publish;

import android.content.Intent;

import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.OSS;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.model.OSSRequest;
import com.alibaba.sdk.android.oss.model.OSSResult;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.alibaba.sdk.android.oss.model.PutObjectResult;
import com.cyridor.app.R;
import com.cyridor.app.utils.ToastUtil;
import com.cyridor.app.utils.UpLoadUtil;

/**
 * Completion handler for a clip upload. It holds the client, the object name and the truncated
 * length needed to build the result.
 */
class RecordManagerActivity$4 implements OSSCompletedCallback {

	final RecordManagerActivity activity;
	final OSS oss;
	final String fileName;
	final int length;

	RecordManagerActivity$4(RecordManagerActivity activity, OSS oss, String fileName, int length) {
		this.activity = activity;
		this.oss = oss;
		this.fileName = fileName;
		this.length = length;
	}

	public void onSuccess(OSSRequest object, OSSResult result) {
		this.handleSuccess((PutObjectRequest) object, (PutObjectResult) result);
	}

	public void onFailure(OSSRequest object, ClientException clientException,
			ServiceException serviceException) {
		this.handleFailure((PutObjectRequest) object, clientException,
				serviceException);
	}

	/**
	 * The URL is built for bucket "timegift" with the upload's fileName. The dialog is dismissed
	 * before finish so it is not left on a finishing window. The length is sent as a string, so 3
	 * becomes "3".
	 */
	public void handleSuccess(PutObjectRequest request, PutObjectResult result) {
		String url = UpLoadUtil.getPublicUrl(oss, "timegift", fileName);
		if (activity.loadingDialog != null) {
			activity.loadingDialog.dismiss();
		}
		Intent i = new Intent();
		i.putExtra("flag", "1");
		i.putExtra("url", url);
		i.putExtra("length", length + "");
		activity.setResult(1, i);
		activity.finish();
	}

	/**
	 * No result is set and the activity stays open, so the user can record again after the toast.
	 */
	public void handleFailure(PutObjectRequest request,
			ClientException clientException, ServiceException serviceException) {
		ToastUtil.show(activity.getApplicationContext(), R.string.failed_to_save_doc_to_server);
		if (activity.loadingDialog != null) {
			activity.loadingDialog.dismiss();
		}
	}
}
