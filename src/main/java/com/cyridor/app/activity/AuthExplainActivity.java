/*
 * Shows the job-verification explanation screen from a fixed layout; its return button just
 * finishes the activity, going back to the previous screen.
 */
package com.cyridor.app.activity;

import android.os.Bundle;
import android.view.View;

import com.cyridor.app.R;

/**
 * 职位认证的说明
 */
public class AuthExplainActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_auth_explain);
		findViewById(R.id.btn_return).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
