package com.cyridor.app.activity.publish;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.alibaba.sdk.android.oss.OSS;
import com.alibaba.sdk.android.oss.callback.OSSProgressCallback;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.cyridor.app.R;
import com.cyridor.app.TimeApplication;
import com.cyridor.app.activity.BaseAcivity;
import com.cyridor.app.recordvoice.AudioRecordButton;
import com.cyridor.app.utils.OSSInitialize;
import com.cyridor.app.utils.UpLoadUtil;

/**
 * Records a voice clip, uploads it, and returns the outcome. The result code is 1 for both cancel
 * and success; the "flag" extra tells them apart.
 */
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
        // Built once and reused. loadingText is set again before each show.
        loadingDialog = new AlertDialog.Builder(this).create();
        View view = LayoutInflater.from(RecordManagerActivity.this).inflate(R.layout.dialog_logining, null);
        loadingText = (TextView) view.findViewById(R.id.tv_proess);
        loadingText.setText(getString(R.string.loading));
        loadingDialog.setView(view);
		rootLayout.setOnClickListener(new RecordManagerActivity$1(this));

		recordButton.setAudioFinishRecorderListener(new RecordManagerActivity$2(this));
	}

    /**
     * A new OSS client is made for each upload and passed to RecordManagerActivity$4, which uses
     * it to build the public URL for the same fileName.
     */
    final void uploadRecord(final String pathName,final String fileName,final int length) {
        final OSS oss = new OSSInitialize(TimeApplication.getInstance().getApplicationContext()).createClient();
        final OSSProgressCallback<PutObjectRequest> progressCallback = new RecordManagerActivity$3(this);
        UpLoadUtil.uploadToGiftBucket(getApplicationContext(), fileName, pathName, progressCallback, new RecordManagerActivity$4(this, oss, fileName, length));
    }

}
