package com.cyridor.app.activity.publish;

import android.content.Intent;
import android.view.View;

class RecordManagerActivity$1 implements View.OnClickListener {

	final RecordManagerActivity activity;

	RecordManagerActivity$1(RecordManagerActivity activity) {
		this.activity = activity;
	}

	/**
	 * Tapping the backdrop cancels: result 1 with flag "0" and no url or length.
	 */
	public void onClick(View v) {
		Intent i = new Intent();
		i.putExtra("flag", "0");
		activity.setResult(1, i);
		activity.finish();
	}
}
