/*
 * Shows a record button over a full-screen backdrop, uploads a finished recording to object
 * storage, and hands the outcome back to the caller through setResult with result code 1. When
 * recording ends, a loading dialog appears and uploadRecord starts the upload.
 * RecordUploadCallback then either returns flag "1" with the public URL and the whole-second
 * length and finishes, or shows a toast and closes the dialog while the activity stays open.
 * Tapping the backdrop returns flag "0" and finishes.
 */
package com.cyridor.app.activity.publish;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.OSS;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.callback.OSSProgressCallback;
import com.alibaba.sdk.android.oss.model.OSSRequest;
import com.alibaba.sdk.android.oss.model.OSSResult;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.alibaba.sdk.android.oss.model.PutObjectResult;
import com.cyridor.app.R;
import com.cyridor.app.TimeApplication;
import com.cyridor.app.activity.BaseAcivity;
import com.cyridor.app.recordvoice.AudioRecordButton;
import com.cyridor.app.utils.OSSInitialize;
import com.cyridor.app.utils.ToastUtil;
import com.cyridor.app.utils.UpLoadUtil;

public class RecordManagerActivity extends BaseAcivity  {

    private FrameLayout rootLayout;
    private AudioRecordButton recordButton;
    AlertDialog loadingDialog;
    TextView loadingText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.act_record_manager);
		rootLayout = (FrameLayout) findViewById(R.id.act_record_manager_rl);
		recordButton = (AudioRecordButton) findViewById(R.id.audio_btn);
        // The dialog is built once with a custom view, and loadingText is kept so its message can
        // be changed before each show.
        loadingDialog = new AlertDialog.Builder(this).create();
        View view = LayoutInflater.from(RecordManagerActivity.this).inflate(R.layout.dialog_logining, null);
        loadingText = (TextView) view.findViewById(R.id.tv_proess);
        loadingText.setText(getString(R.string.loading));
        loadingDialog.setView(view);
		rootLayout.setOnClickListener(new BackdropCancelClickListener(this));

		recordButton.setAudioFinishRecorderListener(new RecordFinishListener(this));
	}

    /**
     * A new OSS client is made for each upload and passed to RecordUploadCallback, which uses
     * it to build the public URL for the same fileName.
     */
    final void uploadRecord(final String pathName,final String fileName,final int length) {
        final OSS oss = new OSSInitialize(TimeApplication.getInstance().getApplicationContext()).createClient();
        final OSSProgressCallback<PutObjectRequest> progressCallback = new RecordUploadProgressCallback(this);
        UpLoadUtil.uploadToGiftBucket(getApplicationContext(), fileName, pathName, progressCallback, new RecordUploadCallback(this, oss, fileName, length));
    }

	static class BackdropCancelClickListener implements View.OnClickListener {

		final RecordManagerActivity activity;

		BackdropCancelClickListener(RecordManagerActivity activity) {
			this.activity = activity;
		}

		public void onClick(View v) {
			Intent i = new Intent();
			// On cancel the result carries flag "0" and no url or length extras, still under
			// result code 1, so callers must read flag to tell a cancel from a success.
			i.putExtra("flag", "0");
			activity.setResult(1, i);
			activity.finish();
		}
	}

	static class RecordFinishListener implements AudioRecordButton.AudioFinishRecorderListener {

		final RecordManagerActivity activity;

		RecordFinishListener(RecordManagerActivity activity) {
			this.activity = activity;
		}

		public void onFinished(float seconds, String filePath) {
			// Null or empty paths are ignored, with no dialog and no upload.
			if (filePath!=null && !"".equals(filePath)) {
                activity.loadingText.setText("录音上传中...");
                activity.loadingDialog.show();
                // The file name is the current time in milliseconds as a string. Seconds are
                // truncated toward zero, so 3.8 becomes a length of 3.
                activity.uploadRecord(filePath,System.currentTimeMillis()+"",(int) seconds);
            }
		}
	}

	static class RecordUploadProgressCallback implements OSSProgressCallback {

		final RecordManagerActivity activity;

		RecordUploadProgressCallback(RecordManagerActivity activity) {
			this.activity = activity;
		}

		public void onProgress(Object object, long currentSize, long totalSize) {
			this.reportProgress((PutObjectRequest) object, currentSize, totalSize);
		}

		// Upload progress is not shown.
		public void reportProgress(PutObjectRequest request, long currentSize, long totalSize) {
		}
	}

	static class RecordUploadCallback implements OSSCompletedCallback {

		final RecordManagerActivity activity;
		final OSS oss;
		final String fileName;
		final int length;

		RecordUploadCallback(RecordManagerActivity activity, OSS oss, String fileName, int length) {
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

		public void handleSuccess(PutObjectRequest request, PutObjectResult result) {
			// The URL is built from the "timegift" bucket name and the same fileName used for the
			// upload.
			String url = UpLoadUtil.getPublicUrl(oss, "timegift", fileName);
			if (activity.loadingDialog != null) {
				activity.loadingDialog.dismiss();
			}
			Intent i = new Intent();
			i.putExtra("flag", "1");
			i.putExtra("url", url);
			// The length goes back as a string extra, for example "3", not as an int.
			i.putExtra("length", length + "");
			activity.setResult(1, i);
			activity.finish();
		}

		/**
		 * On failure no result is set and the activity stays open. Only the toast and the dialog
		 * dismissal happen.
		 */
		public void handleFailure(PutObjectRequest request,
				ClientException clientException, ServiceException serviceException) {
			ToastUtil.show(activity.getApplicationContext(), R.string.failed_to_save_doc_to_server);
			if (activity.loadingDialog != null) {
				activity.loadingDialog.dismiss();
			}
		}
	}
}
