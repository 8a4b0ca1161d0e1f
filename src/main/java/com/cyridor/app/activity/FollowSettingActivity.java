/*
 * Shows three on/off settings and saves them to shared preferences under "voice_setting",
 * "service_order" and "friends_order", each defaulting to true. initViews finds the switches and
 * attaches listeners that write each change straight back to its key. loadSettings then sets each
 * switch from its stored value, so it needs the switches found first.
 */
package com.cyridor.app.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.kyleduo.switchbutton.SwitchButton;
import com.cyridor.app.R;
import com.cyridor.app.utils.SharedPrefsUtil;

/**
 * 跟随设置
 */
public class FollowSettingActivity extends BaseAcivity {

	private SwitchButton voiceSwitch, serviceSwitch, friendsSwitch;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTheme(R.style.theme_publish_pt);
		setContentView(R.layout.activity_follow_setting);
		initViews();
		loadSettings();
	}

	/**
	 * Missing keys read as true, so a fresh install shows all three switches on.
	 */
	private void loadSettings() {
		boolean voicesetting = SharedPrefsUtil.getBoolean(getApplicationContext(), "voice_setting", true);
		boolean serivcesetting = SharedPrefsUtil.getBoolean(getApplicationContext(), "service_order", true);
		boolean friendsOrder = SharedPrefsUtil.getBoolean(getApplicationContext(), "friends_order", true);
		voiceSwitch.setChecked(voicesetting);
		serviceSwitch.setChecked(serivcesetting);
		friendsSwitch.setChecked(friendsOrder);
	}

	private void initViews() {
		ImageView backButton = (ImageView) findViewById(R.id.btn_back);
		TextView titleText = (TextView) findViewById(R.id.title_text);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});

		titleText.setText(getResources().getString(R.string.follow_order_setting));


		voiceSwitch = (SwitchButton) findViewById(R.id.btn_voice_setting);
		serviceSwitch = (SwitchButton) findViewById(R.id.btn_service_setting);
		friendsSwitch = (SwitchButton) findViewById(R.id.btn_friends_setting);

		// Each listener writes only its own key, so a change is saved as soon as the switch moves,
		// with no separate save step.
		voiceSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
				SharedPrefsUtil.putBoolean(getApplicationContext(), "voice_setting", b);
			}
		});
		serviceSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				SharedPrefsUtil.putBoolean(getApplicationContext(), "service_order", isChecked);
			}
		});
		friendsSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				SharedPrefsUtil.putBoolean(getApplicationContext(), "friends_order", isChecked);
			}
		});
	}
}
