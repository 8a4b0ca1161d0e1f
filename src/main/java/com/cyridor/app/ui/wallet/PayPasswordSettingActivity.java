/*
 * Lets the current user set or change a six-character payment password stored on their PTProfile.
 * onCreate shows the locally cached profile at once, then asks for the current profile
 * asynchronously and refreshes the title, phone and code button through updateView when it
 * arrives. The code button requests an SMS code for the profile's phone through HubUser. Submit
 * checks the password length and, in demo mode, writes it into the profile and saves it. The
 * activity result stays RESULT_CANCELED unless that save succeeds.
 */
package com.cyridor.app.ui.wallet;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.zenmeza.baas.android.HubHandler;
import com.zenmeza.baas.android.HubResult;
import com.zenmeza.baas.android.HubUser;
import com.cyridor.app.DemoApplication;
import com.cyridor.app.R;
import com.cyridor.app.activity.BaseActivity;
import com.cyridor.app.activity.PTRegisterActivity;
import com.cyridor.app.model.PTProfile;
import com.cyridor.app.model.PTProfile.GetProfileCallback;
import com.cyridor.app.model.PTProfile.SaveProfileCallback;
import com.cyridor.app.widget.TimeButton;

public class PayPasswordSettingActivity extends BaseActivity{
	
	private final static String Tag = "PayPasswordSettingActivity";
	private TimeButton btn_get_verification_code;
	private PTProfile myProfile;
	/**
	 * When true, the authentication layout is hidden and submit skips the SMS-code check, saving
	 * the password directly.
	 */
	private boolean isDemo = true;
	/**
	 * Set by the submit handler and read by updatePayPassword, so it must be assigned before that
	 * call.
	 */
	private String newPwd;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_pay_password_setting);
		
		// Any exit other than a successful save, including the back button, reports
		// RESULT_CANCELED to the caller.
		this.setResult(Activity.RESULT_CANCELED);
		
		Button btnBack = (Button)findViewById(R.id.btn_back);
		btnBack.setOnClickListener(new View.OnClickListener() {		
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		// May be null; it is replaced only if the asynchronous fetch below returns a non-null
		// profile.
		myProfile = PTProfile.getLocalCurrentUserProfile();
		
		if(isDemo){
			findViewById(R.id.authentication_layout).setVisibility(View.GONE);
		}
		
		btn_get_verification_code = (TimeButton)findViewById(R.id.btn_get_verification_code);
		// Paired with the onDestroy call on this button; the 30 * 1000 passed to setLenght is
		// 30000.
		btn_get_verification_code.onCreate(savedInstanceState);
		btn_get_verification_code.setTextAfter(getResources().getString(R.string.again_obtain)).setTextBefore(
				getResources().getString(R.string.obtain_auth_code)).setLenght(30 * 1000);


		btn_get_verification_code.setOnClickListener(new View.OnClickListener() {			
			public void onClick(View v) {	
				// With no phone number the click does nothing, and updateView also disables the
				// button in that case.
				if(myProfile != null && myProfile.getPhone()!= null && myProfile.getPhone().length() > 0){
					boolean flag = PTRegisterActivity.isPhoneNumber(myProfile.getPhone());
					if(flag)
					{
						// Only failure is acted on: the error goes to handleHubException and a
						// toast is shown. Success is only logged.
						HubUser.withUserPhone(myProfile.getPhone()).getLostpasswordAuthcode(new HubHandler<HubUser> () {
			                @Override
			                public void handle(HubResult<HubUser> result) {
			            		Log.d(Tag,"get verify code r="+result.isSuccess());
			                    if (!result.isSuccess()) {
			                    	Log.d(Tag,"get verify code error="+result.error());
			                		DemoApplication.handleHubException(result.error());
			            		  	DemoApplication.showToast(PayPasswordSettingActivity.this, R.string.failed_to_obtain_verification_code, true);
			                    }
			                }
			            });
					}
					else
					{
						DemoApplication.showToast(PayPasswordSettingActivity.this, R.string.error_phone_hint, true);
					}
				}
			}
		});
		
		// A null result is ignored, so the local profile stays in use.
		PTProfile.getCurrentUserProfile(new GetProfileCallback(){
			public void getProfileCallback(PTProfile profile){
				if(profile != null){
					myProfile = profile;
					updateView();
				}
			}
			
		});
		
		View btn_submit = findViewById(R.id.btn_submit);
		btn_submit.setOnClickListener(new View.OnClickListener() {		
			@Override
			public void onClick(View v) {
				
				if(!isDemo){
					EditText input_code = (EditText)findViewById(R.id.input_code);
					String code = input_code.getText().toString();
					if(code == null || code.length() == 0){
						DemoApplication.showToast(PayPasswordSettingActivity.this, R.string.please_fill_in_sms_code, true);
						return;
					}
				}
				
				EditText input_password = (EditText)findViewById(R.id.input_password);
				newPwd = input_password.getText().toString();
				// The length must be exactly six, so "12345" and "1234567" are both rejected with
				// a toast.
				if(newPwd == null || newPwd.length() !=6){
					DemoApplication.showToast(PayPasswordSettingActivity.this, R.string.please_fill_pay_password, true);
					return;
				}
				
				if(isDemo){
					updatePayPassword();
				}
				
			}
		});
		
		// Renders the local profile now; the profile callback may call updateView again later.
		updateView();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		btn_get_verification_code.onDestroy();
	}
	
	private void updateView(){
		if(myProfile != null){
			TextView top_title = (TextView) findViewById(R.id.top_title);
		
			String payPassword = myProfile.getPayPassword();
			// A null or empty stored pay password titles the screen "set", any other value
			// "change".
			if(payPassword == null || payPassword.length() == 0){
				top_title.setText(R.string.set_password);
			}
			else{
				top_title.setText(R.string.change_password);
			}
			
			TextView phone = (TextView) findViewById(R.id.phone);
			phone.setText(myProfile.getPhone());
			if(myProfile.getPhone() != null && myProfile.getPhone().length() > 0){
				btn_get_verification_code.setEnabled(true);
			}
			else
			{
				btn_get_verification_code.setEnabled(false);
			}
		}
	}
	
	
	private void updatePayPassword(){
		// With no profile, submitting does nothing and shows no message.
		if(myProfile != null){
			// The new password is put into the in-memory profile before the save, so it stays
			// there even if the save fails.
			myProfile.setPayPassword(newPwd);
			myProfile.save(new SaveProfileCallback(){
				public void onSaved(boolean r){
					Log.i(Tag, "updatePayPassword r="+r);
					// On success the result becomes RESULT_OK and the screen closes. On failure a
					// toast is shown and the screen stays open for a retry.
					if(r){
						PayPasswordSettingActivity.this.setResult(Activity.RESULT_OK);
	                    finish();
					}else{
						DemoApplication.showToast(PayPasswordSettingActivity.this, R.string.failed_to_set_pay_pwd, true);
					}
				}
			}, true);
		}
	}
}
