/*
 * Runs a screen where the user types a six-digit pay password into one hidden input, which is
 * mirrored into six digit boxes shown as dots or as the digits themselves. With the
 * check-current-password extra set, the digits are first compared with the current user's stored
 * pay password through PTAsyncImageLoader.MD5, with up to three wrong tries; a match moves on to
 * new-password entry. In the new-password step, the digits are set on the profile and saved. On
 * success a success panel appears and the screen closes after two seconds with RESULT_OK. A
 * waiting overlay and refresh spinner cover each async profile call and are hidden in its
 * callback.
 */
package com.cyridor.app.ui.wallet;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.cyridor.app.DemoApplication;
import com.cyridor.app.R;
import com.cyridor.app.activity.CheckPersonalInformationForPayPasswordActivity;
import com.cyridor.app.model.PTProfile;
import com.cyridor.app.utils.DensityUtil;
import com.cyridor.app.utils.PTAsyncImageLoader;

public class SetPayPasswordActivity extends Activity {
	private static final String Tag = "PayPasswordConfirmActivity";
	/**
	 * Intent boolean extra: true starts at StepCheckCurrentPWD, while an absent or false value
	 * goes straight to StepInputNewPWD.
	 */
	public static final String KeyCheckCurrentPassword = "KeyCheckCurrentPassword";
	
	/**
	 * Values for step; updateHint and checkInputPwd compare step with equals, so step must hold
	 * one of these two strings.
	 */
	public static final String StepCheckCurrentPWD = "StepCheckCurrentPWD";
	public static final String StepInputNewPWD = "StepInputNewPWD";
	
	private boolean isCheckCurrentPassword=false;
	private String step;
	/**
	 * Allowed wrong tries. Once errorCount equals this, input() ignores typing and the alert's
	 * retry button is disabled.
	 */
	private static final int MaxError = 3;
	/**
	 * Current typed text, copied from real_input on every edit; null after clearPwd.
	 */
	private String pwdString;
	/**
	 * Copy of pwdString taken on submit in the new-password step, which saveNewPasswordToServer
	 * writes to the profile.
	 */
	private String newPassword;
	private TextView title;
	private View inputPwd1;
	private View inputPwd2;
	private View inputPwd3;
	private View inputPwd4;
	private View inputPwd5;
	private View inputPwd6;
	private TextView inputPwdTxt1;
	private TextView inputPwdTxt2;
	private TextView inputPwdTxt3;
	private TextView inputPwdTxt4;
	private TextView inputPwdTxt5;
	private TextView inputPwdTxt6;
	/**
	 * Wrong current-password tries so far; reset to 0 on a match.
	 */
	private int errorCount = 0;
	
	/**
	 * Starts as the locally cached profile and is replaced when the async fetch returns non-null;
	 * the title and hints depend on whether its pay password is empty.
	 */
	private PTProfile myProfile;
	
	/**
	 * When true the digit boxes show the actual characters through the text views; when false they
	 * show the dot views.
	 */
	private boolean isShowPwd = false;
	
	private View waitingView;
	private SwipeRefreshLayout swipe_refresh;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_set_pay_password);
		// Cancel is the default result, so leaving by the back button reports it; RESULT_OK is set
		// only after a successful save or via the alert's left button.
		setResult(RESULT_CANCELED);
		this.isCheckCurrentPassword = getIntent().getBooleanExtra(KeyCheckCurrentPassword, false);
		
		Button btnBack = (Button) findViewById(R.id.btn_back);
		btnBack.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		title = (TextView) findViewById(R.id.title);
		
		// The cached profile lets the title be set at once; the async callback may refresh it
		// later, before or after the step is chosen.
		this.myProfile = PTProfile.getLocalCurrentUserProfile();
		PTProfile.getCurrentUserProfile(new PTProfile.GetProfileCallback() {
			@Override
			public void getProfileCallback(PTProfile profile) {
				if (profile!=null) {
					myProfile = profile;
					updateTitle();
				} 
			}
		});
		
		if (this.isCheckCurrentPassword) {
			this.step = StepCheckCurrentPWD;
		} else {
			this.step = StepInputNewPWD;
		}
		// updateTitle also calls updateHint, which reads step, so this must follow the step
		// assignment.
		updateTitle();
		
		
		inputPwd1 = findViewById(R.id.input_digital_1);
		inputPwd2 = findViewById(R.id.input_digital_2);
		inputPwd3 = findViewById(R.id.input_digital_3);
		inputPwd4 = findViewById(R.id.input_digital_4);
		inputPwd5 = findViewById(R.id.input_digital_5);
		inputPwd6 = findViewById(R.id.input_digital_6);
		
		inputPwdTxt1 = (TextView) findViewById(R.id.input_digital_txt_1);
		inputPwdTxt2 = (TextView) findViewById(R.id.input_digital_txt_2);
		inputPwdTxt3 = (TextView) findViewById(R.id.input_digital_txt_3);
		inputPwdTxt4 = (TextView) findViewById(R.id.input_digital_txt_4);
		inputPwdTxt5 = (TextView) findViewById(R.id.input_digital_txt_5);
		inputPwdTxt6 = (TextView) findViewById(R.id.input_digital_txt_6);
		
		this.waitingView = findViewById(R.id.waiting);
		this.swipe_refresh = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh);
		// Places the spinner 100dp down, converted to pixels by DensityUtil.dip2px.
		this.swipe_refresh.setProgressViewOffset(false, 0, DensityUtil.dip2px(this, 100));
		this.swipe_refresh.setColorSchemeResources(android.R.color.holo_blue_light, android.R.color.holo_blue_bright);
		// An empty listener makes the waiting overlay consume taps, so views beneath it can't be
		// used while a request is pending.
		waitingView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {}
		});
		
		
		// the digit boxes only mirror the text typed into this input
		final EditText real_input = (EditText) findViewById(R.id.real_input);
		real_input.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				// Every edit forwards the whole text, so deletions shrink the boxes as well.
				input(real_input.getText().toString());
			}
		});
		
		final TextView show_password = (TextView) findViewById(R.id.show_password);
		show_password.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				isShowPwd = !isShowPwd;
				if (isShowPwd) {
					show_password.setText(R.string.hide_password);
				} else {
					show_password.setText(R.string.show_password);
				}
				
				updatePwdView();
			}
		});
		
		View btnNext = findViewById(R.id.btn_submit);
		btnNext.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// checkInputPwd ignores the tap unless exactly six characters are entered.
				checkInputPwd();
			}
		});
		
		View input_pwd_layout = findViewById(R.id.input_pwd_layout);
		// The boxes are not editable, so tapping their row refocuses the hidden input and asks for
		// the keyboard.
		input_pwd_layout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.e(Tag, "input_pwd_layout onClick");
				EditText real_input = (EditText) findViewById(R.id.real_input);
				real_input.requestFocus();
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.showSoftInput(real_input, InputMethodManager.SHOW_IMPLICIT);
			}
		});
	}

	
	@Override
	protected void onResume() {
		super.onResume();
		// Requests the keyboard for the hidden input one second after each resume, through a
		// Handler on the calling thread's looper.
		new Handler().postDelayed(new Runnable(){    
			@Override
			public void run() {
				EditText real_input = (EditText) findViewById(R.id.real_input);
				real_input.requestFocus();
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.showSoftInput(real_input, InputMethodManager.SHOW_IMPLICIT);
			}    
		}, 1000);
	}
	
	/**
	 * Chooses set or reset wording for both the title and the success text from whether the pay
	 * password is null or empty. Nothing happens while myProfile is null.
	 */
	private void updateTitle() {
		if (myProfile!=null) {
			TextView hint_ok = (TextView) findViewById(R.id.hint_ok);
			String payPassword = myProfile.getPayPassword();
			if (payPassword==null || payPassword.length()==0) {
				title.setText(R.string.set_pay_password);
				hint_ok.setText(R.string.set_pay_password_successfully);
			} else {
				title.setText(R.string.reset_pay_password);
				hint_ok.setText(R.string.reset_pay_password_successfully);
			}
			updateHint();
		}	
	}
	
	/**
	 * In the new-password step, fill_new_password_2 is used when there is no pay password or no
	 * profile yet; otherwise fill_new_password is used.
	 */
	private void updateHint() {
		if (this.step!=null) {
			TextView hint = (TextView) findViewById(R.id.hint);
			if (this.step.equals(StepCheckCurrentPWD)) {
				hint.setText(R.string.fill_current_password);
			} else if (this.step.equals(StepInputNewPWD)) {
				if (myProfile!=null) {
					String payPassword = myProfile.getPayPassword();
					if (payPassword==null || payPassword.length()==0) {
						hint.setText(R.string.fill_new_password_2);
					} else {
						hint.setText(R.string.fill_new_password);
					}
				} else {
					hint.setText(R.string.fill_new_password_2);
				}
				
			}
		}
	}
	
	/**
	 * Acts only when errorCount > 0, so the call after a match does nothing. It hides the keyboard
	 * and shows a modal alert with the remaining tries; for example, after the second miss it
	 * shows 3 - 2 = 1.
	 */
	private void updateErrorInfo() {
		if (errorCount>0) {
			EditText real_input = (EditText) findViewById(R.id.real_input);
			real_input.clearFocus();
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(real_input.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			final View alert_view = findViewById(R.id.alert_view);
			// An empty listener makes the alert consume taps on the views beneath it.
			alert_view.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
				}
			});
			
			TextView alert_title = (TextView) findViewById(R.id.alert_title);
			alert_title.setText(String.format(getString(R.string.error_pay_password_hint), ""+(MaxError-errorCount)));
			
			View alert_btn_left= findViewById(R.id.alert_btn_left);
			// The left button always offers a way out: it opens
			// CheckPersonalInformationForPayPasswordActivity and finishes this screen with
			// RESULT_OK.
			alert_btn_left.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					alert_view.setVisibility(View.GONE);
					Intent i = new Intent(SetPayPasswordActivity.this, CheckPersonalInformationForPayPasswordActivity.class);
					startActivity(i);
					setResult(RESULT_OK);
					finish();
				}
			});
			
			View alert_btn_right = findViewById(R.id.alert_btn_right);
			// On the third miss the right button is greyed and its listener is removed, leaving
			// only the left route.
			if (errorCount==MaxError) {
				TextView alert_title_right = (TextView) findViewById(R.id.alert_title_right);
				alert_title_right.setTextColor(getResources().getColor(R.color.lightgray));
				alert_btn_right.setOnClickListener(null);
			} else {
				// Below the limit, the right button closes the alert and reopens the keyboard for
				// another try.
				alert_btn_right.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						alert_view.setVisibility(View.GONE);
						EditText real_input = (EditText) findViewById(R.id.real_input);
						real_input.requestFocus();
						InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.showSoftInput(real_input, InputMethodManager.SHOW_IMPLICIT);
					}
				});
			}
			
			alert_view.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Once errorCount reaches MaxError, typed text is no longer recorded or shown.
	 */
	private void input(String value) {
		if (this.errorCount<MaxError) {
			this.pwdString = value;
			updatePwdView();
		}
	}
	
	/**
	 * Hides all twelve box views, then shows one per typed character up to six. For example, "123"
	 * with isShowPwd false shows three dot views, and with isShowPwd true shows text boxes "1",
	 * "2" and "3". Characters past the sixth are not shown.
	 */
	private void updatePwdView() {
		inputPwd1.setVisibility(View.GONE);
		inputPwd2.setVisibility(View.GONE);
		inputPwd3.setVisibility(View.GONE);
		inputPwd4.setVisibility(View.GONE);
		inputPwd5.setVisibility(View.GONE);
		inputPwd6.setVisibility(View.GONE);
		
		inputPwdTxt1.setVisibility(View.GONE);
		inputPwdTxt2.setVisibility(View.GONE);
		inputPwdTxt3.setVisibility(View.GONE);
		inputPwdTxt4.setVisibility(View.GONE);
		inputPwdTxt5.setVisibility(View.GONE);
		inputPwdTxt6.setVisibility(View.GONE);
		
		// Null or empty text leaves every box hidden.
		if (pwdString==null || pwdString.length()==0) {
			
		} else {
			int len = pwdString.length();
			if (len>=1) {
				if (isShowPwd) {
					inputPwdTxt1.setVisibility(View.VISIBLE);
					inputPwdTxt1.setText(pwdString.substring(0,1));
				} else {
					inputPwd1.setVisibility(View.VISIBLE);
				}
			} 
			if (len>=2) {
				if (isShowPwd) {
					inputPwdTxt2.setVisibility(View.VISIBLE);
					inputPwdTxt2.setText(pwdString.substring(1,2));
				} else {
					inputPwd2.setVisibility(View.VISIBLE);
				}
				
			}
			if (len>=3) {
				if (isShowPwd) {
					inputPwdTxt3.setVisibility(View.VISIBLE);
					inputPwdTxt3.setText(pwdString.substring(2,3));
				} else {
					inputPwd3.setVisibility(View.VISIBLE);
				}	
			}
			if (len>=4) {
				if (isShowPwd) {
					inputPwdTxt4.setVisibility(View.VISIBLE);
					inputPwdTxt4.setText(pwdString.substring(3,4));
				} else {
					inputPwd4.setVisibility(View.VISIBLE);
				}
			}
			if (len>=5) {
				if (isShowPwd) {
					inputPwdTxt5.setVisibility(View.VISIBLE);
					inputPwdTxt5.setText(pwdString.substring(4,5));
				} else {
					inputPwd5.setVisibility(View.VISIBLE);
				}
			}
			if (len>=6) {
				if (isShowPwd) {
					inputPwdTxt6.setVisibility(View.VISIBLE);
					inputPwdTxt6.setText(pwdString.substring(5,6));
				} else {
					inputPwd6.setVisibility(View.VISIBLE);
				}
			}
		}
	}
	
	public void clearPwd() {
		EditText real_input = (EditText) findViewById(R.id.real_input);
		// Clearing the field fires the TextWatcher, which sets pwdString to "" only while
		// errorCount < MaxError; the explicit null below covers the case at the limit, where
		// input() ignores the change.
		real_input.setText("");
		this.pwdString = null;
		updatePwdView();
	}
	
	private void checkInputPwd() {
		// Only a complete six-character entry is submitted; anything else leaves the screen
		// unchanged.
		if (this.pwdString == null || this.pwdString.length() != 6) {
			return;
		}
		
		if (this.step.equals(StepCheckCurrentPWD)) {
			this.waitingView.setVisibility(View.VISIBLE);
			this.swipe_refresh.post(new Runnable() {
				@Override
				public void run() {
					swipe_refresh.setRefreshing(true);
				}
			});
			
			// Compares against the profile returned by getCurrentUserProfile, not the cached
			// myProfile.
			PTProfile.getCurrentUserProfile(new PTProfile.GetProfileCallback() {
				@Override
				public void getProfileCallback(PTProfile profile) {
					String cipherPwd = PTAsyncImageLoader.MD5(pwdString);
					// A null profile counts as a wrong try, just like a mismatch.
					if (profile==null || !cipherPwd.equals(profile.getPayPassword())) {
						errorCount = errorCount + 1;
						updateErrorInfo();
						clearPwd();
					} else {
						// On a match the fetched profile is adopted, the step switches, the count
						// resets, the entry is cleared and masked with its label reset, and the
						// new-step hint is shown.
						myProfile = profile;
						step = StepInputNewPWD;
						errorCount =0;
						updateErrorInfo();
						isShowPwd = false;
						((TextView) findViewById(R.id.show_password)).setText(R.string.show_password);
						clearPwd();
						updateHint();
					}
					
					// The spinner and overlay are hidden after either outcome.
					swipe_refresh.post(new Runnable() {
						@Override
						public void run() {
							swipe_refresh.setRefreshing(false);
							waitingView.setVisibility(View.GONE);
						}
					});
				}
			});
		} else if (this.step.equals(StepInputNewPWD)) {
			// Kept separately because pwdString can change while the save is pending.
			this.newPassword = this.pwdString;
			this.waitingView.setVisibility(View.VISIBLE);
			this.swipe_refresh.post(new Runnable() {
				@Override
				public void run() {
					swipe_refresh.setRefreshing(true);
				}
			});
			
			// A known profile is saved at once; otherwise one is fetched first, and a null result
			// shows a failure toast and hides the overlay, staying in this step.
			if (myProfile!=null) {
				saveNewPasswordToServer();
			} else {
				PTProfile.getCurrentUserProfile(new PTProfile.GetProfileCallback() {
					@Override
					public void getProfileCallback(PTProfile profile) {
						if (profile==null) {
							DemoApplication.showToast(SetPayPasswordActivity.this, R.string.failed_to_set_pay_pwd, true);
							swipe_refresh.post(new Runnable() {
								@Override
								public void run() {
									swipe_refresh.setRefreshing(false);
									waitingView.setVisibility(View.GONE);
								}
							});
						} else {
							myProfile = profile;
							saveNewPasswordToServer();
						}
					}
				});
			}
		}
	}
	
	/**
	 * Requires myProfile to be non-null, which checkInputPwd ensures. On success it sets
	 * RESULT_OK, shows success_layout and finishes after 2000 ms; on failure it shows a toast and
	 * stays open. The spinner and overlay are hidden in both cases.
	 */
	private void saveNewPasswordToServer() {
		this.myProfile.setPayPassword(newPassword);
		this.myProfile.save(new PTProfile.SaveProfileCallback() {
			@Override
			public void onSaved(boolean r) {
				Log.i(Tag, "updatePayPassword r="+r);
				if (r) {
					setResult(RESULT_OK);
					findViewById(R.id.success_layout).setVisibility(View.VISIBLE);
					new Handler().postDelayed(new Runnable(){
						@Override
						public void run() {
							SetPayPasswordActivity.this.finish();
						}
					}, 2000);
				} else {
					DemoApplication.showToast(SetPayPasswordActivity.this, R.string.failed_to_set_pay_pwd, true);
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
