/*
 * Lets the user type a new username, checks it locally, and sends it through
 * HubUser.current().changeUsername. When the server reports success, it returns the name to the
 * caller under jsjnumKey with result code 11 and closes. A failed format check or a failed save
 * only shows a toast and leaves the screen open.
 */
package com.cyridor.app.activity.personinfo;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenmeza.baas.android.HubHandler;
import com.zenmeza.baas.android.HubResult;
import com.zenmeza.baas.android.HubUser;
import com.cyridor.app.R;
import com.cyridor.app.TimeApplication;
import com.cyridor.app.activity.BaseAcivity;
import com.cyridor.app.utils.ToastUtil;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ChangeJsjnumActivity extends BaseAcivity{

	private TextView titleText;
	private ImageView backButton;
	private TextView saveButton;
	
	EditText usernameEdit;
	
	/**
	 * Extra key the caller reads the saved username from in its onActivityResult.
	 */
	public static String jsjnumKey = "jsjnum";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTheme(R.style.theme_publish_pt);
		setContentView(R.layout.act_changejijnum);
		initViews();
	}
	
	
	private void initViews(){
		titleText = (TextView)findViewById(R.id.title_text);
		titleText.setText(getResources().getString(R.string.changejsjnumtitle));
		backButton = (ImageView)findViewById(R.id.btn_back);
		backButton.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				finish();
			}
			
		});
		saveButton = (TextView)findViewById(R.id.publish_title_bar_right_text);
		saveButton.setVisibility(View.VISIBLE);
		saveButton.setText(getResources().getString(R.string.save));
		
		
		usernameEdit = (EditText)findViewById(R.id.et_act_changejsjnum);
		
		saveButton.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				// Declared final so the asynchronous handler below can put the same text into the
				// result intent.
				final String username = usernameEdit.getText().toString();
				if (isValidUsername(username)){
					if(username.length()>=6){
							HubUser.current().changeUsername(username, new HubHandler<Void>(){

								@Override
								public void handle(HubResult<Void> result) {
									// Runs when the server replies. Only a successful change sets
									// a result; leaving any other way gives the caller the default
									// cancelled result.
									if(result.isSuccess()){
										Intent intent = new Intent();
										intent.putExtra(jsjnumKey, username);
										setResult(11,intent);
										finish();
									} else {
										ToastUtil.showToast(ChangeJsjnumActivity.this, "保存失败");
									}
								}
							});
					}else{
						ToastUtil.showToast(TimeApplication.getInstance().getApplicationContext(),
								"输入字数至少是6位数!");
					}

					
				}else{
					ToastUtil.showToast(TimeApplication.getInstance().getApplicationContext(),
					"输入格式不正确!");
				}

				
			}
			
		});
	}

	
	// 6 to 16 letters or digits
	public boolean isValidUsername(String username) {
	    // The class accepts ASCII letters and digits only, with \d and 0-9 overlapping. For
	    // example "abc123" matches, while "abc12" (five characters) and "abc_123" (underscore)
	    // fail.
	    String pattern = "^[\\da-zA-Z0-9]{6,16}$";
	    // The pattern is compiled anew on every call.
	    Pattern p = Pattern.compile(pattern);
	    Matcher m = p.matcher(username);
	    return m.matches();
	}
	
}
