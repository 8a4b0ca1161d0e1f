/*
 * Resets a forgotten password by phone: the user enters a number, requests an SMS code, then
 * submits that code with a new password through HubUser. A text watcher enables the code button
 * only while the phone field matches isPhoneNumber, and onClick checks the same rule again before
 * calling the server. Submit validates phone format, code length and password format in that
 * order, stopping at the first failure with a toast. The TimeButton is set up in init with the
 * saved state and released in onDestroy.
 */
package com.cyridor.app.activity;

import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.zenmeza.baas.android.HubHandler;
import com.zenmeza.baas.android.HubResult;
import com.zenmeza.baas.android.HubUser;
import com.cyridor.app.DemoApplication;
import com.cyridor.app.R;
import com.cyridor.app.utils.Pwdmd5Utils;
import com.cyridor.app.widget.TimeButton;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * <p>Description: 修改忘记密码</p>
 * 
 */
public class ForgetPasswordActivity extends SwipeBackActivity implements View.OnClickListener {

	private static final String Tag = "ForgetPasswordActivity";
    
	//返回
	private RelativeLayout btn_disturb_return;
	//手机号
	private EditText et_phone_number;
	//验证码
	private EditText et_verification_code;
	//获得验证码
	private TimeButton btn_get_verification_code;
	//密码
	private EditText et_newpassword;
	
	/**
	 * phoneNumber is written by the get-code branch of onClick; the submit branch declares locals
	 * with the same names instead of using these fields.
	 */
	private String phoneNumber;
	private String newpassword;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_forget_password);
		//初始化
		init(savedInstanceState);
		
	}
	/**
	 * 初始化定义
	 * @param savedInstanceState
	 */
	private void init(Bundle savedInstanceState) {
		//返回
		btn_disturb_return = (RelativeLayout) findViewById(R.id.btn_disturb_return);
		//监听
		btn_disturb_return.setOnClickListener(this);
		//手机号输入框
		et_phone_number = (EditText) findViewById(R.id.et_phone_number);
		et_phone_number.setInputType(InputType.TYPE_CLASS_PHONE);
		et_phone_number.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Runs on every edit. For example, eleven digits starting with 1 enable the button
				// and change its text colour, while deleting one digit disables it again. The
				// button field is assigned later in init, which works because this only fires once
				// the text changes.
				String phoneNumber = et_phone_number.getText().toString();
				if(phoneNumber!=null){
					boolean isPhoneNumber = isPhoneNumber(phoneNumber);
					if(isPhoneNumber){
						btn_get_verification_code.setEnabled(true);
						btn_get_verification_code.setTextColor(getResources().getColor(R.color.body_time_grey_bg));
					}else{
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
		
		//验证码
		et_verification_code = (EditText) findViewById(R.id.et_verification_code);
		// Its onCreate receives the activity's saved state and is paired with the onDestroy call
		// at the end of this class.
		btn_get_verification_code = (TimeButton) findViewById(R.id.btn_get_verification_code);
		//1.初始化控件实例
        btn_get_verification_code.onCreate(savedInstanceState);
  
        //2.设置倒计时结束后字体显示内容
        btn_get_verification_code.setTextAfter(getResources().getString(R.string.again_obtain)).setTextBefore(getResources().getString(R.string.obtain_auth_code)).setLenght(30 * 1000);//下一次开启时间 30 * 1000 为30秒

        btn_get_verification_code.setOnClickListener(this);
		
		//确认提交
		Button btn_submit = (Button) findViewById(R.id.btn_submit);
		//监听
		btn_submit.setOnClickListener(this);
		//密码
		et_newpassword = (EditText) findViewById(R.id.et_newpassword);
		//密码长度限制12字符之内
		et_newpassword.setFilters(new InputFilter[]{new InputFilter.LengthFilter(12)});
		
		// All three callbacks are empty; the password is only read and validated on submit.
		et_newpassword.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				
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

	@Override
	public void onClick(View view) {
		int id = view.getId();
		switch (id) {
		case R.id.btn_submit: {
			//新密码
			String newpassword = et_newpassword.getText().toString().trim();
			//验证码
			String verificationCode = et_verification_code.getText().toString().trim();
			//手机号
			String phoneNumber = et_phone_number.getText().toString().trim();
			
			// trim() never returns null, so this and the similar checks below do not fire; an
			// empty phone field reaches isPhoneNumber and gets the format message instead.
			if(phoneNumber==null){
				Toast.makeText(this, getResources().getString(R.string.please_input_phone_number), Toast.LENGTH_SHORT).show();
				return;
			}
			boolean isPhoneNumber = isPhoneNumber(phoneNumber);
			if(!isPhoneNumber){
				Toast.makeText(this, getResources().getString(R.string.phone_number_error), Toast.LENGTH_SHORT).show();
				return;
			}
			if(verificationCode==null){
				Toast.makeText(this, getResources().getString(R.string.please_fill_in_sms_code), Toast.LENGTH_SHORT).show();
				return;
			}
			// Codes of zero or one character are rejected; any code of two or more characters is
			// sent to the server.
			if(verificationCode.length()<=1){
				Toast.makeText(this, getResources().getString(R.string.verificationCode_number_error), Toast.LENGTH_SHORT).show();
				return;
			}
			if(newpassword!=null&&verificationCode!=null&&phoneNumber!=null){
				// isNumeric demands 6 to 12 letters or digits, so "abc123" passes while "abc12" or
				// "abc 123" shows the password hint.
				boolean way = isNumeric(newpassword);
				if(way){
					// The new password is passed through Pwdmd5Utils.md5 before it is sent
					// together with the phone number and code.
					HubUser.withUserPhone(phoneNumber).changePasswordByPhone(verificationCode,Pwdmd5Utils.md5(newpassword),new HubHandler<Void>() {

						@Override
						public void handle(HubResult<Void> hubResult) {
							Log.d(Tag, hubResult.toString());
							// Success closes the screen and shows a toast; failure keeps it open
							// and hands the error to DemoApplication.handleHubException.
							if(hubResult.isSuccess()){
								finish();
								Toast.makeText(ForgetPasswordActivity.this, getResources().getString(R.string.password_change_success), Toast.LENGTH_SHORT).show();
							}else{
								Toast.makeText(ForgetPasswordActivity.this, getResources().getString(R.string.password_change_defeated), Toast.LENGTH_SHORT).show();
								DemoApplication.handleHubException(hubResult.error());
							}
						}
					});
				}else{
					Toast.makeText(this, getResources().getString(R.string.change_password_input_password_hint), Toast.LENGTH_SHORT).show();
					return;
				}
			}
			break;
		}
		case R.id.btn_get_verification_code:
			phoneNumber = et_phone_number.getText().toString().trim();
			if(phoneNumber!=null){
				// Uses the same isPhoneNumber rule that enables the button.
				boolean isPhoneNumber = ForgetPasswordActivity.this.isPhoneNumber(phoneNumber);
				if(isPhoneNumber){
					HubUser.withUserPhone(phoneNumber).getLostpasswordAuthcode(new HubHandler<HubUser>() {

						@Override
						public void handle(HubResult<HubUser> hubResult) {
							Log.d(Tag, hubResult.toString());
							// A successful request shows nothing here; only failures produce a
							// toast and go to handleHubException.
							if(hubResult.isSuccess()){
								
							}else{
								Toast.makeText(ForgetPasswordActivity.this, getResources().getString(R.string.failed_to_obtain_verification_code), Toast.LENGTH_SHORT).show();
								DemoApplication.handleHubException(hubResult.error());
							}
						}
					});
				}
			}
			
			break;
			//返回 
		case R.id.btn_disturb_return:
			finish();
			break;

		default:
			break;
		}
		
	}
	    /**
	     * 判断手机号是否合理 
	     * @param mobiles 手机号
	     * @return 判断情况
	     */
		public static boolean isPhoneNumber(String mobiles){
			// Accepts exactly eleven digits whose first digit is 1: "12345678901" matches, while
			// ten digits or a leading 0 do not. The pattern is compiled on each call.
			Pattern p = Pattern.compile("^(1[0-9])\\d{9}$");
			Matcher m = p.matcher(mobiles);
			Log.e(Tag,m.matches()+"-isPhoneNumber--");
			return m.matches();
		}
		/**
		 * 密码是否为6到12位字母或数字 
		 * @param str 输入密码
		 * @return 判断情况
		 */
		public boolean isNumeric(String str){
			   // \\d already covers 0-9, so the class is letters and digits; the {6,12} bound
			   // matches the 12-character LengthFilter on the password field.
			   Pattern pattern = Pattern.compile("^[\\da-zA-Z0-9]{6,12}$");
			   Matcher isNum = pattern.matcher(str);
			   if( !isNum.matches() ){
			       Log.e(Tag,"isNumeric    false ");
			       return false; 
			   }
			   Log.e(Tag,"isNumeric    true ");
			   return true;
			}
		/** 
		     * 判断手机号码是否合理 
		     * 
		     * @param mobiles 
		     * */  
		    public static boolean isMobileNO(String mobiles) {  
		        // Checks the second and third digits more narrowly than isPhoneNumber: 13 followed
		        // by any digit, 15 by any digit but 4, or 180 and 185 to 189, each followed by
		        // eight digits.
		        Pattern p = Pattern  
		                .compile("^((13[0-9])|(15[^4,\\D])|(18[0,5-9]))\\d{8}$");  
		        Matcher m = p.matcher(mobiles);  
		        return m.matches();  
		    } 
		    
		    @Override  
		    protected void onDestroy() {  
		        // Releases the TimeButton that init set up with onCreate.
		        super.onDestroy();  
		        //销毁view  
		        btn_get_verification_code.onDestroy();  
		} 
}
