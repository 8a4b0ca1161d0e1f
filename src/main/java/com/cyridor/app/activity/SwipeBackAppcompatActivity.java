/*
 * A base activity that inflates a SwipeBackLayout and attaches it to itself on creation. It also
 * adds slide transitions: a slide in from the right whenever it starts another activity, and a
 * slide out to the right on back.
 */
package com.cyridor.app.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;

import com.cyridor.app.R;
import com.cyridor.app.widget.SwipeBackLayout;

/**
 * 带 ActionBar 的手势滑动返回基类
 */
public class SwipeBackAppcompatActivity extends AppCompatActivity {
	protected SwipeBackLayout layout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		layout = (SwipeBackLayout) LayoutInflater.from(this).inflate(R.layout.activity_swipebackbase, null);
		layout.attachToActivity(this);
	}

	@Override
	public void startActivity(Intent intent) {
		super.startActivity(intent);
		overridePendingTransition(R.anim.base_slide_right_in, R.anim.base_slide_remain);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// This must come after super.onBackPressed, which finishes the activity, so that it
		// replaces the exit animation.
		overridePendingTransition(R.anim.base_slide_right_enter, R.anim.base_slide_right_out);
	}
}
