/*
 * Shows the user's friends as a list sorted by pinyin, together with follower and following
 * counts, and can run as a picker that returns a chosen person to the calling screen. Friend data
 * comes from the PTContactManager singleton. Each friend's profile is turned into a FriendBean by
 * getFriendData, and the finished list is stored in the shared data field. Loads start from
 * initData, the swipe gesture, the broadcast receiver and onHiddenChanged. Each load ends by
 * posting a message code to myHandler, which updates the counts and builds a new SortAdapter.
 * enablePicker must be called before onCreateView, and onActivityCreated must run before any load,
 * because initData binds the views that the loads use.
 */
package com.cyridor.app.fx;

import com.cyridor.app.activity.MainActivity;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenmeza.baas.android.HubUser;
import com.cyridor.app.DemoApplication;
import com.cyridor.app.R;
import com.cyridor.app.activity.AttentionToMeActivity;
import com.cyridor.app.activity.FriendSearchActivity;
import com.cyridor.app.activity.MyConcernedPeopleActivity;
import com.cyridor.app.adapter.SortAdapter;
import com.cyridor.app.fx.others.FriendBean;
import com.cyridor.app.fx.others.PinyinComparator;
import com.cyridor.app.manager.PTContactManager;
import com.cyridor.app.model.PTProfile;
import com.cyridor.app.model.PTSettings;
import com.cyridor.app.utils.pinyin.PinyinUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The fragment is its own click listener and its own swipe-refresh listener; initData registers
 * both.
 */
public class FragmentContacts extends BaseMainFragment implements View.OnClickListener, SwipeRefreshLayout.OnRefreshListener {
	private static final String TAG = FragmentContacts.class.getSimpleName();
	private ListView listView;
	/**
	 * In picker mode the back arrow is shown, the root view starts visible, the adapter gets the
	 * picker flag and the follow lists are opened for a result with request code 10.
	 */
	private boolean isPicker = false;
	private View fragment_contacts;
	private TextView tv_followings_sum, tv_followers_sum;
	/**
	 * These counts are written by whichever load finished last and are shown by myHandler on every
	 * message.
	 */
	private int followersSum, followingsSum;
	private PTContactManager contactManager;
	/**
	 * Each load replaces this list with a new one; myHandler sorts it in place before passing it
	 * to a new adapter.
	 */
	private List<FriendBean> data;
	private SortAdapter sortadapter;

	/**
	 * Message codes for myHandler: GUIUPDATEIDENTIFIER and REFRESH_COMPLETE sort the list before
	 * showing it, DEMAXIYA shows it unsorted, and Friend_Null only notifies the existing adapter.
	 */
	protected static final int GUIUPDATEIDENTIFIER = 0x106;
	protected static final int DEMAXIYA = 0x322;
	private SwipeRefreshLayout swipe_refresh;
	private static final int REFRESH_COMPLETE = 0x111;
	private static final int Friend_Null = 0X112;
	private static final int REFRESH_COMPLETE_Null = 0x113;
	protected static final int RESULT_DEMAXIYA = 33;
	/**
	 * Intent action the receiver is registered for; isRefresh holds the name of the boolean extra,
	 * which onReceive reads by its literal value.
	 */
	public static final String action = "CTtime.broadcast.notify";
	public static final String isRefresh = "isRefresh";
	/**
	 * Static, so it outlives one fragment instance: a successful load sets it true, and a failed
	 * load or onDestroy sets it false. While it is false, showing the fragment triggers
	 * RefreshContacts.
	 */
	public static boolean WhetherThereIsData = false;

	/**
	 * Takes effect only if called before onCreateView, which decides visibility and the back
	 * handlers from this flag.
	 */
	public void enablePicker(boolean isEnable) {
		this.isPicker = isEnable;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.i(TAG, "onCreateView");
		// Inflates with the Base_Theme_Designbar style, whatever theme the host activity uses.
		Context contextThemeWrapper = new ContextThemeWrapper(getActivity(), R.style.Base_Theme_Designbar);
		LayoutInflater localInflater = inflater.cloneInContext(contextThemeWrapper);
		fragment_contacts = localInflater.inflate(R.layout.fragment_contacts, container, false);
		View img_back = fragment_contacts.findViewById(R.id.img_back);
		View iv_back = fragment_contacts.findViewById(R.id.iv_back);
		// When not in picker mode the root starts invisible, and onHiddenChanged makes it visible
		// once the fragment is shown.
		if (!isPicker) {
			fragment_contacts.setVisibility(View.INVISIBLE);
			img_back.setVisibility(View.GONE);
			iv_back.setVisibility(View.GONE);
		} else {
			img_back.setVisibility(View.VISIBLE);
			iv_back.setVisibility(View.VISIBLE);
			iv_back.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Activity activity = getActivity();
					if (activity != null) {
						activity.finish();
					}
				}
			});
		}
		return fragment_contacts;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		Log.i(TAG, "onActivityCreated");
		super.onActivityCreated(savedInstanceState);
		// Registered here and unregistered in onDestroy, so the receiver lives only as long as the
		// fragment.
		IntentFilter intentFilter = new IntentFilter(action);
		getActivity().registerReceiver(broadcastReceiver, intentFilter);
		// getView returns the root from onCreateView; initData must run after it because it looks
		// up the list and the swipe layout.
		initData(getView());

	}

	@Override
	public void onRefresh() {

		// Fetches its own instance if the thread started in initData has not assigned one yet.
		if (contactManager == null) {
			contactManager = PTContactManager.getInstance();
		}
		// A failed refresh is retried once. If the retry also fails, nothing is posted to
		// myHandler, so this branch shows the counts it already has and stops the spinner itself.
		contactManager.refreshContactList(new PTContactManager.ActionCallback() {
			@Override
			public void actionCallback(boolean n) {
				Log.i(TAG, "actionCallback n=" + n);
				if (n) {
					WhetherThereIsData = true;
					Map<String, HubUser> friends = contactManager.getFriends();
					Map<String, HubUser> followers = contactManager.getFollowers();
					Map<String, HubUser> followings = contactManager.getFollowings();
					Log.i(TAG, "好友=" + friends + "  , friends.size()  " + friends.size());
					Log.i(TAG, " \n 好友 onRefresh   friends.size(): " + friends.size());
					Log.i(TAG, "onRefresh  关注我的人 followers.size(): " + followers.size());
					Log.i(TAG, " onRefresh  我关注的人 followings.size(): " + followings.size());
					followersSum = followers.size();
					followingsSum = followings.size();
					// Empties the previous list object before data points to the new one built by
					// getFriendData.
					if (data != null && data.size() > 0) {
						data.clear();
					}
					data = getFriendData(friends);
					if (data != null && data.size() > 0) {
						Message message = new Message();
						message.what = REFRESH_COMPLETE;
						myHandler.sendMessage(message);
					} else {
						// Friend_Null does not stop the spinner in myHandler, so it is stopped
						// here; on success, REFRESH_COMPLETE stops it in the handler.
						myHandler.sendEmptyMessage(Friend_Null);
						swipe_refresh.setRefreshing(false);
					}
				} else {
					contactManager.refreshContactList(new PTContactManager.ActionCallback() {
						@Override
						public void actionCallback(boolean n) {
							Log.i(TAG, "actionCallback 2=" + n);
							if (n) {
								WhetherThereIsData = true;
								Map<String, HubUser> friends = contactManager.getFriends();
								Log.i(TAG, "好友=" + friends);
								Map<String, HubUser> followers = contactManager.getFollowers();
								Map<String, HubUser> followings = contactManager.getFollowings();
								followersSum = followers.size();
								followingsSum = followings.size();
								Log.i(TAG, " \n 好友   friends.size(): " + friends.size());
								if (data != null && data.size() > 0) {
									data.clear();
								}
								data = getFriendData(friends);
								if (data != null && data.size() > 0) {
									Message message = new Message();
									message.what = REFRESH_COMPLETE;
									myHandler.sendMessage(message);
								} else {
									myHandler.sendEmptyMessage(Friend_Null);
									swipe_refresh.setRefreshing(false);
								}
							} else {

								tv_followings_sum.setText(followingsSum + getString(R.string.person_unit));
								tv_followers_sum.setText(followersSum + getString(R.string.person_unit));
								WhetherThereIsData = false;
								swipe_refresh.setRefreshing(false);
							}
						}
					});
				}
			}
		});
	}

	/**
	 * Binds the views and listeners, then starts the first load on a background thread.
	 */
	private void initData(View view) {
		swipe_refresh = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh);
		swipe_refresh.setOnRefreshListener(this);
		swipe_refresh.setColorSchemeResources(android.R.color.holo_blue_light, android.R.color.holo_blue_bright);
		// btn_search
		Button btn_search = (Button) view.findViewById(R.id.btn_search);
		btn_search.setOnClickListener(this);

		RelativeLayout rl_concerned_people = (RelativeLayout) view.findViewById(R.id.rl_concerned_people);
		rl_concerned_people.setOnClickListener(this);
		RelativeLayout rl_attention_to_me = (RelativeLayout) view.findViewById(R.id.rl_attention_to_me);
		rl_attention_to_me.setOnClickListener(this);
		tv_followings_sum = (TextView) view.findViewById(R.id.tv_followings_sum);
		tv_followers_sum = (TextView) view.findViewById(R.id.tv_followers_sum);
		listView = (ListView) view.findViewById(R.id.listview);
		// Allows pull-to-refresh only while the first row is at the top. For example, with
		// firstVisibleItem 3 swiping is disabled, so scrolling back up inside the list does not
		// start a refresh.
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {

			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				Log.i(TAG, "view" + view + "   firstVisibleItem" + firstVisibleItem + "   visibleItemCount" + visibleItemCount + "   totalItemCount"
						+ totalItemCount);
				if (firstVisibleItem == 0) {
					swipe_refresh.setEnabled(true);
				} else {
					swipe_refresh.setEnabled(false);
				}
			}
		});

		// The first load runs off the UI thread and waits 200 ms before taking the manager
		// singleton. On interruption it restores the interrupt flag and carries on.
		new Thread(new Runnable() {// 子线程
					@Override
					public void run() {
						try {
							contactManager = null;
							Thread.sleep(200);

						} catch (Exception e) {
							Thread.currentThread().interrupt();

						}
						contactManager = PTContactManager.getInstance();
						contactManager.refreshContactList(new PTContactManager.ActionCallback() {

							@Override
							public void actionCallback(boolean n) {
								Log.i(TAG, "actionCallback 1=" + n);
								if (n) {
									WhetherThereIsData = true;
									Map<String, HubUser> friends = contactManager.getFriends();
									Log.i(TAG, "Thread 好友=" + friends);
									Map<String, HubUser> followers = contactManager.getFollowers();
									Map<String, HubUser> followings = contactManager.getFollowings();
									followersSum = followers.size();
									followingsSum = followings.size();
									Log.i(TAG, " \nThread  好友   friends.size(): " + friends.size());
									Log.i(TAG, "Thread  关注我的人 followers.size(): " + followers.size());
									Log.i(TAG, " Thread  我关注的人 followings.size(): " + followings.size());
									data = getFriendData(friends);

									// An empty result posts DEMAXIYA, which still installs an
									// adapter over the empty list so the list view is not left
									// without one.
									if (data != null && data.size() > 0) {
										Message message = new Message();
										message.what = GUIUPDATEIDENTIFIER;
										myHandler.sendMessage(message);
									} else {
										myHandler.sendEmptyMessage(DEMAXIYA);
									}
								} else {
									contactManager.refreshContactList(new PTContactManager.ActionCallback() {

										@Override
										public void actionCallback(boolean n) {
											Log.i(TAG, "actionCallback 2=" + n);
											if (n) {
												WhetherThereIsData = true;
												Map<String, HubUser> friends = contactManager.getFriends();
												Log.i(TAG, "Thread   好友=" + friends + "  friends.size(): " + friends.size());
												Map<String, HubUser> followers = contactManager.getFollowers();
												Map<String, HubUser> followings = contactManager.getFollowings();
												followersSum = followers.size();
												followingsSum = followings.size();
												Log.i(TAG, "Thread   friends.size(): " + friends.size());
												data = getFriendData(friends);

												if (data != null && data.size() > 0) {
													Message message = new Message();
													message.what = GUIUPDATEIDENTIFIER;
													myHandler.sendMessage(message);
												} else {
													myHandler.sendEmptyMessage(DEMAXIYA);
												}
											} else {
												// After two failures the flag stays false, so the
												// next onHiddenChanged with hidden false calls
												// RefreshContacts again.
												WhetherThereIsData = false;
											}
										}
									});
								}
							}
						});
					}
				}).start();
	}

	/**
	 * Copies the friends map into a HashMap, so iteration order is arbitrary; ordering happens
	 * later in myHandler. Each entry is added only inside its profile callback, and a null profile
	 * adds nothing, so the returned list can be shorter than the map.
	 */
	private List<FriendBean> getFriendData(Map<String, HubUser> friends) {
		// 处理数据
		List<FriendBean> listarray = new ArrayList<FriendBean>();
		Map<String, HubUser> friendMap = new HashMap<String, HubUser>();
		friendMap.putAll(friends);
		for (Map.Entry<String, HubUser> entry : friendMap.entrySet()) {
			Log.i(TAG, "Key = " + entry.getKey() + ", Value = " + String.valueOf(entry.getValue()));
			PTProfile.getProfile(entry.getValue(), new PTProfile.GetProfileCallback() {
				@Override
				public void onProfile(PTProfile profile) {
					if (profile != null) {
						Log.i(TAG, "profile = " + profile.toString());
						String avatorUrl = profile.getAvator();
						String nickName = profile.getNickname();
						double distance = profile.getDistance();
						// Takes the first pinyin letter in upper case, for example "zhangsan"
						// gives "Z". If there is no pinyin, a string resource is used instead.
						String pinyin = PinyinUtils.getPingYin(nickName);
						String Fpinyin;
						if (pinyin != null && pinyin.length() > 0) {
							Fpinyin = pinyin.substring(0, 1).toUpperCase();
						} else {
							Fpinyin = getString(R.string.not_disturb_mode_not_set);
						}
						FriendBean person = new FriendBean();
						person.setUsername(entry.getKey());
						person.setName(nickName);
						person.setDistance(distance);
						person.setPinYin(pinyin);
						person.setAvator(avatorUrl);
						// and check the pinyin's first character whether is
						// between a-z or A-Z
						if (Fpinyin.matches("[A-Z]")) {
							person.setFirstPinYin(Fpinyin);
						} else {
							person.setFirstPinYin("#");
						}
						Log.i(TAG, "person = " + person.toString());
						// store the FriendBean in list
						listarray.add(person);
					}

				}
			});

		}
		return listarray;
	}

	/**
	 * An isRefresh extra of true asks the manager for a fresh contact list. Otherwise, after 100
	 * ms, the lists the manager already holds are reused with no new fetch. This path always posts
	 * GUIUPDATEIDENTIFIER, even when the friend list is empty.
	 */
	protected BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			boolean refresh = intent.getBooleanExtra("isRefresh", false);
			if (refresh) {
				Log.i(TAG, "broadcastReceiver  refresh:" + refresh);
				RefreshContacts();
			} else {
				Log.i(TAG, "broadcastReceiver  refresh:" + refresh);
				new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							Thread.sleep(100);
						} catch (Exception e) {
							Thread.currentThread().interrupt();
						}
						if (contactManager == null) {
							contactManager = PTContactManager.getInstance();
						}
						Map<String, HubUser> friends = contactManager.getFriends();
						Log.i(TAG, "好友=" + friends);
						Map<String, HubUser> followers = contactManager.getFollowers();
						Map<String, HubUser> followings = contactManager.getFollowings();
						followersSum = followers.size();
						followingsSum = followings.size();
						Log.i(TAG, " \n 好友   friends.size(): " + friends.size());

						if (data != null && data.size() > 0) {
							data.clear();
						}
						data = getFriendData(friends);
						Message message = new Message();
						message.what = GUIUPDATEIDENTIFIER;
						myHandler.sendMessage(message);
					}
				}).start();
			}

		}
	};
	/**
	 * Created with the no-argument Handler constructor, so it handles messages on the looper of
	 * the thread that builds the fragment. Every load reaches the list view through this handler.
	 */
	private Handler myHandler = new Handler() {
		@Override
		public void handleMessage(final Message msg) {
			// 关注我的人、我关注的人 数量
			if (isAdded()) {
				tv_followings_sum.setText(followingsSum + getResources().getString(R.string.person_unit));
				tv_followers_sum.setText(followersSum + getString(R.string.person_unit));
			}

			switch (msg.what) {
			case GUIUPDATEIDENTIFIER:

				Collections.sort(data, new PinyinComparator());
				// The first load and broadcast loads build the adapter with the application
				// context; REFRESH_COMPLETE uses the activity instead.
				sortadapter = new SortAdapter(DemoApplication.getInstance(), data, 102, contactManager);
				sortadapter.setPickerEnabled(isPicker, getActivity());
				listView.setAdapter(sortadapter);
				sortadapter.notifyDataSetChanged();
				Log.i(TAG, "myHandler  GUIUPDATEIDENTIFIER");
				break;

			case DEMAXIYA:
				sortadapter = new SortAdapter(DemoApplication.getInstance(), data, 102, contactManager);
				sortadapter.setPickerEnabled(isPicker, getActivity());
				listView.setAdapter(sortadapter);
				Log.i(TAG, "myHandler  DEMAXIYA");

				break;
			case REFRESH_COMPLETE:
				Collections.sort(data, new PinyinComparator());
				sortadapter = new SortAdapter(getActivity(), data, 102, contactManager);
				sortadapter.setPickerEnabled(isPicker, getActivity());
				listView.setAdapter(sortadapter);
				sortadapter.notifyDataSetChanged();
				swipe_refresh.setRefreshing(false);
				Log.i(TAG, "myHandler  REFRESH_COMPLETE");
				break;
			case Friend_Null:
				// Notifies sortadapter only if an earlier message has created it.
				if (sortadapter != null) {
					sortadapter.notifyDataSetChanged();
				}
				Log.i(TAG, "myHandler  Friend_Null" + data.size());
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
	};

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 如果是弹出模式，就向上一个页面返回
		if (requestCode == 10 && resultCode == Activity.RESULT_OK) {

			Activity activity = getActivity();
			if (activity != null) {
				activity.setResult(Activity.RESULT_OK, data);
				activity.finish();
			}

		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_search:
			Intent intent1 = new Intent();
			intent1.setClass(getActivity(), FriendSearchActivity.class);
			startActivity(intent1);
			break;
		// 我关注的人
		case R.id.rl_concerned_people:
			Intent intent2 = new Intent();
			ArrayList<String> userList2 = new ArrayList<String>();
			// 将好友用户名列表传给下一个活动
			if (data != null && data.size() > 0) {
				for (int i = 0; i < data.size(); i++) {
					userList2.add(data.get(i).getUsername());
				}
				intent2.putStringArrayListExtra("friend", userList2);
			}
			intent2.setClass(getActivity(), MyConcernedPeopleActivity.class);
			// In picker mode the follow list is opened for a result and told it is a picker via
			// KeyIsPicker, so a choice there comes back through onActivityResult.
			if (!isPicker) {
				startActivity(intent2);
			} else {
				intent2.putExtra("KeyIsPicker", true);
				startActivityForResult(intent2, 10);
			}
			break;
		// 关注我的人
		case R.id.rl_attention_to_me:
			Intent intent3 = new Intent();
			ArrayList<String> userList = new ArrayList<String>();
			// 将好友用户名列表传给下一个活动
			if (data != null && data.size() > 0) {
				for (int i = 0; i < data.size(); i++) {
					userList.add(data.get(i).getUsername());
				}
				intent3.putStringArrayListExtra("friend", userList);
			}

			intent3.setClass(getActivity(), AttentionToMeActivity.class);
			if (!isPicker) {
				startActivity(intent3);
			} else {
				intent3.putExtra("KeyIsPicker", true);
				startActivityForResult(intent3, 10);
			}
			break;

		default:
			break;
		}
	}

	/**
	 * Makes a single attempt on a background thread, with no retry. Success posts
	 * GUIUPDATEIDENTIFIER or Friend_Null; failure only clears WhetherThereIsData.
	 */
	private void RefreshContacts() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				if (contactManager == null) {
					contactManager = PTContactManager.getInstance();
				}
				contactManager.refreshContactList(new PTContactManager.ActionCallback() {
					@Override
					public void actionCallback(boolean n) {
						Log.i(TAG, "actionCallback n=" + n);
						if (n) {
							WhetherThereIsData = true;
							Map<String, HubUser> friends = contactManager.getFriends();
							Log.i(TAG, "好友=" + friends + "  , friends.size()  " + friends.size());
							Map<String, HubUser> followers = contactManager.getFollowers();
							Map<String, HubUser> followings = contactManager.getFollowings();
							followersSum = followers.size();
							followingsSum = followings.size();
							data = getFriendData(friends);
							if (data != null && data.size() > 0) {
								Message message = new Message();
								message.what = GUIUPDATEIDENTIFIER;
								myHandler.sendMessage(message);
							} else {
								myHandler.sendEmptyMessage(Friend_Null);
							}
						} else {
							WhetherThereIsData = false;
						}
					}
				});
			}
		}).start();
	}

	@Override
	public void onResume() {
		Log.i(TAG, "onResume");
		super.onResume();
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		Log.e(TAG, "FragmentContacts hidden=" + hidden + "     WhetherThereIsData = " + WhetherThereIsData);
		if (!hidden){
			PTSettings.setFollowNotify(false);
			if (MainActivity.instance != null){
				MainActivity.instance.updateContactNotify();
			}
		}
		boolean look = false;
		if (!isPicker ) {
			if (!hidden) {
				fragment_contacts.setVisibility(View.VISIBLE);
			} else if (look) {
				fragment_contacts.setVisibility(View.INVISIBLE);
			}
		}
		if (!WhetherThereIsData && !hidden) {
			RefreshContacts();
		}
	}

	@Override
	public void onDestroy() {
		Log.i(TAG, "onDestroy");
		// Unregisters the receiver from onActivityCreated. It also resets the static flag, so the
		// next instance starts with WhetherThereIsData false.
		getActivity().unregisterReceiver(broadcastReceiver);
		WhetherThereIsData = false;
		super.onDestroy();
	}

}
