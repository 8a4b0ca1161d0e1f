/*
 * Shows a back button and two rows, one to change the pay password and one to change the login
 * password. Each row opens another screen. The pay-password row first reads the locally stored
 * profile. If that profile's pay password is null or empty, an alert in the layout offers to set
 * one, launching a check screen for a result. Only a RESULT_OK reply to that request then opens
 * the pay-password screen.
 */
package com.cyridor.app.fx;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.cyridor.app.R;
import com.cyridor.app.activity.ChangeUserPasswordActivity;
import com.cyridor.app.activity.CheckPersonalInformationForPayPasswordActivity;
import com.cyridor.app.activity.SwipeBackActivity;
import com.cyridor.app.model.PTProfile;
import com.cyridor.app.ui.wallet.ForgetPayPasswordActivity;

public class ChangePasswordActivity extends SwipeBackActivity implements View.OnClickListener {
	private static final String TAG = "ChangePasswordActivity";
	private Button btn_return;
	private View waiting;
	/**
	 * Request code for the set-pay-password check; onActivityResult matches on it.
	 */
	private static final int ReqSetPayPwd = 11;

	private Handler myHandler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_change_password);
		init();
	}

	private void init() {
		waiting = (View) findViewById(R.id.waiting);
		waiting.setVisibility(View.GONE);
		btn_return = (Button) findViewById(R.id.btn_return);
		btn_return.setOnClickListener(this);
		RelativeLayout rl_change_pay_password = (RelativeLayout) findViewById(R.id.rl_change_pay_password);
		rl_change_pay_password.setOnClickListener(this);
		RelativeLayout rl_change_login_password = (RelativeLayout) findViewById(R.id.rl_change_login_password);
		rl_change_login_password.setOnClickListener(this);
	}

	@Override
	public void onClick(final View view) {
		// The clicked view is disabled and re-enabled 1350 ms later, so a fast double tap cannot
		// start the same screen twice.
		view.setEnabled(false);
		myHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				view.setEnabled(true);
			}
		}, 1350);
		int id = view.getId();
		Intent intent = new Intent();
		switch (id) {
			case R.id.btn_return:
				finish();
				break;
			case R.id.rl_change_pay_password:
				PTProfile mPTProfile = PTProfile.getLocalCurrentUserProfile();
				// A null profile skips the check and goes straight to the pay-password screen.
				if (mPTProfile != null) {
					String mPayPassword = mPTProfile.getPayPassword();
					// No pay password set yet: offer to set one first
					if (mPayPassword == null || mPayPassword.length() == 0) {
						final View alert_view = findViewById(R.id.alert_view);
						// The empty listener makes the alert take taps itself, so they don't fall
						// through to the rows beneath it.
						alert_view.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
							}
						});
						View alert_btn_left = findViewById(R.id.alert_btn_left);
						alert_btn_left.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								alert_view.setVisibility(View.GONE);
							}
						});
						View alert_btn_right = findViewById(R.id.alert_btn_right);
						alert_btn_right.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								Intent i = new Intent(ChangePasswordActivity.this, CheckPersonalInformationForPayPasswordActivity.class);
								startActivityForResult(i, ReqSetPayPwd);
								alert_view.setVisibility(View.GONE);
							}
						});
						alert_view.setVisibility(View.VISIBLE);

						// Leaving the switch here keeps the pay-password screen closed until
						// onActivityResult sees the reply.
						break;
					}
				}

				intent.setClass(getApplicationContext(), ForgetPayPasswordActivity.class);
				// The TitleText extra tells the pay-password screen which title to show.
				intent.putExtra("TitleText", getResources().getString(R.string.change_pay_password));
				startActivity(intent);
				break;
			case R.id.rl_change_login_password:
				intent.setClass(getApplicationContext(), ChangeUserPasswordActivity.class);
				startActivity(intent);
				break;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a successful reply to the set-pay-password request continues; a cancelled check
		// leaves the user on this menu.
		if (requestCode == ReqSetPayPwd && resultCode == RESULT_OK) {
			Intent intent = new Intent();
			intent.setClass(getApplicationContext(), ForgetPayPasswordActivity.class);
			intent.putExtra("TitleText", getResources().getString(R.string.change_pay_password));
			startActivity(intent);
		}
	}

}
