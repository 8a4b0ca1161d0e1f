package com.cyridor.app.activity.publish;

import com.cyridor.app.recordvoice.AudioRecordButton;

class RecordManagerActivity$2 implements AudioRecordButton.AudioFinishRecorderListener {

	final RecordManagerActivity activity;

	RecordManagerActivity$2(RecordManagerActivity activity) {
		this.activity = activity;
	}

	/**
	 * A null or empty path is ignored, and no dialog is shown. The timestamp becomes the object
	 * name, and seconds is truncated, so 3.9 s is sent as 3.
	 */
	public void onFinished(float seconds, String filePath) {
		if (filePath!=null && !"".equals(filePath)) {
            activity.loadingText.setText("录音上传中...");
            activity.loadingDialog.show();
            activity.uploadRecord(filePath,System.currentTimeMillis()+"",(int) seconds);
        }
	}
}
