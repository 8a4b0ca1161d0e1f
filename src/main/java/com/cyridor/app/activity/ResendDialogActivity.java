/*
 * Shows a resend prompt for the position passed in the launching intent. Resend returns RESULT_OK
 * carrying that position, while cancel or any unhandled touch just finishes, leaving the default
 * RESULT_CANCELED.
 */
package com.cyridor.app.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;

import com.cyridor.app.R;

public class ResendDialogActivity extends BaseAcivity {

    public static final String EXTRA_POSITION = "position";

	private Intent intent;
	private int position ;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.act_resend_dialog);
		
		intent = getIntent();
		// Falls back to -1 when the extra is absent. The same intent is sent back by resend.
		position = intent.getIntExtra(EXTRA_POSITION, -1);
	}
	
	public void cancel(View v) {
		finish();
	}
	
	public void resend(View v) {
		intent.putExtra(EXTRA_POSITION, position);
		setResult(Activity.RESULT_OK, intent);
		finish();
	}
	
	/**
	 * Receives only touches that no view consumed, so tapping outside the handled controls closes
	 * the prompt.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		finish();
		return true;
	}
}
