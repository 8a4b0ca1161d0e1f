/*
 * Shows a static help-center screen. onCreate applies a theme, inflates the layout, sets the title
 * and makes the back arrow close the activity.
 */
package com.cyridor.app.activity.personinfo;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyridor.app.R;
import com.cyridor.app.activity.BaseAcivity;

/**
 * 帮助中心
 */
public class UserHelpActivity extends BaseAcivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The theme is set after super.onCreate but before setContentView, so views inflated from
		// the layout pick up its attributes.
		setTheme(R.style.theme_publish_pt);
		setContentView(R.layout.act_user_help);
		ImageView backImg = (ImageView) findViewById(R.id.btn_back);
		TextView titleTextView = (TextView) findViewById(R.id.title_text);
		titleTextView.setText(getString(R.string.user_help_title));
		backImg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
