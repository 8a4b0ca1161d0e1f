/*
 * Takes a six-digit pay password on an on-screen keypad and checks it against the current user's
 * profile. Each digit key calls input, which appends to pwdString, redraws the six dot views and,
 * at six digits, calls checkInputPwd. That method fetches the profile, MD5-hashes the entry and
 * compares it with the stored pay password. A match sets RESULT_OK, shows the success layout and
 * finishes after one second. A mismatch counts an error, shows the alert with the attempts left
 * and clears the entry, and after MaxError failures further digits are ignored.
 * saveNewPasswordToServer writes newPassword into myProfile and saves it, finishing on success or
 * showing a toast on failure.
 */
package com.cyridor.app.ui.wallet;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.TextView;

import com.cyridor.app.DemoApplication;
import com.cyridor.app.R;
import com.cyridor.app.activity.CheckPersonalInformationForPayPasswordActivity;
import com.cyridor.app.model.PTProfile;
import com.cyridor.app.utils.DensityUtil;
import com.cyridor.app.utils.PTAsyncImageLoader;

public class PayPasswordConfirmActivity extends Activity {
	private static final String Tag = "PayPasswordConfirmActivity";
	private static final int MaxError = 3;// 最多可以错误的次数。
	public static final String StepCheckCurrentPWD = "StepCheckCurrentPWD";
	public static final String StepInputNewPWD = "StepInputNewPWD";
	public static final String StepInputNewPWDAgain = "StepInputNewPWDAgain";

	private String step;// StepCheckCurrentPWD:检查当前用户密码
	/**
	 * Only ever incremented, so once it reaches MaxError input() ignores every digit for the rest
	 * of this screen's life.
	 */
	private int errorCount = 0;

	private View inputPwd1;
	private View inputPwd2;
	private View inputPwd3;
	private View inputPwd4;
	private View inputPwd5;
	private View inputPwd6;

	private TextView title;

	private View btn0;
	private View btn1;
	private View btn2;
	private View btn3;
	private View btn4;
	private View btn5;
	private View btn6;
	private View btn7;
	private View btn8;
	private View btn9;
	private View btnDelIcon;
	private View btnDel;
	private SwipeRefreshLayout swipe_refresh;
	private View waitingView;

	private String newPassword;
	private PTProfile myProfile;

	/**
	 * Either null or a string of 1 to 6 digits; delete can also leave it empty.
	 */
	private String pwdString;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pay_password_confirm);
		// The default result is cancelled; only a correct password or a successful save switches
		// it to RESULT_OK.
		setResult(RESULT_CANCELED);

		Button btnBack = (Button) findViewById(R.id.btn_back);
		btnBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				PayPasswordConfirmActivity.this.finish();
			}
		});

		title = (TextView) findViewById(R.id.title);

		View forget_pwd = findViewById(R.id.forget_pwd);
		forget_pwd.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.e(Tag, "forget_pwd pressed");
				Intent i = new Intent(PayPasswordConfirmActivity.this, ForgetPayPasswordActivity.class);
				startActivity(i);
			}
		});

		updateTitle();

		inputPwd1 = (View) findViewById(R.id.input_digital_1);
		inputPwd2 = (View) findViewById(R.id.input_digital_2);
		inputPwd3 = (View) findViewById(R.id.input_digital_3);
		inputPwd4 = (View) findViewById(R.id.input_digital_4);
		inputPwd5 = (View) findViewById(R.id.input_digital_5);
		inputPwd6 = (View) findViewById(R.id.input_digital_6);

		btn0 = findViewById(R.id.btn_0);
		btn1 = findViewById(R.id.btn_1);
		btn2 = findViewById(R.id.btn_2);
		btn3 = findViewById(R.id.btn_3);
		btn4 = findViewById(R.id.btn_4);
		btn5 = findViewById(R.id.btn_5);
		btn6 = findViewById(R.id.btn_6);
		btn7 = findViewById(R.id.btn_7);
		btn8 = findViewById(R.id.btn_8);
		btn9 = findViewById(R.id.btn_9);
		btnDel = findViewById(R.id.btn_del);
		btnDelIcon = findViewById(R.id.btn_del_icon);

		btn0.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				input("0");
			}
		});
		btn1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				input("1");
			}
		});
		btn2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				input("2");
			}
		});
		btn3.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				input("3");
			}
		});
		btn4.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				input("4");
			}
		});
		btn5.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				input("5");
			}
		});
		btn6.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				input("6");
			}
		});
		btn7.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				input("7");
			}
		});
		btn8.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				input("8");
			}
		});
		btn9.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				input("9");
			}
		});
		btnDel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				delete();
			}
		});
		btnDelIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				delete();
			}
		});

		waitingView = findViewById(R.id.waiting);
		swipe_refresh = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh);
		// Converts 100 dp to pixels so the refresh spinner is drawn 100 dp down from the top.
		int heightPixel = DensityUtil.dip2px(this, 100);
		swipe_refresh.setProgressViewOffset(false, 0, heightPixel);
		swipe_refresh.setColorSchemeResources(android.R.color.holo_blue_light, android.R.color.holo_blue_bright);

		// swallow clicks while the waiting overlay is shown
		waitingView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View view) {
			}
		});
	}

	/**
	 * Picks the title text from step; a null or unrecognised step leaves the layout's title
	 * unchanged.
	 */
	private void updateTitle() {
		if (step != null) {
			if (step.equals(StepCheckCurrentPWD)) {
				title.setText(R.string.fill_current_password);
			} else if (step.equals(StepInputNewPWD)) {
				title.setText(R.string.fill_new_password);
			} else if (step.equals(StepInputNewPWDAgain)) {
				title.setText(R.string.fill_new_password_again);
			}
		}
	}

	/**
	 * Shows the error alert only after at least one failure. The empty listener on alert_view
	 * consumes taps so they do not reach the keypad underneath.
	 */
	private void updateErrorInfo() {
		if (errorCount > 0) {
			final View alert_view = findViewById(R.id.alert_view);
			alert_view.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View view) {
				}
			});

			TextView alert_title = (TextView) findViewById(R.id.alert_title);
			// Fills in the remaining attempts; for example, errorCount 1 gives MaxError - 1 = "2".
			String str = String.format(getString(R.string.error_pay_password_hint), "" + (MaxError - errorCount));
			alert_title.setText(str);

			View alert_btn_left = (View) findViewById(R.id.alert_btn_left);
			alert_btn_left.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					alert_view.setVisibility(View.GONE);
					// The left button always leads to the personal-information check, whatever the
					// count.
					Intent i = new Intent(PayPasswordConfirmActivity.this,
							CheckPersonalInformationForPayPasswordActivity.class);
					startActivity(i);
				}

			});

			View alert_btn_right = (View) findViewById(R.id.alert_btn_right);
			// With no attempts left, the right button is greyed and its listener removed, so the
			// alert can only be left through the left button.
			if (errorCount == MaxError) {
				TextView alert_title_right = (TextView) findViewById(R.id.alert_title_right);
				alert_title_right.setTextColor(this.getResources().getColor(R.color.lightgray));
				alert_btn_right.setOnClickListener(null);
			} else {
				alert_btn_right.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						alert_view.setVisibility(View.GONE);
					}

				});
			}
			alert_view.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * A sixth digit is accepted and triggers the check; taps beyond six are dropped. After a
	 * correct entry the string stays at six, so further taps do nothing until finish runs.
	 */
	private void input(String value) {
		if (errorCount < MaxError) {
			if (pwdString == null) {
				pwdString = value;
			} else {
				if (pwdString.length() == 6)
					return;
				pwdString += value;
			}
			updatePwdView();
			checkInputPwd();
		}
	}

	private void delete() {
		if (pwdString == null || pwdString.length() == 0)
			return;
		// Removes only the last digit and does not re-run the check, since fewer than six digits
		// never trigger it.
		pwdString = pwdString.substring(0, pwdString.length() - 1);
		updatePwdView();
	}

	/**
	 * Hides all six dots first, then shows the first len of them; for example, len 4 shows dots 1
	 * to 4.
	 */
	private void updatePwdView() {
		inputPwd1.setVisibility(View.INVISIBLE);
		inputPwd2.setVisibility(View.INVISIBLE);
		inputPwd3.setVisibility(View.INVISIBLE);
		inputPwd4.setVisibility(View.INVISIBLE);
		inputPwd5.setVisibility(View.INVISIBLE);
		inputPwd6.setVisibility(View.INVISIBLE);

		if (pwdString == null || pwdString.length() == 0)
			return;

		int len = pwdString.length();
		if (len >= 1) {
			inputPwd1.setVisibility(View.VISIBLE);
		}
		if (len >= 2) {
			inputPwd2.setVisibility(View.VISIBLE);
		}
		if (len >= 3) {
			inputPwd3.setVisibility(View.VISIBLE);
		}
		if (len >= 4) {
			inputPwd4.setVisibility(View.VISIBLE);
		}
		if (len >= 5) {
			inputPwd5.setVisibility(View.VISIBLE);
		}
		if (len >= 6) {
			inputPwd6.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Resets the entry to null so that the next digit starts a new string in input.
	 */
	public void clearPwd() {
		pwdString = null;
		updatePwdView();
	}

	private void checkInputPwd() {
		if (pwdString != null && pwdString.length() == 6) {// 6个密码都输入了
			waitingView.setVisibility(View.VISIBLE);

			// setRefreshing is posted to the view's message queue so it runs on that queue rather
			// than inside this call.
			swipe_refresh.post(new Runnable() {

				@Override
				public void run() {
					swipe_refresh.setRefreshing(true);
				}
			});

			PTProfile.getCurrentUserProfile(new PTProfile.GetProfileCallback() {

				@Override
				public void getProfileCallback(PTProfile profile) {
					// 检查当前密码。
					String cipherPwd = PTAsyncImageLoader.MD5(pwdString);

					// The profile is fetched fresh for each attempt, and a null profile counts as
					// a wrong password.
					if (profile != null && cipherPwd.equals(profile.getPayPassword())) {
						PayPasswordConfirmActivity.this.setResult(RESULT_OK);
						View success_layout = (View) findViewById(R.id.success_layout);
						success_layout.setVisibility(View.VISIBLE);
						success_layout.setOnClickListener(new OnClickListener() {

							@Override
							public void onClick(View view) {
							}
						});

						// The one-second delay keeps the success layout visible before the screen
						// closes.
						Handler handler = new Handler();
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								finish();
							}
						}, 1000);
					} else {
						// The count is raised before updateErrorInfo so the alert shows the
						// attempts that remain after this failure.
						errorCount++;
						updateErrorInfo();
						clearPwd();
					}

					// Runs after both outcomes to stop the spinner and drop the waiting overlay.
					swipe_refresh.post(new Runnable() {

						@Override
						public void run() {
							swipe_refresh.setRefreshing(false);
							waitingView.setVisibility(View.GONE);
						}
					});

				}

			});
		}
	}

	/**
	 * Needs myProfile and newPassword to be set first, because the profile is dereferenced
	 * directly.
	 */
	private void saveNewPasswordToServer() {
		myProfile.setPayPassword(newPassword);
		myProfile.save(new PTProfile.SaveProfileCallback() {

			@Override
			public void onSaved(boolean saved) {
				Log.i(Tag, "updatePayPassword r=" + saved);
				// On success the screen returns RESULT_OK and closes. On failure it stays open
				// with a toast, and the spinner is cleared either way.
				if (saved) {
					setResult(RESULT_OK);
					PayPasswordConfirmActivity.this.finish();
				} else {
					DemoApplication.showToast(PayPasswordConfirmActivity.this, R.string.failed_to_set_pay_pwd, true);
				}

				swipe_refresh.post(new Runnable() {

					@Override
					public void run() {
						swipe_refresh.setRefreshing(false);
						waitingView.setVisibility(View.GONE);
					}
				});

			}
		}, true);

	}

}
