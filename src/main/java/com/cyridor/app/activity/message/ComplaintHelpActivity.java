/*
 * Shows the complaint help screen with the publish theme, sets its title only when the title view
 * exists, and closes when the back image is tapped.
 */
package com.cyridor.app.activity.message;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyridor.app.R;
import com.cyridor.app.activity.BaseAcivity;

/**
 * 投诉帮助页面
 */
public class ComplaintHelpActivity extends BaseAcivity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The theme is set before setContentView, so the layout inflates with it.
		setTheme(R.style.theme_publish_pt);
		setContentView(R.layout.act_complaint_help);

		initViews();
	}
	
	private void initViews() {
		// 标题
		ImageView backImg;
		TextView titleTextView;
		backImg = (ImageView) findViewById(R.id.btn_back);
		titleTextView = (TextView) findViewById(R.id.title_text);
		if (titleTextView != null) {
			titleTextView.setText(getString(R.string.complait_help));
		}
		backImg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
