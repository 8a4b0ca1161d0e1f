/*
 * Shows the complaint help layout with a back button that closes the activity.
 */
package com.cyridor.app.activity;

import android.os.Bundle;
import android.view.View;

import com.cyridor.app.R;

public class ComplainHelpActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_complain_help);

		View btnBack = this.findViewById(R.id.btn_back);
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ComplainHelpActivity.this.finish();
			}
		});
	}

}
