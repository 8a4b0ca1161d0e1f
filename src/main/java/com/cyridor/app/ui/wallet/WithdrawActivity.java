/*
 * Runs the wallet withdrawal screen. onCreate fills the account field from the user profile, and
 * blocks input with an alert when no pay password is set. It also loads the balance and listens
 * for "$#wallet" chat messages that push new balances. The next button validates the account and
 * amount, keeps them in fields, and opens pay-password confirmation. When that returns RESULT_OK,
 * onActivityResult saves a PTWithdraw, plays a success animation, and finishes with RESULT_OK. The
 * chat listener registered in onCreate is removed in onDestroy.
 */
package com.cyridor.app.ui.wallet;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.zenmeza.android.sdk.manager.PTChatManager;
import com.zenmeza.android.sdk.model.message.PTChatMessage;
import com.zenmeza.baas.android.HubUser;
import com.cyridor.app.DemoApplication;
import com.cyridor.app.R;
import com.cyridor.app.activity.CheckPersonalInformationForPayPasswordActivity;
import com.cyridor.app.manager.PTPayManager;
import com.cyridor.app.model.PTPaymentAccount;
import com.cyridor.app.model.PTProfile;
import com.cyridor.app.model.PTWithdraw;

import java.text.DecimalFormat;
import java.util.List;

// 提现

public class WithdrawActivity extends Activity {
	/**
	 * Request code for pay-password confirmation; the withdrawal is submitted only when this
	 * request comes back with RESULT_OK.
	 */
	private static final int ReqPwd = 100;
	/**
	 * Request code for setting a pay password; any result other than RESULT_OK from it closes this
	 * screen.
	 */
	private static final int ReqSetPayPwd = 11;

	
	/**
	 * Set only when the no-pay-password alert disables the inputs; onResume clears it and restores
	 * focusability once.
	 */
	private boolean toHideKeyboard = false;
	/**
	 * Replaced by refreshAccountList with the accounts PTPayManager returns.
	 */
	private List<PTPaymentAccount> list;
	private PTPaymentAccount selectedAccount;
	private View btnNext;

	/**
	 * Kept in a field so onDestroy can unregister the same instance that onCreate added.
	 */
	private PTChatManager.OnChatMessageChangeListener msgReceivedListener;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_withdraw);
		// Cancelled is the default result; only the success-animation path in onActivityResult
		// sets RESULT_OK, so the caller sees OK only after a withdrawal was saved.
		this.setResult(RESULT_CANCELED);
		
		// Cached local profile. When it is absent, the profile is fetched asynchronously and only
		// the phone number is filled in, with no pay-password check on that path.
		PTProfile profile = PTProfile.getLocalCurrentUserProfile();
		if (profile != null) {
			EditText inputPhone = (EditText) findViewById(R.id.input_account);
			inputPhone.setText(profile.getPhone());
			
			String mPayPassword = profile.getPayPassword();
			// A null or empty pay password means one must be set before any withdrawal, so the
			// modal alert is shown.
			if (mPayPassword == null || mPayPassword.length() == 0) {
				final View alert_view = findViewById(R.id.alert_view);
				// The empty handler consumes taps on the overlay so they do not reach the form
				// underneath.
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
						
						WithdrawActivity.this.finish();
					}
				});
				
				View alert_btn_right = findViewById(R.id.alert_btn_right);
				alert_btn_right.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						Intent i = new Intent(WithdrawActivity.this, CheckPersonalInformationForPayPasswordActivity.class);
						// The result arrives under ReqSetPayPwd; anything but RESULT_OK finishes
						// this activity.
						WithdrawActivity.this.startActivityForResult(i, ReqSetPayPwd);
						
						alert_view.setVisibility(View.GONE);
					}
				});
				
				alert_view.setVisibility(View.VISIBLE);
				toHideKeyboard = true;
				EditText input_account = (EditText) findViewById(R.id.input_account);
				EditText input_fee = (EditText) findViewById(R.id.input_fee);
				// Making both fields unfocusable keeps the keyboard from opening behind the alert;
				// onResume turns focus back on after a delay.
				input_account.setFocusable(false);
				input_fee.setFocusable(false);
				input_account.setFocusableInTouchMode(false);
				input_fee.setFocusableInTouchMode(false);
			}
		}
		else {
			PTProfile.getCurrentUserProfile(new PTProfile.GetProfileCallback() {
				
				@Override
				public void getProfileCallback(PTProfile profile) {
					if (profile != null) {
						EditText inputPhone = (EditText) findViewById(R.id.input_account);
						inputPhone.setText(profile.getPhone());
					}
				}
			});
		}
		
		// 获取账户余额
		refreshAccountBalance();
		
		// The balance can also arrive as a chat message from the "$#wallet" sender with a "wallet"
		// attribute. It is formatted like refreshAccountBalance does, so 12.5 becomes "￥12.50".
		msgReceivedListener = new PTChatManager.OnChatMessageChangeListener() {
			
			@Override
			public void OnChatMessageChanged(PTChatMessage chatMessage, boolean received) {
				if (chatMessage != null  && "$#wallet".equals(chatMessage.getFrom()) 
 							&& chatMessage.hasExtendAttribute("wallet") ) {
					final double wallet = chatMessage.getExtendDoubleAttribute("wallet");
					
					// The listener is not assumed to run on the UI thread, so the TextView update
					// is posted there.
					runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							TextView account_balance = (TextView) findViewById(R.id.account_balance);
							account_balance.setText(new DecimalFormat("￥#0.00").format(wallet));
						}
					});
				}
				
			}
		};
		
		PTChatManager chatManager = PTChatManager
				.getInstance(DemoApplication.getInstance());
		chatManager.addChatMessageChangedListener(msgReceivedListener);
		
		View btn_explain = findViewById(R.id.btn_explain);
		btn_explain.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				final View explain_layout = findViewById(R.id.explain_layout);
				// Tapping anywhere on the explanation overlay hides it again.
				explain_layout.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						explain_layout.setVisibility(View.GONE);
					}
				});
				explain_layout.setVisibility(View.VISIBLE);
			}
		});

		Button btnBack = (Button) findViewById(R.id.btn_back);
		btnBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				WithdrawActivity.this.finish();
			}
		});
		

		btnNext = findViewById(R.id.btn_next);
		btnNext.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// 隐藏软键盘
				((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE))
						.hideSoftInputFromWindow(arg0
								.getWindowToken(),
								InputMethodManager.HIDE_NOT_ALWAYS);

				// Withdrawal needs a logged-in HubUser; without one, only a toast is shown.
				HubUser user = HubUser.current();
				if (user == null) {
					// 请先登录
					DemoApplication.showToast(WithdrawActivity.this, R.string.login_first,true);

					return;
				}

				EditText inputPhone = (EditText) findViewById(R.id.input_account);
				// The account is whatever is in the field; it is prefilled with the profile phone
				// but stays editable.
				String account = inputPhone.getText().toString();
				if (account == null || account.length() == 0) {
					// 请输入提现账户
					DemoApplication.showToast(WithdrawActivity.this,
							R.string.please_fill_in_account,true);
					return;
				}

				EditText payFee = (EditText) findViewById(R.id.input_fee);
				String fee = payFee.getText().toString();
				if (fee == null || fee.length() == 0) {
					DemoApplication.showToast(WithdrawActivity.this,
							R.string.please_input_fee_2,true);
					return;
				}
				
				double withdrawFee = 0;
				// Non-numeric text such as "abc" lands in the catch and gets the same toast as an
				// empty amount.
				try {
					withdrawFee = Double.parseDouble(fee);
				}
				catch (Exception e) {
					DemoApplication.showToast(WithdrawActivity.this, R.string.please_input_fee_2,true);
					return;
				}
				
				// Only amounts in (0, 3000] pass. For example, 3000 goes through, while 3000.01
				// gets the explanation toast and 0 or -5 get the amount prompt.
				if (withdrawFee <= 0) {
					DemoApplication.showToast(WithdrawActivity.this,
							R.string.please_input_fee_2, true);
					return;
				} else if (withdrawFee > 3000) {
					DemoApplication.showToast(WithdrawActivity.this,
							R.string.withdraw_explain_4, false);
					return;
				}

				// These are stored in fields because the password screen's result comes back later
				// in onActivityResult, which reads them.
				mAccount = account;
				mWithdrawFee = withdrawFee;
				
				Intent i = new Intent(WithdrawActivity.this, PayPasswordConfirmActivity.class);
				WithdrawActivity.this.startActivityForResult(i, ReqPwd);
			
			}

		});
	}
	
	@Override
	protected void onDestroy() {
		PTChatManager chatManager = PTChatManager
				.getInstance(DemoApplication.getInstance());
		// Unregistering stops balance pushes from touching views after the activity is gone.
		chatManager.removeChatMessageChangedListener(msgReceivedListener);
		msgReceivedListener = null;
		
		super.onDestroy();
	}
	
	/**
	 * Written by the next-button handler just before the password screen is launched, and read
	 * when its result returns.
	 */
	private String mAccount;
	private double mWithdrawFee;
	
	@Override
	protected void onActivityResult (int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		if (requestCode == ReqPwd) {
			// 输入密码
			if (resultCode == RESULT_OK ) {
				HubUser user = HubUser.current();
				// The logged-in user's name becomes the withdrawal's user ID.
				String userID = user.getName();


				PTWithdraw withdraw = new PTWithdraw();
				withdraw.setAccount(mAccount);
				withdraw.setFee(mWithdrawFee);
				withdraw.setUserID(userID);
				// On success the form is swapped for the finish layout and animated. On failure a
				// toast is shown and the form stays, so the user can try again.
				withdraw.saveToServer(new PTWithdraw.SaveCallback() {
					
					@Override
					public void onSaveResult(boolean success) {
						if (success) {
							runOnUiThread(new Runnable() {
								
								@Override
								public void run() {
									findViewById(R.id.main_body_layout).setVisibility(View.GONE);
									findViewById(R.id.withdraw_finish_layout).setVisibility(View.VISIBLE);
									
									// The static check image stays hidden while its rotating copy
									// animates; onAnimationEnd swaps their visibility.
									final View img_ok = findViewById(R.id.img_ok);
									img_ok.setVisibility(View.INVISIBLE);
									final View img_ok_rotating = findViewById(R.id.img_ok_rotating);
									
									Animation operatingAnim = AnimationUtils.loadAnimation(WithdrawActivity.this, R.anim.rotation_at_right_bottom);  
					 			        LinearInterpolator lin = new LinearInterpolator();  
					 			        operatingAnim.setInterpolator(lin);  
					 			    
					 			        operatingAnim.setAnimationListener(new Animation.AnimationListener() {
											@Override
											public void onAnimationStart(Animation animation) {
												
											}
											@Override
											public void onAnimationRepeat(Animation animation) {
											}
											@Override
											public void onAnimationEnd(Animation animation) {
												img_ok.setVisibility(View.VISIBLE);
												img_ok_rotating.setVisibility(View.INVISIBLE);
												
												// Once the rotation ends, the screen waits 3000 ms,
												// then reports RESULT_OK and closes.
												Handler handler = new Handler();
												handler.postDelayed(new Runnable() {
													 
										            //设置需要定时执行的代码
										            public void run() {
										            	WithdrawActivity.this.setResult(RESULT_OK);
														WithdrawActivity.this.finish();
										            	
										            }
										        }, 3000);
											}
					 			        });  
					 			        img_ok_rotating.startAnimation(operatingAnim);
									
								}
							});
						}
						else {
							// 提现失败，请重试。
							DemoApplication.showToast(WithdrawActivity.this, R.string.failed_to_withdraw, true);
						}
					}
				});
			}
		}
		else if (requestCode == ReqSetPayPwd) {
			// Backing out of setting a pay password leaves no way to withdraw, so the screen
			// closes.
			if (resultCode != Activity.RESULT_OK) {
				finish();
			}
		}
	}
	
	
	@Override
	protected void onResume () {
		super.onResume();
		
		// This runs only after the no-pay-password path, and only once, because the flag is
		// cleared right away.
		if (toHideKeyboard) {
		
			toHideKeyboard = false;
			
			// Focusability comes back 1500 ms after resume, not immediately.
			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				 
	            //设置需要定时执行的代码
	            public void run() {
	            	EditText input_account = (EditText) findViewById(R.id.input_account);
	            	EditText input_fee = (EditText) findViewById(R.id.input_fee);
	            	
	            	input_account.setFocusable(true);
	            	input_fee.setFocusable(true);
	            	input_account.setFocusableInTouchMode(true);
	            	input_fee.setFocusableInTouchMode(true);
	            }
	        }, 1500);
			
		}
	}
	

	/**
	 * Fetches the balance once, during onCreate. A failure only shows a toast, and the balance
	 * text keeps its layout default until a "$#wallet" message arrives.
	 */
	private void refreshAccountBalance() {
		PTProfile.getAccountBalance(new PTProfile.GetAccountBalanceCallback() {
			
			@Override
			public void onBalance(double balance) {
				TextView account_balance = (TextView) findViewById(R.id.account_balance);
				account_balance.setText(new DecimalFormat("￥#0.00").format(balance));
			}

			@Override
			public void onUnavailable() {
				// 获取账户余额失败
				DemoApplication.showToast(WithdrawActivity.this, R.string.failed_to_get_account_balance, true);
				
			}
		});
	}
	
	/**
	 * Replaces list with the accounts returned by PTPayManager; the posted runnable has an empty
	 * body.
	 */
	private void refreshAccountList() {
		PTPayManager.getPayAccount(new PTPayManager.GetPayAccountCallback() {
			
			@Override
			public void getPayAccountCallback(List<PTPaymentAccount> accounts) {
				list = accounts;
				runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						
					}
				});
			}
		});
	}
	
}
