/*
 * Runs the pay-password recovery screen: it shows a hint with the user's phone number partly
 * masked, and offers two routes, reset via an identity check or change via the current password.
 * onCreate fills the hint from the locally cached profile, then again when the server profile
 * arrives. In parallel it fetches the identity-authentication record into myIdentityAuth and
 * statusIDCard. The forget link branches on statusIDCard: 0 or -2 opens a prompt leading to
 * identity authentication (request 100), and 1 or 2 opens the personal-information check (request
 * 111). A successful return on 111 closes this screen, and a successful return on 100 re-fetches
 * the authentication status.
 */
package com.cyridor.app.ui.wallet;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyridor.app.R;
import com.cyridor.app.activity.BaseActivity;
import com.cyridor.app.activity.CheckPersonalInformationForPayPasswordActivity;
import com.cyridor.app.activity.IdentityAuthenticationActivity;
import com.cyridor.app.model.PTIdentityAuthentication;
import com.cyridor.app.model.PTProfile;

public class ForgetPayPasswordActivity extends BaseActivity {
	
	
	/**
	 * Intent extra key that callers may set to replace the screen title; initTitle reads it.
	 */
	public final static String TitleText = "TitleText";
	
	private final static String Tag="ForgetPayPasswordActivity";
	/**
	 * Request code for the identity-authentication screen; onActivityResult re-fetches the status
	 * when it returns OK.
	 */
	private final int Request_IDCard = 100;

	
	private PTIdentityAuthentication myIdentityAuth;
	
	
	/**
	 * Copied from the authentication record's status and read by the forget-link handler. It stays
	 * 0 until the async fetch answers, and is set to 0 again when no record exists.
	 */
	private int statusIDCard = 0;
	private boolean statusSuccess;
	private PTProfile myProfile;
	private String phone;
	
	private RelativeLayout waiting;
	private FrameLayout main_view;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_forget_pay_password);
		// Leaving by the back button or any other path reports cancelled, because this screen
		// never sets RESULT_OK itself.
		setResult(RESULT_CANCELED);

		waiting = (RelativeLayout) findViewById(R.id.waiting);
		main_view =(FrameLayout) findViewById(R.id.main_view);

		waiting.setVisibility(View.VISIBLE);


		initTitle();
		
		Button btnBack = (Button) findViewById(R.id.btn_back);
		btnBack.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				ForgetPayPasswordActivity.this.finish();
			}
		});
		
		// The cached profile lets the updateView call at the end of onCreate fill the hint at
		// once. The server callback then replaces it and calls updateView again, which
		// re-registers the click listeners.
		myProfile = PTProfile.getLocalCurrentUserProfile();
		PTProfile.getCurrentUserProfile(new PTProfile.GetProfileCallback(){
			@Override
			public void getProfileCallback(PTProfile profile) {
				if(profile!=null){
					myProfile = profile;
					updateView();
				}
			}
		});

		// The waiting overlay is hidden only here, and until this reply statusIDCard stays 0, so
		// an early tap on the forget link shows the authentication prompt.
		PTIdentityAuthentication.getCurrentAuthentication(new PTIdentityAuthentication.GetCallback() {
			@Override
			public void onAuthenticationResult(PTIdentityAuthentication identityAuthentication) {
				myIdentityAuth = identityAuthentication;
				waiting.setVisibility(View.GONE);

				if (myIdentityAuth != null) {
					statusIDCard = myIdentityAuth.getStatus();
				} else {
					statusIDCard = 0;
				}
			}
		});
		
        updateView();
	}


	private void initIDCard(){
		Log.i(Tag, "initIDCard()  statusIDCard: "+statusIDCard);
		Log.i(Tag, "initIDCard()  myIdentityAuth: "+myIdentityAuth);

		switch (statusIDCard){
			default: break;
		}
	}
	
	private void initTitle() {
		String title = getIntent().getStringExtra(TitleText);
		// Titles of three characters or fewer, and a missing extra, leave the layout's own title.
		if (title != null && title.length() > 3) {
			TextView top_title = (TextView) findViewById(R.id.top_title);
			top_title.setText(title);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	/**
	 * Does nothing while myProfile is null, so neither link gets a listener until a profile
	 * exists.
	 */
	private void updateView(){
		if(myProfile!=null){
			phone = myProfile.getPhone();
			// Keeps the first and last three characters, so "13812345678" becomes "138*****678".
			// Numbers shorter than 6 characters are shown unmasked.
			if(phone!=null && phone.length()>=6){
				phone = phone.substring(0, 3)+"*****"+phone.substring(phone.length()-3, phone.length());
			}
			// A null phone fills the hint with an empty string instead of "null".
			String hintStr = String.format(getString(R.string.reset_pay_password_hint), phone==null?"":phone);

			TextView hint = (TextView)findViewById(R.id.hint);
			hint.setText(hintStr);

			TextView go_to_forget_pwd = (TextView)findViewById(R.id.go_to_forget_pwd);
			go_to_forget_pwd.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					Intent i;
					// Reads statusIDCard at click time, so a status refreshed after returning from
					// authentication takes effect without rebinding. Values other than 0, -2, 1
					// and 2 do nothing.
					switch (statusIDCard) {
						default:
							break;
						case 0:
							popWinHint();
							break;
						case 1:
							i = new Intent(ForgetPayPasswordActivity.this, CheckPersonalInformationForPayPasswordActivity.class);
							i.putExtra("IdentityAuthentication", myIdentityAuth);
							i.putExtra("Phone", phone);
							// Request 111 is shared with the modify route; onActivityResult
							// finishes this screen when either returns RESULT_OK.
							startActivityForResult(i,111);
							break;
						case -2:
							popWinHint();
							break;
						case 2:
							i = new Intent(ForgetPayPasswordActivity.this, CheckPersonalInformationForPayPasswordActivity.class);
							i.putExtra("IdentityAuthentication", myIdentityAuth);
							i.putExtra("Phone", phone);
							startActivityForResult(i,111);
							break;
					}
				}
			});

			TextView go_to_modify_pwd = (TextView)findViewById(R.id.go_to_modify_pwd);
			go_to_modify_pwd.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The modify route asks SetPayPasswordActivity to check the current password
					// first.
					Intent i = new Intent(ForgetPayPasswordActivity.this, SetPayPasswordActivity.class);
					i.putExtra("KeyCheckCurrentPassword",true);
					startActivityForResult(i, 111);
				}
			});
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(requestCode==111 && resultCode==RESULT_OK){
			finish();
		}
		// -1 is the value of Activity.RESULT_OK.
		if(requestCode==Request_IDCard && resultCode==-1){
			PTIdentityAuthentication.getCurrentAuthentication(new PTIdentityAuthentication.GetCallback() {
				@Override
				public void onAuthenticationResult(PTIdentityAuthentication identityAuthentication) {
					myIdentityAuth = identityAuthentication;
					waiting.setVisibility(View.GONE);

					if (myIdentityAuth != null) {
						statusIDCard = myIdentityAuth.getStatus();
					} else {
						statusIDCard = 0;
					}
				}
			});
		}
	}
	
	/**
	 * Builds a full-screen, focusable popup centred on main_view that asks the user to
	 * authenticate. Cancel only dismisses it; confirm opens identity authentication, passing the
	 * current record when one exists.
	 */
	private void popWinHint(){
		final PopupWindow popQuit=new PopupWindow(ForgetPayPasswordActivity.this);
		View viewQuit= LayoutInflater.from(ForgetPayPasswordActivity.this).inflate(R.layout.friend_hint_popupwindows,null);

		TextView tv_title = (TextView) viewQuit.findViewById(R.id.tv_title);
		TextView tv_bady1 = (TextView) viewQuit.findViewById(R.id.tv_bady1);

		tv_title.setText(getResources().getString(R.string.not_auth));
		tv_bady1.setText(getResources().getString(R.string.go_auth_bady));

		final LinearLayout time_ll_popup3 = (LinearLayout) viewQuit.findViewById(R.id.ll_popup);

		popQuit.setWidth(LayoutParams.MATCH_PARENT);
		popQuit.setHeight(LayoutParams.MATCH_PARENT);
		popQuit.setBackgroundDrawable(new BitmapDrawable());
		popQuit.setFocusable(true);
		popQuit.setOutsideTouchable(false);
		popQuit.setContentView(viewQuit);

		// The slide-in animation runs on the inner panel, and both buttons clear it when they
		// dismiss the popup.
		time_ll_popup3.startAnimation(AnimationUtils.loadAnimation(ForgetPayPasswordActivity.this,R.anim.activity_translate_in));
		//显示窗口
		popQuit.showAtLocation(main_view, Gravity.CENTER, 0, 0); //设置layout在PopupWindow中显示的位置
		//监听事件
		TextView tv_quit_cancel = (TextView) viewQuit.findViewById(R.id.tv_cancel);

		tv_quit_cancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				popQuit.dismiss();
				time_ll_popup3.clearAnimation();
			}
		});

		TextView tv_quit_determine = (TextView) viewQuit.findViewById(R.id.tv_determine);

		tv_quit_determine.setText(getResources().getString(R.string.go_auth));
		tv_quit_determine.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent();
				if (myIdentityAuth != null) {
					intent.putExtra("IdentityAuthentication", myIdentityAuth);
				}
				intent.setClass(ForgetPayPasswordActivity.this, IdentityAuthenticationActivity.class);
				// Uses Request_IDCard so that a successful return triggers a fresh status fetch in
				// onActivityResult.
				startActivityForResult(intent, Request_IDCard);

				popQuit.dismiss();
				time_ll_popup3.clearAnimation();
			}
		});
	}
}
