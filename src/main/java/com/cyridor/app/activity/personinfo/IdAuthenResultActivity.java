/*
 * Shows the current user's identity-verification status. After the views are bound, onCreate
 * starts an asynchronous load through IdentityAuthUtils.loadAuthentication, and the callback fills
 * the screen. Status 1 or 2 shows a waiting or finished message with the name and ID number.
 * Status -2 swaps in a failure image, hides the ID block and shows the failure reason, plus a
 * button that opens IdentityAuthenticationActivity to submit again. A null result or any other
 * status leaves the layout as inflated.
 */
package com.cyridor.app.activity.personinfo;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyridor.app.R;
import com.cyridor.app.activity.BaseAcivity;
import com.cyridor.app.activity.IdentityAuthenticationActivity;
import com.cyridor.app.model.PTIdentityAuthentication;
import com.cyridor.app.utils.IdentityAuthUtils;
import com.cyridor.app.utils.IdentityAuthUtils.GetIdResult;

public class IdAuthenResultActivity extends BaseAcivity implements OnClickListener{

	ImageView resultImage;
	TextView resultText;
	
	LinearLayout idLayout;
	TextView nameText;
	TextView idNumberText;
	
	LinearLayout failLayout;
	private TextView reasonText;
	private Button commitButton;
	
	private TextView titleText;
	private ImageView backButton;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTheme(R.style.theme_publish_pt);
		setContentView(R.layout.act_idresult);
		initViews();
		// Must run after initViews, because the callback writes to the view fields assigned there.
		loadAuthentication();
	}
	
	
	private void initViews(){
		titleText = (TextView)findViewById(R.id.title_text);
		titleText.setText(getResources().getString(R.string.relear_name));
		backButton = (ImageView)findViewById(R.id.btn_back);
		backButton.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				finish();
			}
			
		});
		
		resultImage = (ImageView)findViewById(R.id.iv_act_identity_result);
		resultText = (TextView)findViewById(R.id.tv_act_identity_result);
		
		idLayout = (LinearLayout)findViewById(R.id.ly_act_identity_id);
		nameText = (TextView)findViewById(R.id.tv_act_identity_result_name);
		idNumberText = (TextView)findViewById(R.id.tv_act_identity_result_id);
		
		failLayout = (LinearLayout)findViewById(R.id.ly_act_identity_failresult);
		reasonText = (TextView)findViewById(R.id.tv_act_identity_result_reason);
		commitButton = (Button)findViewById(R.id.ly_act_identity_result_commit);
		commitButton.setOnClickListener(this);
	}
	
	private void loadAuthentication(){
		IdentityAuthUtils.loadAuthentication(new GetIdResult(){

			@Override
			public void onResult(PTIdentityAuthentication authentications) {
				// A null record changes nothing on screen.
				if(authentications!=null){
					// Statuses 1 and 2 share the ID block and differ only in the message text.
					if(authentications.getStatus()==1||
							authentications.getStatus()==2){
						if(authentications.getStatus()==1){
							resultText.setText(getResources().getString(R.string.authen_wait));
						}else{
							resultText.setText(getResources().getString(R.string.authen_finish));
						}
						nameText.setText(authentications.getAuthIDCard().getName());
						idNumberText.setText(authentications.getAuthIDCard().getIDNumber());
					}else if(authentications.getStatus()==-2){
						resultImage.setImageResource(R.mipmap.img_weitongguo);
						idLayout.setVisibility(View.GONE);
						failLayout.setVisibility(View.VISIBLE);
						// The failure reason is shown in reasonText inside the failure block.
						reasonText.setText(authentications.getReasonsFailure());
						
					}
				}
				
			}
			
		});
	}


	@Override
	public void onClick(View v) {
		switch(v.getId()){
			case R.id.ly_act_identity_result_commit:
				// Opens the submission screen without finishing this one, so pressing back there
				// returns here.
				startActivity(new Intent(this,IdentityAuthenticationActivity.class));
				break;
		}
	}
	
	
	/**
	 * 监听返回按钮事件
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key finishes directly, like the title-bar arrow. Every other key goes to the
		// default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}
	
	
}
