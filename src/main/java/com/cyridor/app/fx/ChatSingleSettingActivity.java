/*
 * Shows the settings screen for one chat, identified by the userId and belonging intent extras. It
 * fills in the peer's profile, the pin-to-top and do-not-disturb switches, and follow/unfollow
 * controls, and it can delete the local message history. Switch changes go into mSettings and are
 * only saved when finish() runs. finish() shows a blocking overlay, waits for PTSettings.save, and
 * then calls itself again to actually close. The pin state is also sent to the server straight
 * away on each toggle.
 */
package com.cyridor.app.fx;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenmeza.android.sdk.db.PTChatMessageDao;
import com.zenmeza.android.sdk.manager.PTChatManager;
import com.zenmeza.android.sdk.model.PTChat;
import com.zenmeza.baas.android.HubUser;
import com.cyridor.app.DemoApplication;
import com.cyridor.app.R;
import com.cyridor.app.activity.BaseActivity;
import com.cyridor.app.activity.ChatBillingActivity;
import com.cyridor.app.activity.MyorderActivity;
import com.cyridor.app.manager.PTContactManager;
import com.cyridor.app.model.PTProfile;
import com.cyridor.app.model.PTSettings;
import com.cyridor.app.utils.DensityUtil;
import com.cyridor.app.utils.PTAsyncImageLoader;

import de.hdodenhof.circleimageview.CircleImageView;

import java.text.DecimalFormat;

public class ChatSingleSettingActivity extends BaseActivity {
	/**
	 * Intent extra keys. Other screens opened from here pass userId back under the same KeyUserID.
	 */
	public static final String KeyUserID = "userId";
	/**
	 * An empty or missing belonging means a plain one-to-one chat. Otherwise it selects the order
	 * chat document and the scope used by the message delete.
	 */
	public static final String KeyBelonging = "belonging";
	private static final String Tag = "ChatSingleSettingActivity";
	
	private String userId;
	private String belonging;
	/**
	 * Set by either switch. It makes finish() save mSettings before closing, and it is cleared
	 * once saving ends, whether the save succeeded or failed.
	 */
	private boolean isModified;
	/**
	 * Set while a save is running so that repeated back presses do not start a second save.
	 */
	private boolean isSaving;
	
	/**
	 * Stays null until the fetchSettings callback runs. Every switch handler checks for null
	 * first, so taps before loading are ignored.
	 */
	private PTSettings mSettings;
	private View waitingView;
	private SwipeRefreshLayout swipe_refresh;
	
	/**
	 * Static handle to the live screen. onDestroy clears it only if it still points to this
	 * object, so a newer instance that replaced it keeps its reference.
	 */
	public static ChatSingleSettingActivity instance = null; 
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_singlechat_setting);
		instance = this;
		userId = getIntent().getStringExtra(KeyUserID);
		belonging = getIntent().getStringExtra(KeyBelonging);
		
		waitingView = findViewById(R.id.waiting);
		swipe_refresh = (SwipeRefreshLayout)findViewById(R.id.swipe_refresh);
		// The pull-down spinner is drawn 100dp from the top, converted to pixels for this screen's
		// density.
		swipe_refresh.setProgressViewOffset(false, 0, DensityUtil.dip2px(this, 100));
		// 设置下拉刷新的按钮的颜色 
		swipe_refresh.setColorSchemeResources(android.R.color.holo_blue_light,   
                android.R.color.holo_blue_bright); 
		// 等待遮罩拦截点击
		waitingView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});
		
		Log.e(Tag, "getUserProfile userID=" + userId);
		// Loads the profile asynchronously. A null profile leaves the name, price and avatar views
		// as the layout defines them.
		PTProfile.getUserProfile(userId, new PTProfile.GetProfileCallback() {
			@Override
			public void onProfile(PTProfile profile) {
				if (profile != null) {
					Log.e(Tag, "getUserProfile profile=" + profile);
					TextView name = (TextView) findViewById(R.id.name);
					name.setText(profile.getNickname());
					
					TextView price_per_msg = (TextView) findViewById(R.id.price_per_msg);
					// Formats the per-message fee with two decimals, for example 1.5 becomes
					// "￥1.50" and 0 becomes "￥0.00".
					price_per_msg.setText(new DecimalFormat("￥#0.00").format(profile.getMessageFee()));
					
					String avatarURl = profile.getAvator();
					// Avatar loading is skipped for a null or empty URL. A failed load (null
					// bitmap) keeps the default image.
					if(avatarURl != null && avatarURl.length() > 0) {
						PTAsyncImageLoader loader = new PTAsyncImageLoader();
						loader.loadBitmap(avatarURl, new PTAsyncImageLoader.ImageCallback() {
							
							@Override
							public void imageLoaded(final Bitmap bitmap, String imageUrl, String info) {
								if(bitmap != null) {
									CircleImageView iv_userhead = (CircleImageView) findViewById(R.id.iv_userhead);
									iv_userhead.setImageBitmap(bitmap);
								}
							}
						}, null);
					}
					
				}
			}
		});
		
		// Listeners are attached before settings finish loading. The null checks on mSettings in
		// the handlers cover that gap.
		initView();
		
		PTSettings.fetchSettings(new PTSettings.GetCallback() {
			@Override
			public void onSettingsLoaded(PTSettings settings) {
				// A null result is replaced by a new default PTSettings, so the switches render
				// and can be toggled even when fetching fails.
				if (settings == null) {
					settings = new PTSettings();
				}
				ChatSingleSettingActivity.this.mSettings = settings;
				updateChatTopView();
				updateChatDNDView();
			}
		});
		
		updateRelation();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	protected void onDestroy() {
		if (instance == this) {
			instance = null;
		}
		super.onDestroy();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public void finish() {
		Log.e(Tag, "finish");
		if (isModified && mSettings != null) {
			// While a save is running, extra finish calls are dropped rather than queued.
			if (isSaving) {
				return;
			}
			isSaving = true;
			waitingView.setVisibility(View.VISIBLE);
			// Turning on the spinner is posted to the view's queue instead of being called
			// directly, and the hide step in the save callback is posted the same way.
			swipe_refresh.post(new Runnable() {
				@Override
				public void run() {
					swipe_refresh.setRefreshing(true);
				}
				});

			mSettings.save(new PTSettings.SaveCallback() {
				@Override
				public void onSaved(boolean r) {
					Log.d(Tag, "mSettings.save r=" + r);
					swipe_refresh.post(new Runnable() {
						@Override
						public void run() {
							swipe_refresh.setRefreshing(false);
							waitingView.setVisibility(View.GONE);
						}
						});
					if (r) {
						// isModified must be false before calling finish() again. Otherwise the
						// call would start another save instead of closing.
						isModified = false;
						PTChatManager.getInstance(ChatSingleSettingActivity.this.getApplicationContext()).OnChatListChanged();
						ChatSingleSettingActivity.this.finish();
					} else {
						DemoApplication.showToast(ChatSingleSettingActivity.this, R.string.save_fail, true);
						// On failure, a toast is shown and the screen closes after 2000 ms, so
						// unsaved switch changes are discarded.
						new Handler().postDelayed(new Runnable() {
							@Override
							public void run() {
								isModified = false;
								ChatSingleSettingActivity.this.finish();
							}
						}, 2000);
						
					}
				}
			});
		} else {
			super.finish();
		}
	}

	private void initView() {
		RelativeLayout rl_my_order = (RelativeLayout) findViewById(R.id.rl_my_order);
		rl_my_order.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(ChatSingleSettingActivity.this, MyorderActivity.class);
				intent.putExtra(ChatSingleSettingActivity.KeyUserID, userId);
				startActivity(intent);
			}
		});
		
		View btn_switch = findViewById(R.id.btn_switch);
		btn_switch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each tap flips the stored pin flag for this userId/belonging pair and redraws
				// the switch. The local copy is saved only in finish(), but the server update
				// below is sent immediately.
				if (mSettings != null) {
					isModified = true;
					boolean isTopEnable = mSettings.isChatTopEnabled(userId, belonging);
					mSettings.setChatTopEnabled(userId, belonging, !isTopEnable);
					updateChatTopView();

                    //同步单独聊天消息中置顶到服务器
                    if (belonging == null || belonging.length() == 0) {
	                    DemoApplication.dataHubPut("/document/chat/" + userId,
			                    !isTopEnable ? "{\"top\":true}" : "{\"top\":false}",
			                    new DemoApplication.DateHubCallBack() {

				                    @Override
				                    public void onError(String errorMsg) {
					                    Log.e(Tag, "dataHubPut " + "chat" + " errorMsg=" + errorMsg);
				                    }

				                    @Override
				                    public void onFinish(String response) {
					                    Log.e(Tag, "dataHubPut " + "chat" + " response=" + response);
				                    }

			                    }
			                   );
                    } else {
	                    //同步订单聊天消息中置顶到服务器
	                    DemoApplication.dataHubPut("/document/order_chat/" + belonging,
			                    !isTopEnable ? "{\"top\":true}" : "{\"top\":false}",
			                    new DemoApplication.DateHubCallBack() {

				                    @Override
				                    public void onError(String errorMsg) {
					                    Log.e(Tag, "dataHubPut " + "order_chat" + " errorMsg=" + errorMsg);
				                    }

				                    @Override
				                    public void onFinish(String response) {
					                    Log.e(Tag, "dataHubPut " + "order_chat" + " response=" + response);
				                    }

			                    }
			                   );
                    }
				}
			}
		});
		
		View btn_dnd_switch = findViewById(R.id.btn_dnd_switch);
		btn_dnd_switch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mSettings != null) {
					isModified = true;
					Log.d(Tag, "btn_dnd_switch onClick");
					// Do-not-disturb is keyed by userId alone, so it applies regardless of
					// belonging, unlike the pin flag.
					boolean isEnable = mSettings.isChatDndEnabled(userId);
					mSettings.setChatDndEnabled(userId, !isEnable);
					updateChatDNDView();
				}
			}
		});
		
		View delete_record = findViewById(R.id.delete_record);
		delete_record.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Without a logged-in user the tap does nothing, because the delete needs the
				// current user's name.
				HubUser currentUser = HubUser.current();
				if (currentUser != null) {
					tryDeleteRecord();
				}
			}
		});
		
		View billing_layout = findViewById(R.id.billing_layout);
		billing_layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(ChatSingleSettingActivity.this, ChatBillingActivity.class);
				intent.putExtra(ChatSingleSettingActivity.KeyUserID, userId);
				startActivity(intent);
			}
		});
	}
	
	/**
	 * Redraws the follow control and rebinds its click handler for the current relation. It runs
	 * again after every follow or unfollow result, whether or not the action succeeded.
	 */
	private void updateRelation() {
		ImageView relation_type = (ImageView)findViewById(R.id.relation_type);
		View btn_relation_type = findViewById(R.id.btn_relation_type);
		
		HubUser hubUser = HubUser.current();
		// On the current user's own profile, both the icon and the button are hidden, and no
		// handler is set.
		if (hubUser != null && hubUser.getName() != null && hubUser.getName().equals(userId)) {
			//自己
			relation_type.setVisibility(View.GONE);
			btn_relation_type.setVisibility(View.GONE);
			return;
		}
		
		//不是自己
		relation_type.setVisibility(View.VISIBLE);
		btn_relation_type.setVisibility(View.VISIBLE);
		
		// 1000 and 1001 both unfollow and 1002 and 1003 follow, each with its own icon. Any other
		// code keeps the icon and handler that were set before.
		int relationType = PTContactManager.getInstance().RelationThisPerson(userId);
		if (relationType == 1000) {
			relation_type.setImageResource(R.drawable.contacts_mutual_fllow_icon);
			btn_relation_type.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					PTContactManager mContactManager = PTContactManager.getInstance();
					mContactManager.unfollowUser(userId, new PTContactManager.ActionCallback() {
						@Override
						public void actionCallback(boolean r) {
							if (r) {
								DemoApplication.showToast(ChatSingleSettingActivity.this, R.string.cancel_attention_success, true);
							}
							// In this branch the refresh runs after the toast, and no notify
							// broadcast is sent.
							updateRelation();
						}
					});
				}
			});
		} else if (relationType == 1001) {
			relation_type.setImageResource(R.drawable.contacts_already_fllow_icon);
			btn_relation_type.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					PTContactManager mContactManager = PTContactManager.getInstance();
					mContactManager.unfollowUser(userId, new PTContactManager.ActionCallback() {
						@Override
						public void actionCallback(boolean r) {
							updateRelation();
							if (r) {
								DemoApplication.showToast(ChatSingleSettingActivity.this, R.string.cancel_attention_success, true);
								
								// Broadcasts a notify intent after a successful unfollow, and
								// after a successful follow in the branch below.
								Intent mIntent = new Intent("CTtime.broadcast.notify");
								mIntent.putExtra("data", "yes i am data");
								ChatSingleSettingActivity.this.sendBroadcast(mIntent);
							}
						}
					});
				}
			});
		} else if (relationType == 1002 || relationType == 1003) {
			relation_type.setImageResource(R.drawable.contacts_add_fllow_icon);
			btn_relation_type.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					PTContactManager mContactManager = PTContactManager.getInstance();
					mContactManager.followUser(userId, new PTContactManager.ActionCallback() {
						@Override
						public void actionCallback(boolean r) {
							updateRelation();
							if (r) {
								DemoApplication.showToast(ChatSingleSettingActivity.this, R.string.add_friend_success, true);
								
								Intent mIntent = new Intent("CTtime.broadcast.notify");
								mIntent.putExtra("data", "yes i am data");
								ChatSingleSettingActivity.this.sendBroadcast(mIntent);
							}
						}
					});
				}
			});
		} 
	}
	
	/**
	 * Shows the confirm overlay. All three listeners are set again each time it opens, which
	 * replaces the earlier ones.
	 */
	private void tryDeleteRecord() {
		final View alert_delete_record_view = findViewById(R.id.alert_delete_record_view);
		// Taps on the overlay background are consumed so the screen underneath stays inert. Only
		// the two buttons close it.
		alert_delete_record_view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});
		
		View alert_btn_left = findViewById(R.id.alert_btn_left);
		alert_btn_left.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				alert_delete_record_view.setVisibility(View.GONE);
			}
		});
		
		View alert_btn_right = findViewById(R.id.alert_btn_right);
		alert_btn_right.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The overlay is hidden before deleting. Stored messages for the current user, the
				// peer and belonging are removed first, and then the in-memory chat is cleared if
				// one is loaded.
				alert_delete_record_view.setVisibility(View.GONE);
				HubUser currentUser = HubUser.current();
				if (currentUser != null) {
					PTChatMessageDao dao = new PTChatMessageDao(ChatSingleSettingActivity.this.getApplicationContext());
					dao.open();
					dao.deleteMessages(currentUser.getName(), userId, belonging);
					dao.close();

					PTChatManager mChatManager = PTChatManager.getInstance(DemoApplication.getInstance());
					PTChat chat = mChatManager.getchat(userId, belonging);
					if (chat != null) {
						chat.clearAllMessage();
					}
				}
			}
		});
		
		alert_delete_record_view.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Needs mSettings to be non-null. It is called only after loading or from the click handler,
	 * which checks for null.
	 */
	private void updateChatTopView() {
		boolean isTopEnable = mSettings.isChatTopEnabled(userId, belonging);
		
		View switch_on = findViewById(R.id.switch_on);
		View switch_off = findViewById(R.id.switch_off);
		// INVISIBLE is used instead of GONE so both switch images keep their layout space.
		if (isTopEnable) {
            switch_on.setVisibility(View.VISIBLE);
            switch_off.setVisibility(View.INVISIBLE);
		} else {
            switch_on.setVisibility(View.INVISIBLE);
            switch_off.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Same on/off display as updateChatTopView, but it reads the do-not-disturb flag for userId.
	 */
	private void updateChatDNDView() {
		boolean isEnable = mSettings.isChatDndEnabled(userId);
		Log.d(Tag, "updateChatDNDView isEnable=" + isEnable);
		View switch_on = findViewById(R.id.switch_dnd_on);
		View switch_off = findViewById(R.id.switch_dnd_off);
		if (isEnable) {
			switch_on.setVisibility(View.VISIBLE);
			switch_off.setVisibility(View.INVISIBLE);
		} else {
			switch_on.setVisibility(View.INVISIBLE);
			switch_off.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void back(View v) {
		finish();
	}
}
