/*
 * Shows the user's invite phone number, the number of invited friends and the reward total, and
 * lets the phone number be copied to the clipboard. The number comes from the MY_PhoneMumber extra
 * or, when that is empty, from the current profile. The bonus record is fetched inside a runnable
 * posted to myHandler. Its callback stores the result in myFriendInvite and sends START_UI or
 * START_ERROR back to myHandler, which hides the waiting overlay and then either fills the views
 * or shows a retry toast.
 */
package com.cyridor.app.activity;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyridor.app.DemoApplication;
import com.cyridor.app.R;
import com.cyridor.app.model.PTFriendBonus;
import com.cyridor.app.model.PTProfile;

import java.text.DecimalFormat;

/**
 * 朋友邀请 
 *
 */
public class FriendInvitationActivity extends SwipeBackActivity implements View.OnClickListener{
	
	/** TAG */
	public static final String TAG="FriendInvitationActivity";
	
	/**
	 * Message codes passed from the bonus callback to myHandler.
	 */
	private final int START_UI = 3;
	private final int START_ERROR=2;
	
	public static final String MY_PhoneMumber="myPhoneMumber";
	
	
	/** 等待 */
	private RelativeLayout waiting;
	/** 电话号码*/
	private TextView tv_phonenumber;
	/** 朋友数量*/
	private TextView tv_friend_num;
	/** 获得奖励*/
	private TextView tv_reward_num;
	
	private Message message;
	private PTFriendBonus myFriendInvite;
	private ClipboardManager  clipboardManager; 
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_friend_invitation);
        init();
    }
	
	private void init() {
		Intent intent = getIntent();
		
		String phoneNumber = intent.getStringExtra(MY_PhoneMumber);
		clipboardManager=(ClipboardManager) this.getSystemService(Context.CLIPBOARD_SERVICE);
        //等待
        waiting = (RelativeLayout) findViewById(R.id.waiting);
        // Stays visible until myHandler receives either START_UI or START_ERROR.
        waiting.setVisibility(View.VISIBLE);
        
        /** 条例说明*/
        RelativeLayout rl_friend_explain = (RelativeLayout) findViewById(R.id.rl_friend_explain);
        /** 返回*/
		Button btn_return = (Button) findViewById(R.id.btn_return);
		/** 复制*/
		Button btn_copy = (Button) findViewById(R.id.btn_copy);
		
		rl_friend_explain.setOnClickListener(this);
		btn_return.setOnClickListener(this);
		btn_copy.setOnClickListener(this);
		
		/** 电话号码*/
		tv_phonenumber = (TextView) findViewById(R.id.tv_phonenumber);
		/** 朋友数量*/
		tv_friend_num = (TextView) findViewById(R.id.tv_friend_num);
		/** 获得奖励*/
		tv_reward_num = (TextView) findViewById(R.id.tv_reward_num);
		
		if(phoneNumber!=null&&phoneNumber.length()>0){
			tv_phonenumber.setText(phoneNumber);
		}else{
			PTProfile.getCurrentUserProfile(new PTProfile.GetProfileCallback() {
				
				@Override
				public void onProfile(PTProfile profile) {
					// The profile phone is shown only when it is longer than five characters.
					if(profile!=null&&profile.getPhone()!=null&&profile.getPhone().length()>5){
						tv_phonenumber.setText(profile.getPhone());
					}
				}
			});
		}
		
		// myHandler is a field initializer, so it exists before onCreate runs. It is created
		// without a Looper argument, so it handles messages on the thread that constructed the
		// activity.
		myHandler.post(new Runnable() {
             @Override
             public void run() {
            	 PTFriendBonus.getCurrentFriendInvite(new PTFriendBonus.GetCallback() {
             			
             			@Override
             			public void onResult(PTFriendBonus friendInvite) {
             				// A new Message is built for each callback; its what value selects the
             				// branch in handleMessage.
             				message =new Message();
             				if(friendInvite!=null){
             					// myFriendInvite is set before the message is sent because
             					// handleMessage reads it on START_UI.
             					myFriendInvite=friendInvite;
             					message.what=START_UI;
             					myHandler.sendMessage(message);
             				}else{
             					message.what=START_ERROR;
             					myHandler.sendMessage(message);
             				}
             			}
             		});
             }
    	});
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		
        switch (id) {
		case R.id.btn_return:
			finish();
			break;
			//点击复制按钮	
		case R.id.btn_copy:
			// Copies the phone TextView's current text under the label phoneNumber.
			ClipData clipData = ClipData.newPlainText("phoneNumber", tv_phonenumber.getText());
			clipboardManager.setPrimaryClip(clipData);
			DemoApplication.showToast(this, getString(R.string.onclick_copy_success), true);
			break;
		
		
		case R.id.rl_friend_explain:
			// 跳转条例界面
			Intent intent3 = new Intent();
			intent3.setClass(this, FriendInvitationExplainActivity.class);
			startActivity(intent3);
			break;
			
		default:
			break;
		}
	}
	
	
	
	/**
	 * 处理后台进程返回的结果
	 */
	Handler myHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case START_UI:
				// The reward is formatted with at least one integer digit and exactly two
				// decimals, so 12 shows as 12.00 and 0.5 as 0.50.
				waiting.setVisibility(View.GONE);
					//朋友数量
				tv_friend_num.setText(""+myFriendInvite.getPeopleNumber());
					//获得奖励
				tv_reward_num.setText(new DecimalFormat("#0.00").format(myFriendInvite.getRewardSum()));
				break;
			case START_ERROR:
				waiting.setVisibility(View.GONE);
				// Both branches hide the overlay; on failure the count and reward views are left
				// untouched and the order_again_operate toast is shown.
				DemoApplication.showToast(FriendInvitationActivity.this, getResources().getString(R.string.order_again_operate), true);
				break;
			default:
				break;
			}
		}
	};
}
