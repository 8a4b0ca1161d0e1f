/*
 * User protocol screen that sets its title from a string resource and closes when the back button
 * is tapped.
 */
package com.cyridor.app.activity;

import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyridor.app.R;

public class UserProtocolActivity extends BaseAcivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTheme(R.style.theme_publish_pt);
		setContentView(R.layout.act_user_protocol);
		initViews();

	}

	/**
	 * 初始化控件
	 */
	private void initViews() {
		// Uses the same btn_back and title_text ids as the settings screen header.
		ImageView btnBack = (ImageView) findViewById(R.id.btn_back);
		TextView userTitle = (TextView) findViewById(R.id.title_text);
		userTitle.setText(getResources().getString(R.string.user_register));
		btnBack.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
	}

}
