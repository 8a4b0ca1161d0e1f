/*
 * Shows the settings for a one-to-one chat with the user named in the intent extras: avatar, name,
 * a pin-to-top switch, and entries to clear history and open billing. onCreate calls initViews
 * first because initData and initListeners both use the view fields it fills. initData fills the
 * views from the extras, the stored contact relation and the shared settings; initListeners wires
 * taps to open the profile screen, confirm and delete the stored history, open billing with the
 * same three extras, and save the pin state.
 */
package com.cyridor.app.activity.message;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.kyleduo.switchbutton.SwitchButton;
import com.makeramen.roundedimageview.RoundedImageView;
import com.zenmeza.android.sdk.db.PTChatMessageDao;
import com.zenmeza.android.sdk.manager.PTChatManager;
import com.zenmeza.baas.android.HubUser;
import com.cyridor.app.R;
import com.cyridor.app.activity.BaseAcivity;
import com.cyridor.app.activity.personinfo.MyselfInfoActivity;
import com.cyridor.app.db.ContacterDao;
import com.cyridor.app.model.PTProfile;
import com.cyridor.app.model.PTSettings;
import com.cyridor.app.utils.SetImgUtil;
import com.cyridor.app.utils.ToastUtil;
import com.cyridor.app.widget.PopWindowUtil;

public class ChatSingleSettingActivity extends BaseAcivity
{
	/**
	 * Keys for the user's ID, avatar and name; the billing screen is launched with the same keys.
	 */
	public static final String USER_ID_EXTRA = "chat_setting_userID";
    public static final String USER_AVATOR_EXTRA = "chat_setting_user_avator";
    public static final String USERNAME_EXTRA = "chat_setting_username";
	
	RoundedImageView avatarView;
	private TextView nicknameView;
	private Button clearButton;
	private RelativeLayout billingLayout;
	private RelativeLayout topChatLayout;
	private SwitchButton switchButton;

	String userId;
	String userAvator;
	String username;
	
	/**
	 * Shared settings object, fetched in initData and written by the pin switch listener.
	 */
	PTSettings settings;

	@Override
	protected void onCreate(Bundle arg0)
	{
		super.onCreate(arg0);

		setTheme(R.style.theme_publish_pt);
		setContentView(R.layout.act_chat_setting);

		initViews();
		initData();
		initListeners();
	}

	private void initViews()
	{
		ImageView backView = (ImageView) findViewById(R.id.btn_back);
		TextView titleText = (TextView) findViewById(R.id.title_text);

		backView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				finish();
			}
		});
		titleText.setText(this.getResources().getString(R.string.chat_setting));

		avatarView = (RoundedImageView) findViewById(R.id.iv_chat_setting_avator);
		nicknameView = (TextView) findViewById(R.id.tv_chat_setting_username);
		clearButton = (Button) findViewById(R.id.btn_clear_chat_record);
		billingLayout = (RelativeLayout) findViewById(R.id.billing_layout);
		topChatLayout = (RelativeLayout) findViewById(R.id.rl_top_chat);
		switchButton = (SwitchButton) findViewById(R.id.btn_switch);
	}

	private void initData()
	{
		settings = PTSettings.getInstance();

		Intent intent = getIntent();
		this.userId = intent.getStringExtra(USER_ID_EXTRA);
		this.userAvator = intent.getStringExtra(USER_AVATOR_EXTRA);
		this.username = intent.getStringExtra(USERNAME_EXTRA);
		
		// The pin row is shown only when the relation value is 3; otherwise it is INVISIBLE, which
		// keeps its space in the layout.
		int relation = ContacterDao.getInstance(getApplicationContext()).getRelation(userId);
		if(relation == 3) {
			topChatLayout.setVisibility(View.VISIBLE);
		} else {
			topChatLayout.setVisibility(View.INVISIBLE);
		}
		
		if(settings != null) {
			// Set before initListeners attaches the change listener, so restoring the stored state
			// here does not trigger a save.
			switchButton.setChecked(settings.isChatTopEnabled(userId, ""));
		}
		
		if (nicknameView != null) {
			this.nicknameView.setText(username);
		}

		// With an avatar URL the image loader shows it, using the default image as placeholder;
		// without one the profile is fetched only to choose a gender-based default image.
		if (!TextUtils.isEmpty(userAvator))
		{
			SetImgUtil.setImage(getApplicationContext(), this.userAvator, avatarView, R.mipmap.my_personal_img_default);
		}
		else
		{
			PTProfile.getUserProfile(userId, new PTProfile.GetProfileCallback()
			{
				@Override
				public void onProfile(PTProfile userInfo)
				{
					if(userInfo != null) {
						final int gender = userInfo.getGender();
						// The image is set on the UI thread; gender 0 picks the women image and
						// any other value the men image.
						runOnUiThread(new Runnable()
						{
							@Override
							public void run()
							{
								if(gender == 0) {
									avatarView.setImageDrawable(getResources().getDrawable(R.mipmap.default_women_img));
								} else {
									avatarView.setImageDrawable(getResources().getDrawable(R.mipmap.default_men_img));
								}
							}
						});
					}
					else if(avatarView != null) {
						avatarView.setImageDrawable(ChatSingleSettingActivity.this.getResources().getDrawable(R.mipmap.my_personal_img_default));
					}
				}
			});
		}
	}

	private void initListeners()
	{
		this.avatarView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Intent intent = new Intent(ChatSingleSettingActivity.this, MyselfInfoActivity.class);
				// The profile screen receives the ID under "userId".
				intent.putExtra("userId", userId);
				startActivity(intent);
			}
		});
		
		clearButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				PopWindowUtil.showBottomPop(getWindow().getDecorView().getRootView(), getString(R.string.clear_all_chat_record), R.color.sub_yellow, new PopWindowUtil.OnBottomListener() {
                    @Override
                    public void onCancelClick() {

                    }

                    @Override
                    public void onOkClick() {
                        // Deletion needs a signed-in user, whose name is passed with this user's
                        // ID and "" as belonging to select the stored messages.
                        HubUser user = HubUser.current();
                        if (user != null) {
                            PTChatMessageDao dao = new PTChatMessageDao(ChatSingleSettingActivity.this.getApplicationContext());
                            if (dao != null) {
                                dao.open();
                                dao.deleteMessages(user.getName(), userId, "");
                                dao.close();
                                // After the stored rows are deleted, the chat object for this
                                // user, if the manager has one, has its messages cleared as well.
                                if (PTChatManager.getInstance(ChatSingleSettingActivity.this.getApplicationContext()).getchat(ChatSingleSettingActivity.this.userId, "") != null) {
                                    PTChatManager.getInstance(ChatSingleSettingActivity.this.getApplicationContext()).getchat(ChatSingleSettingActivity.this.userId, "").clearAllMessage();
                                }
                            }
                        }}
                });
			}
		});
		
		
		billingLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(ChatSingleSettingActivity.this, ChatBillingNewActivity.class);
				intent.putExtra(USER_ID_EXTRA, userId);
				intent.putExtra(USER_AVATOR_EXTRA, userAvator);
				intent.putExtra(USERNAME_EXTRA, username);
				startActivity(intent);
			}
		});
		
		switchButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Each toggle stores the new state and saves at once; the callback only shows a
				// success or failure toast and does not change the switch.
				settings.setChatTopEnabled(userId, null, isChecked);
				settings.save(new PTSettings.SaveCallback() {
					@Override public void onSaved(boolean success) {
						if(success) {
							ToastUtil.show(getApplicationContext(), "已置顶");
						} else {
							ToastUtil.show(getApplicationContext(), "置顶失败，请重试");
						}
					}
				});
			}
		});
	}
}
