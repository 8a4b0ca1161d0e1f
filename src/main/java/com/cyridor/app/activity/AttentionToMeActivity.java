/*
 * Shows the users who follow the current user as a pinyin-sorted list. Loads run on background
 * threads: one is started from init, and one more for each "CTtime.broadcast.notify" broadcast
 * whose Adapter_Refresh extra isn't 202. Each load turns the followers map from PTContactManager
 * into FriendBean items through getFollowersData and posts them to myHandler, which builds the
 * SortAdapter on the UI thread. loadSeq numbers the loads so that only the newest result is
 * displayed. The receiver is registered in init and unregistered in onDestroy.
 */
package com.cyridor.app.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.zenmeza.baas.android.HubUser;
import com.cyridor.app.R;
import com.cyridor.app.adapter.SortAdapter;
import com.cyridor.app.fx.others.FriendBean;
import com.cyridor.app.fx.others.PinyinComparator;
import com.cyridor.app.manager.PTContactManager;
import com.cyridor.app.model.PTProfile;
import com.cyridor.app.utils.pinyin.PinyinUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class AttentionToMeActivity extends SwipeBackAppcompatActivity implements View.OnClickListener {
	private static final String TAG = "AttentionToMeActivity";
	private RelativeLayout waiting;
	private ListView listView;
	/**
	 * Usernames from the "friend" extra; a follower whose key is in it is marked as followed, and
	 * a null list leaves everyone unmarked.
	 */
	private ArrayList<String> friendUserList;
	private SortAdapter sortadapter;
	private PTContactManager contactManager;

	public static final String Adapter_Refresh = "Adapter_Refresh";
	public static final int AdapterRefresh = 202;

	/**
	 * 是否为选择状态,即由添加跳来的
	 */
	private boolean isPicker = false;
	public static final String KeyIsPicker = "KeyIsPicker";

	protected static final int GUIUPDATEIDENTIFIER = 0x101;
	protected static final int GUIUPDATEIDENTIFIER_2 = 0x102;

    private List<FriendBean> data;

    /**
     * Incremented when each load starts. The load carries its number in arg1 and the handler drops
     * any result whose number is no longer current: if init's load is 1 and a broadcast then
     * starts load 2, a late result for 1 is ignored.
     */
    private final AtomicInteger loadSeq = new AtomicInteger();

	private Handler myHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case GUIUPDATEIDENTIFIER:
				// The spinner is hidden before the staleness check, so even a dropped result ends
				// the waiting state.
				waiting.setVisibility(View.GONE);
				if (msg.arg1 != loadSeq.get()) {
					break;
				}
				data = (List<FriendBean>) msg.obj;
				if (data != null) {
					// Sorted in place with PinyinComparator before a new adapter is built for it.
					Collections.sort(data, new PinyinComparator());
					sortadapter = new SortAdapter(AttentionToMeActivity.this, data,103,contactManager);
					sortadapter.setPickerEnabled(isPicker,AttentionToMeActivity.this);
					listView.setAdapter(sortadapter);
					
				}
				break;
			
			case GUIUPDATEIDENTIFIER_2:
				// Redraws the current adapter without reloading any data.
				sortadapter.notifyDataSetChanged();
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
	};
	
	/**
	 * 刷新List,重新获取关注我的人列表.
	 */
    protected BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

        	int valueadapter = intent.getIntExtra(Adapter_Refresh, 0);
        	// A missing extra reads as 0 and so triggers a reload; only the value 202 skips it.
        	if (valueadapter != AdapterRefresh) {
				// The number is taken on the receiving thread, so the order of the broadcasts
				// decides which result wins, not the order in which the threads finish.
				final int seq = loadSeq.incrementAndGet();

				new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							Thread.sleep(300);
						} catch (Exception e) {
							// preserve the thread's interrupted status
							Thread.currentThread().interrupt();
						}
						contactManager = PTContactManager.getInstance();

						Map<String, HubUser> following = contactManager.getFollowers();
						Log.i(TAG,"关注我的人="+following);
						// With no followers, an empty list is shown.
						List<FriendBean> loaded = new ArrayList<FriendBean>();
						if(following!=null&&following.size()>0){
                            loaded = getFollowersData(following);
						}
						{
							// A message is sent even for an empty result, so an empty follower
							// list replaces the old adapter.
							Message message = new Message();
							message.what = GUIUPDATEIDENTIFIER;
							message.arg1 = seq;
							message.obj = loaded;
							myHandler.sendMessage(message);
						}
					}
				}).start();
			}
        }
    };





	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_attention_to_me);
		// Read before init starts any load, so every adapter built by the handler gets the picker
		// flag.
		isPicker = getIntent().getBooleanExtra(KeyIsPicker, false);
		init();
	}

	private void init() {
		friendUserList = getIntent().getStringArrayListExtra("friend");

		IntentFilter intentFilter = new IntentFilter("CTtime.broadcast.notify");
		registerReceiver(broadcastReceiver, intentFilter);

		waiting = (RelativeLayout) findViewById(R.id.waiting);
		waiting.setVisibility(View.VISIBLE);

		Button btn_return = (Button) findViewById(R.id.btn_return);
		btn_return.setOnClickListener(this);
		Button btn_search = (Button) findViewById(R.id.btn_search);
		btn_search.setOnClickListener(this);





		listView = (ListView) findViewById(R.id.listview);
		contactManager = PTContactManager.getInstance();
		// Taken before the thread starts, so a broadcast that arrives later gets a higher number
		// and makes this result stale.
		final int seq = loadSeq.incrementAndGet();

		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					Thread.sleep(100);
				} catch (Exception e) {
					// preserve the thread's interrupted status
					Thread.currentThread().interrupt();
				}

				contactManager = PTContactManager.getInstance();
				Map<String, HubUser> following = contactManager.getFollowers();
				Log.i(TAG,"关注我的人="+following);

				// Unlike the broadcast path, an empty result here sends no message and only hides
				// the spinner, so no adapter is set.
				List<FriendBean> loaded = null;
				if (following != null&&following.size()>0) {
					loaded = getFollowersData(following);
                }else{
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							waiting.setVisibility(View.GONE);
						}
					});
				}

				if (loaded != null&&loaded.size()>0) {
					Message message = new Message();
					message.what = GUIUPDATEIDENTIFIER;
					message.arg1 = seq;
					message.obj = loaded;
					myHandler.sendMessage(message);

				}else{
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							waiting.setVisibility(View.GONE);
						}
					});
				}
			}
		}).start();
	}

	@Override
	public void onClick(View v) {
		int id =v.getId();
		switch (id) {
			// Return closes the screen; search opens FriendSearchActivity.
			case R.id.btn_return:
				finish();
				break;
			case R.id.btn_search:
				Intent intent1 = new Intent();
				intent1.setClass(AttentionToMeActivity.this, FriendSearchActivity.class);
				startActivity(intent1);
				break;

			default:
				break;
		}
	}

	/**
	 * 将名称数组转换为用户数据列表
	 * @return
	 */
	private List<FriendBean> getData(String[] data) {
		List<FriendBean> listarray = new ArrayList<FriendBean>();
		for (int i = 0; i < data.length; i++) {
			String pinyin = PinyinUtils.getPingYin(data[i]);

			String Fpinyin = pinyin.substring(0, 1).toUpperCase();

			FriendBean Person = new FriendBean();
			Person.setName(data[i]);
			Person.setPinYin(pinyin);
			if (Fpinyin.matches("[A-Z]"))// 正则表达式
				Person.setFirstPinYin(Fpinyin);
			else
				Person.setFirstPinYin("#");
			listarray.add(Person);

		}
		return listarray;
	}


	/**
	 * 获取关注我的人的资料,封装为用户数据列表
	 * @return
	 */
	private List<FriendBean> getFollowersData(Map<String,HubUser> followings) {
		List<FriendBean> listarray = new ArrayList<FriendBean>();
		for (final Map.Entry<String, HubUser> following : followings.entrySet()){
			Log.i(TAG, "Key = " + following.getKey() + ", Value = " + following.getValue());

			// Each person is created and added inside the profile callback, so the returned list
			// holds whatever those callbacks have added to it.
			PTProfile.getProfile(following.getValue(), new PTProfile.GetProfileCallback() {
				@Override
				public void onProfile(PTProfile profile) {

					Log.i(TAG, "profile = " + profile.toString());

					String avatorUrl = profile.getAvator();
					String nickName = profile.getNickname();
					String jobTitle = profile.getJobTitle();
					double distance = profile.getDistance();

					/** 处理显示名称 **/
					String pinyin = PinyinUtils.getPingYin(nickName);

					String Fpinyin = null;
					// A null or empty pinyin leaves Fpinyin null, which files the person under
					// "#".
					if (pinyin != null&&pinyin.length()>0) {
						Fpinyin = pinyin.substring(0, 1).toUpperCase();
					}

					FriendBean person = new FriendBean();
					/** 添加用户名 **/
					person.setUsername(following.getKey());
					// Marks the follower as one the user already follows when its username is in
					// the "friend" extra.
					if (friendUserList != null&&friendUserList.size()>0) {
						if (friendUserList.contains(following.getKey())) {
							person.setIsfollow(true);
						}
					}

					person.setName(nickName);    //显示名称

					person.setJobTitle(jobTitle);
					person.setPinYin(pinyin);
					person.setAvator(avatorUrl);
					person.setDistance(distance);
					if (Fpinyin != null&&Fpinyin.matches("[A-Z]"))// 正则表达式
						person.setFirstPinYin(Fpinyin);
					else
						person.setFirstPinYin("#");
					Log.i(TAG, "person = " + person.toString());

					listarray.add(person);
				}
			});

		}


		return listarray;
	}




	@Override
	public void onDestroy() {
		// Pairs with the registerReceiver call in init.
		unregisterReceiver(broadcastReceiver);//取消注册
		super.onDestroy();
	}






}
