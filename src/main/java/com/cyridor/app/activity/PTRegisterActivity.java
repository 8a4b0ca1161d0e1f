/*
 * Registers a new account by phone number, SMS code and password, then signs the new user in and
 * opens the next screen. Text watchers copy each field into a String field as the user types, and
 * onClick reads those fields. Registration runs as a chain of callbacks: signup, then login with
 * the same hashed password, then login(HubUser), which caches profile data locally and logs into
 * chat. Only a successful chat login starts PTOptionalActivity. A static chat-message listener may
 * record a new-user reward fee, which is then passed on as an intent extra.
 */
package com.cyridor.app.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.zenmeza.android.sdk.manager.PTChatManager;
import com.zenmeza.android.sdk.model.message.PTChatMessage;
import com.zenmeza.android.sdk.network.ActionCallBack;
import com.zenmeza.baas.android.HubHandler;
import com.zenmeza.baas.android.HubResult;
import com.zenmeza.baas.android.HubUser;
import com.cyridor.app.DemoApplication;
import com.cyridor.app.R;
import com.cyridor.app.bean.LocalUserInfo;
import com.cyridor.app.utils.Pwdmd5Utils;
import com.cyridor.app.widget.TimeButton;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PTRegisterActivity extends BaseActivity implements View.OnClickListener {

	private static final String Tag ="PTRegisterActivity";

	private EditText et_phone_number;
	private EditText et_verification_code;
	private EditText et_password;

	private EditText et_recommended_number;

	private TimeButton btn_get_verification_code;
	private String phoneNumber;
	private String verificationCode;
	private String password;
	private String recommendedNumber;
	ProgressDialog dialog;

	/**
	 * Key under which a valid referrer number is stored in the user's PRIVATE scope at signup.
	 */
	private static final String Recommender = "recommender";
	/**
	 * Static. It is built in onCreate when absent, and removed and cleared again in onDestroy.
	 * The anonymous class keeps the activity that built it, and only that instance's fee gets set.
	 */
	private static PTChatManager.OnChatMessageChangeListener msgReceivedListener;
	/**
	 * Compared with a message's "desc" attribute, and also used as the intent extra key that
	 * carries the fee.
	 */
	private String NewRewardKey = "reg_bonus"; //新用户奖励 key
	/**
	 * Stays 0.0 unless a matching reward message arrives; at 0.0 no extra is added when
	 * PTOptionalActivity is opened.
	 */
	private double fee;
	private Map<String, String> map;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register_pt);

		dialog = new ProgressDialog(this);
		init(savedInstanceState);
		initChatMessageChangeListener();

	}

	private void init(Bundle savedInstanceState) {

		LinearLayout ll_user_agreement = (LinearLayout) findViewById(R.id.ll_user_agreement);
		ll_user_agreement.setOnClickListener(this);
		RelativeLayout btn_return = (RelativeLayout) findViewById(R.id.btn_return);
		btn_return.setOnClickListener(this);
		Button btn_register = (Button) findViewById(R.id.btn_register);
		btn_register.setOnClickListener(this);
		btn_get_verification_code = (TimeButton) findViewById(R.id.btn_get_verification_code);
		// TimeButton gets the saved state here and its onDestroy in onDestroy(), so the two calls
		// pair up over the activity's life.
		btn_get_verification_code.onCreate(savedInstanceState);
		// Sets the button text used before and after a request, and a length of 30 * 1000 = 30000.
		btn_get_verification_code.setTextAfter(getResources().getString(R.string.again_obtain)).setTextBefore(getResources().getString(R.string.obtain_auth_code)).setLenght(30 * 1000L);
		btn_get_verification_code.setOnClickListener(this);
		et_phone_number = (EditText) findViewById(R.id.et_phone_number);
		et_phone_number.setInputType(InputType.TYPE_CLASS_PHONE);

		et_phone_number.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Runs on every edit. It stores the current text and enables the code button only
				// while that text matches isPhoneNumber, for example 11 digits starting with 1;
				// the text colour switches with the enabled state.
				phoneNumber = et_phone_number.getText().toString();

				if(phoneNumber!=null){
					boolean isPhoneNumber =isPhoneNumber(phoneNumber);
					if(isPhoneNumber==true){
						btn_get_verification_code.setEnabled(true);
						btn_get_verification_code.setTextColor(getResources().getColor(R.color.body_time_grey_bg));
					}else
					{
						btn_get_verification_code.setEnabled(false);
						btn_get_verification_code.setTextColor(getResources().getColor(R.color.login_text_hint_bg));
					}
				}


			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});
		et_verification_code = (EditText) findViewById(R.id.et_verification_code);
		// Unlike the password, the code is stored untrimmed.
		et_verification_code.setInputType(InputType.TYPE_CLASS_PHONE);
		et_verification_code.addTextChangedListener(new TextWatcher() {

			@Override
			public  void onTextChanged(CharSequence s, int start,
											int before, int count) {
				verificationCode = et_verification_code.getText().toString();
				Log.i(Tag,"onTextChanged  s:"+s +"  start:"+start +"  before:"+before);

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});
		et_password = (EditText) findViewById(R.id.et_password);

		// Caps input at 12 characters, the same upper bound that isNumeric accepts.
		et_password.setFilters(new InputFilter[]{new InputFilter.LengthFilter(12)});
		et_password.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start,
					int before, int count) {
				// Stored trimmed, so leading or trailing spaces are not part of the password that
				// is checked and hashed.
				password = et_password.getText().toString().trim();

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}
			@Override
			public void afterTextChanged(Editable s) {

			}
		});
		et_recommended_number = (EditText) findViewById(R.id.et_recommended_number);
		et_recommended_number.setInputType(InputType.TYPE_CLASS_PHONE);
		// The 11-character limit matches the length that isPhoneNumber requires.
		et_recommended_number.setFilters(new InputFilter[]{new InputFilter.LengthFilter(11)});
		et_recommended_number.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start,
					int before, int count) {
					recommendedNumber = et_recommended_number.getText().toString().trim();
					Log.i(Tag,"onTextChanged  s:"+s +"  start:"+start +"  before:"+before+"   recommendedNumber:"+recommendedNumber);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});
	}


	/**
	 * Attaches one shared listener to PTChatManager. The listener is built only when the static
	 * field is null, so a second instance created before onDestroy reuses the first instance's
	 * listener.
	 */
	private void initChatMessageChangeListener(){

		PTChatManager chatManager = PTChatManager.getInstance(this
				.getApplicationContext());

		if(msgReceivedListener == null){
			msgReceivedListener = new PTChatManager.OnChatMessageChangeListener(){

				@Override
				public void OnChatMessageChanged(PTChatMessage msg,
												 boolean isGroup) {
					Log.i(Tag, "OnChatMessageChanged msg=  " + msg);

					PTChatManager ptChatManager = PTChatManager.getInstance(DemoApplication.getInstance());

					// Only messages that PTChatManager reports through isSkipDBPushMessage are
					// inspected. Of those, only ones with an ext string and a desc equal to
					// NewRewardKey set fee.
					if ((msg != null
							&& ptChatManager.isSkipDBPushMessage(msg)
					)){


						if (msg != null && msg.getExtString() != null) {
							String desc = msg.getExtendStringAttribute("desc");
							if(NewRewardKey.equals(desc)){
								Log.i(Tag, "新用户奖励   ");
								// Each matching message overwrites fee, so the last one received
								// wins.
								fee = msg.getExtendDoubleAttribute("fee");
							}
						}
					}
				}
			};
		}
		chatManager.addChatMessageChangedListener(msgReceivedListener);
	}

	@Override
	public void onClick(View v) {
		int i = v.getId();
		switch (i) {
			case R.id.btn_return:
				finish();
				break;

			case R.id.btn_get_verification_code:
				// phoneNumber stays null until the phone field is first edited, so an untouched
				// field shows the input hint.
				if(phoneNumber!=null){
					// Uses the same isPhoneNumber rule that enables the button.
					boolean isMobile =isPhoneNumber(phoneNumber);
					if(isMobile==true){
						// Requests a signup code. Any failure result, whatever its cause, shows
						// the already-registered message; success shows nothing.
						HubUser.withUserPhone(phoneNumber).getSignupAuthcode(new HubHandler<HubUser>() {

							@Override
							public void handle(HubResult<HubUser> hr) {
								Log.e(Tag, hr.toString());
								if(!hr.isSuccess()){
									Log.i(Tag, hr.error().getMessage());
									Toast.makeText(PTRegisterActivity.this,getResources().getString(R.string.phone_number_already_register), Toast.LENGTH_SHORT).show();
								}
							}
						});
					}else
					{
						Toast.makeText(this, getResources().getString(R.string.please_input_phone_hint), Toast.LENGTH_SHORT).show();
					}
				}
				else {
					Toast.makeText(this, getResources().getString(R.string.please_input_phone_hint), Toast.LENGTH_SHORT).show();
				}

				break;

			case R.id.btn_register:
				// Each value stays null until its field is first edited, so an untouched field
				// fails here. A field that was edited and then emptied passes as "", and an empty
				// password then fails isNumeric.
				if(password!=null&&phoneNumber!=null&&verificationCode!=null)
				{
					// isNumeric accepts 6 to 12 ASCII letters or digits. For example, "abc123"
					// passes, while "abc12" and "abc 123" fail.
					boolean way = isNumeric(password);

					if(way==true)
					{
						dialog.setMessage(getResources().getString(R.string.registers));
						dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
						// The dialog stays up across the async chain, and each failure branch and
						// the final success dismiss it.
						dialog.show();
						final HubHandler<HubUser> mHubHandler = new HubHandler<HubUser>() {

							@Override
							public void handle(HubResult<HubUser> hr) {
								Log.d(Tag, "hubResult=" + hr.toString());
								if (hr.isSuccess()) {
									Log.d(Tag, "注册成功");
									// A successful signup chains straight into login with the
									// plain password; login hashes it the same way as the signup
									// call below.
									login(phoneNumber, password);
								} else {
									dialog.dismiss();
									// 注册失败
									String errorHub;
									// The error text is picked by substring of the message,
									// checked in order. For example, a message containing "Read
									// timed out" shows server_read_timed_out2, and anything
									// unmatched falls back to register_fail.
									if(hr.error().getMessage().contains("Read timed out")){
										errorHub = getResources().getString(R.string.server_read_timed_out2);
									}else if(hr.error().getMessage().contains("No address associated with hostname")){
										errorHub = getResources().getString(R.string.server_on_net2);
									}
									else if(hr.error().getMessage().contains("Could not parse server response")){
										errorHub = getResources().getString(R.string.server_not_response2);
									}
									else{
										errorHub = getResources().getString(R.string.register_fail);
									}
									Toast.makeText(PTRegisterActivity.this, errorHub, Toast.LENGTH_SHORT).show();
									Log.d(Tag, hr.error().toString());
								}
							}
						};
						HubUser user = HubUser.withUserPhone(phoneNumber);
						// The referrer is attached only when it passes isPhoneNumber. A partial or
						// empty number is dropped and signup still goes ahead.
						if(recommendedNumber != null && isPhoneNumber(recommendedNumber)){
							Log.i(Tag," user :"+ user.toString());
							user.getScope(HubUser.Scope.PRIVATE).put(Recommender, recommendedNumber);
						}
						// The password goes through Pwdmd5Utils.md5, the same transform login()
						// applies, so the value sent at signup matches the one used at login.
						user.signupWithPhone(phoneNumber, verificationCode, Pwdmd5Utils.md5(password), mHubHandler);

					}
					else if(way==false)
					{
						Toast.makeText(this, getResources().getString(R.string.change_password_input_password_hint), Toast.LENGTH_SHORT).show();
					}
					else{
						Toast.makeText(this, getResources().getString(R.string.please_input_correct_hint), Toast.LENGTH_SHORT).show();
					}


				}
				else{
					Toast.makeText(this, getResources().getString(R.string.please_input_correct_hint), Toast.LENGTH_SHORT).show();
				}
				break;

			case R.id.ll_user_agreement:
				startActivity(new Intent(this,UserAgreementActivity.class));
				break;


			default:
				break;
		}
	}

	/**
	 * Logs in with the phone number as the account and the hashed password. On success it sets
	 * DemoApplication.isJustLogin and hands the returned user to login(HubUser); on failure it
	 * dismisses the dialog and shows an account/password error.
	 */
	private void login(final  String accountNumber, final String password){

		HubUser.withUserPhone(accountNumber).setPassword(Pwdmd5Utils.md5(password)).login(new HubHandler<HubUser>(){

			@Override
			public void handle(HubResult<HubUser> hubResult) {

				if(hubResult.isSuccess()){
					DemoApplication.isJustLogin = true;
					Log.e(Tag, "login ok user="+hubResult.value());
					login(hubResult.value());

				}else{
					Log.e(Tag, "login error="+hubResult.error().toString());
					Log.e(Tag, "login errorMessage="+hubResult.error().getMessage());
					dialog.dismiss();
					Toast.makeText(PTRegisterActivity.this, getResources().getString(R.string.account_or_password_error), Toast.LENGTH_SHORT).show();
				}
			}});
	}

	/**
	 * Copies profile fields from the user's REGISTERED and PRIVATE scopes into LocalUserInfo, each
	 * block only when that scope is non-null, then logs into chat with the user's name and
	 * password.
	 */
	private void  login(final HubUser user){

		final PTChatManager chatMgr = PTChatManager.getInstance(getApplicationContext());

		// Stored under "hxid" no matter which scopes are present.
		LocalUserInfo.getInstance(this).setUserInfo("hxid", user.getName());
		if (user.getScope(HubUser.Scope.REGISTERED) != null) {

			String nickname = user.getScope(HubUser.Scope.REGISTERED).getString("nickname");
			String avatorUrl = user.getScope(HubUser.Scope.REGISTERED).getString("avator");
			String sex = user.getScope(HubUser.Scope.REGISTERED).getString("sex");
			String sign = user.getScope(HubUser.Scope.REGISTERED).getString("sign");

			LocalUserInfo.getInstance(this).setUserInfo("sex" ,sex);
			LocalUserInfo.getInstance(this).setUserInfo("sign" ,sign);
			LocalUserInfo.getInstance(this).setUserInfo("nick", nickname);
			if(nickname == null){
				LocalUserInfo.getInstance(this).setUserInfo("nick", null);
			}else{
				LocalUserInfo.getInstance(this).setUserInfo("nick", nickname);
			}
			if(avatorUrl == null){
				LocalUserInfo.getInstance(this).setUserInfo("avator", null);
			}else{
				LocalUserInfo.getInstance(this).setUserInfo("avator", avatorUrl);
			}
		}
		if (user.getScope(HubUser.Scope.PRIVATE) != null) {
			String privacy = user.getScope(HubUser.Scope.PRIVATE).getString("privacy");
			String region = user.getScope(HubUser.Scope.PRIVATE).getString("region");

			LocalUserInfo.getInstance(this).setUserInfo("region", region);
			if(privacy == null){
				// A missing privacy value is stored as "2", while region is stored as returned,
				// null included.
				LocalUserInfo.getInstance(this).setUserInfo("privacy", "2");
			} else{
				LocalUserInfo.getInstance(this).setUserInfo("privacy", privacy);
			}
		}



		// When chat is already connected, it is logged out first. The next screen is opened solely
		// from the login callback below.
		if(chatMgr.isConnected()){
			chatMgr.logout();
		}
		{
			chatMgr.login(user.getName(), user.getPassword(), new ActionCallBack(){


				@Override
				public void onActionPerformed(boolean  b, Object err) {

					Log.d("Login", "mqtt connect r="+ b +" | error="+err );
					if(b){
						Intent intent = new Intent();
						intent.setClass(PTRegisterActivity.this, PTOptionalActivity.class);
						// fee is read when chat login completes, so a reward message that arrives
						// after that point is not passed on.
						if(fee != 0.0){
							intent.putExtra(NewRewardKey, fee) ;
						}

						// On success the next screen is started, the dialog dismissed and this
						// activity finished, which removes registration from the back stack.
						PTRegisterActivity.this.startActivity(intent);
						dialog.dismiss();
						PTRegisterActivity.this.finish();

					} else {
						dialog.dismiss();
						Toast.makeText(PTRegisterActivity.this, getResources().getString(R.string.server_busy), Toast.LENGTH_SHORT)
								.show();	}
				}
			});

		}

	}


	/**
	 * A stricter 11-digit check that needs a 13, 15, 17 or 18 prefix; after 15 the third digit may
	 * be any digit except 4. For example, 15400000000 fails and 15500000000 passes.
	 */
	public static boolean isMobileNO(String mobiles) {
		Pattern p = Pattern.compile("^((13[0-9])|(17[0-9])|(15[^4,\\D])|(18[0-9]))\\d{8}$");
		Matcher m = p.matcher(mobiles);
		Log.e(Tag, m.matches() + "-isMobileNO--");
		return m.matches();
	}

 /**
  * Accepts exactly 11 digits starting with 1; for example, 13800000000 passes, while 10 or 12
  * digits, or a leading 2, fail. The matcher throws on null, so callers check for null first.
  */
 public static boolean isPhoneNumber(String mobiles){

		Pattern p = Pattern.compile("^(1[0-9])\\d{9}$");
		Matcher m = p.matcher(mobiles);
		Log.e(Tag, m.matches() + "-isPhoneNumber--");
		return m.matches();
	}
	public boolean isNumeric(String str){

		Pattern pattern = Pattern.compile("^[\\da-zA-Z0-9]{6,12}$");
		Matcher matcher = pattern.matcher(str);
		if(false == matcher.matches())
		{
			Log.e(Tag, "isNumeric    false ");
			return false;
		}
		else
		{
			Log.e(Tag, "isNumeric    true ");
			return true;
		}
	}

	/**
	 * Removing the listener and clearing the static field lets the next onCreate build a listener
	 * that writes to that new instance's fee.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		btn_get_verification_code.onDestroy();
		PTChatManager.getInstance(getApplicationContext()).removeChatMessageChangedListener(msgReceivedListener);
		msgReceivedListener = null;
	}
}
