/*
 * Shows the main message screen with two tabs, a conversation list and a recent-calls list, each
 * backed by an in-memory list and an anonymous BaseAdapter. refreshChat and refreshSipCallData
 * each build their data on a new background thread, then swap it into normal_list or sipCallList
 * on the UI thread before notifying the adapter. Chat-manager listeners are registered in
 * onActivityCreated and removed in onDestroy. On each event they reload whichever tab inClicknews
 * marks as showing. Both adapters share mapProfile and mapUserAvatarView to fill names and avatars
 * asynchronously, and the long-press menu toggles pinning through PTSettings and then reloads the
 * list.
 */
package com.cyridor.app.fx;

import com.cyridor.app.activity.message.ChatActivity;
import com.cyridor.app.activity.MainActivity;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LayoutAnimationController;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenmeza.android.sdk.db.PTChatMessageDao;
import com.zenmeza.android.sdk.manager.PTChatManager;
import com.zenmeza.android.sdk.model.PTChat;
import com.zenmeza.android.sdk.model.message.PTChatMessage;
import com.zenmeza.android.sdk.model.msgbody.PTSipAudioMessageBody;
import com.zenmeza.baas.android.HubUser;
import com.cyridor.app.DemoApplication;
import com.cyridor.app.R;
import com.cyridor.app.activity.BaseActivity;
import com.cyridor.app.activity.CallBillingActivity;
import com.cyridor.app.activity.OrderMessageListActivity;
import com.cyridor.app.activity.SystemMessageListActivity;
import com.cyridor.app.fx.others.ConversationAdapter;
import com.cyridor.app.bean.TopUser;
import com.cyridor.app.model.PTOrders;
import com.cyridor.app.model.PTProfile;
import com.cyridor.app.model.PTSettings;
import com.cyridor.app.utils.DateUtils;
import com.cyridor.app.utils.PTAsyncImageLoader;
import com.cyridor.app.utils.PTAsyncImageLoader.ImageCallback;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

/**
 * 消息界面，有新聊天和最近通话标签
 */

public class FragmentNews extends BaseMainFragment implements
		OnClickListener {

	/**
	 * Opposite ID of the system-message conversation; it is compared with PTChat.getOpposite for
	 * routing and rendering, and with PTChatMessage.getFrom when building push digests.
	 */
	public final static String SystemMessageID = "$#system";
	/**
	 * Compared with a push message's subject so the digest shows order-status text instead of the
	 * generic system text.
	 */
	public final static String SystemOrderID = "$#order";
	/**
	 * Extend-attribute key on system push messages; when its string value equals SystemWallet, the
	 * digest may switch to the withdraw text.
	 */
	public final static String KeySystemMessageType = "$#system_type";
	public final static String KeySystemMessageWithDrawAccount = "$#system_withdraw_account";
	public final static String KeySystemMessageWithDrawCreateTime = "$#system_withdraw_create_time";
	public final static String SystemUnfollow = "$#unfollow";
	public final static String SystemFollowing = "$#following";
	public final static String SystemWallet = "$#wallet";

	private final static String Tag = FragmentNews.class.getSimpleName();

	/**
	 * Static and used only from sipCallAdapter.getView on the UI thread; the pattern gives
	 * year/month/day followed by 24-hour hour:minute.
	 */
	private static final SimpleDateFormat formatter = new SimpleDateFormat(
			"yyyy/MM/dd HH:mm");

	public RelativeLayout errorItem;
	public TextView errorText;

	// 是否是新聊天列表
	private boolean inClicknews = true;

	// 是否是一次初始化
	private boolean isShowOnce = false;
	/**
	 * Only one of the two lists is visible at a time; onClick swaps their visibility along with
	 * the tab colours and underline views.
	 */
	private ListView lv_news, lv_phone;
	private View view_left, view_right;
	private TextView tv_news, tv_phone;
	private View fragment_message;
	/**
	 * Backs chatAdapter and the lv_news click handlers, so a click position indexes straight into
	 * it; only the UI-thread runnable in refreshChat replaces its contents.
	 */
	private List<PTChat> normal_list = new ArrayList<PTChat>();
	/**
	 * Backs sipCallAdapter and holds at most one call record per opposite user and belonging pair,
	 * as filtered in refreshSipCallData.
	 */
	private List<PTChatMessage> sipCallList = new ArrayList<PTChatMessage>();
	/**
	 * Looked up in the host activity's layout, not in the fragment's own view, and shown once by
	 * refreshChat.
	 */
	private RelativeLayout layout_guide_news;
	private PTAsyncImageLoader asyncImageLoader = new PTAsyncImageLoader();
	/**
	 * Profile cache keyed by username and filled by both adapters' profile callbacks; it is
	 * cleared on every non-null chat message change so names and avatars are fetched again.
	 */
	private Map<String, PTProfile> mapProfile = new HashMap<String, PTProfile>();
	/**
	 * Maps a user ID to the ImageView most recently bound for that user in either list; avatar
	 * callbacks look the view up here when they finish, so a later bind for the same ID takes over
	 * the entry.
	 */
	private Map<String, ImageView> mapUserAvatarView = new HashMap<String, ImageView>();
	/**
	 * Chat signs (see getChatSign) of pinned conversations, rebuilt on each load; read by
	 * chatAdapter for the row background and by showLongPressedMenu for the pin/unpin label.
	 */
	private List<String> topChatList = new ArrayList<String>();
	/**
	 * Sum of unread counts across all order conversations, shown on the single merged order row
	 * instead of that chat's own count.
	 */
	private int orderUnread = 0;

	/**
	 * Kept as fields so onDestroy can unregister the same instances it registered.
	 */
	private PTChatManager.OnChatMessageChangeListener onChatMessageChangeListener;
	private PTChatManager.OnConnectionStateChangeListener onConnectionStateChangeListener;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Starts INVISIBLE; onHiddenChanged makes it visible once the fragment is shown.
		fragment_message = inflater.inflate(R.layout.fragment_message,
				container, false);
		fragment_message.setVisibility(View.INVISIBLE);
		return fragment_message;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// When the saved state carries the isConflict flag written by onSaveInstanceState, nothing
		// is wired: no views are bound, no data is loaded and no listeners are registered.
		if (savedInstanceState != null && savedInstanceState.getBoolean("isConflict", false))
            return;
		// Must run before refreshChat, because refreshChat's UI-thread step uses
		// layout_guide_news, which is assigned here.
		initData(getView());

		topMap = DemoApplication.getInstance().getTopUserList();
		Log.e(Tag, "refreshChat x1");
		refreshChat();
		
		onChatMessageChangeListener = new PTChatManager.OnChatMessageChangeListener() {
			
			@Override
			public void OnChatMessageChanged(PTChatMessage ptChatMessage, boolean isCreate) {
				// A null message still triggers a reload but keeps the profile cache.
				if (ptChatMessage != null) {
					// 消息与用户信息直接进行了绑定，如用户信息改变了，直接更新头像图片
					mapProfile.clear(); // 有新消息时，直接清空原有的用户资料的缓存，不清除就不能实时拿到新数据
				}
		
				// Only the visible tab reloads; the other tab reloads when onClick switches to it.
				if (inClicknews) {
					Log.e(Tag, "refreshChat x2");
					refreshChat();
				} else {
					refreshSipCallData();
				}
			}
		};
		
		PTChatManager chatManager = PTChatManager.getInstance(getActivity().getApplicationContext());
		chatManager.addChatMessageChangedListener(onChatMessageChangeListener);
		
		onConnectionStateChangeListener = new PTChatManager.OnConnectionStateChangeListener() {
			
			@Override
			public void onConnectionStateChanged(int connectionState, Object message) {
				// Only connection state value 2 causes a reload; every other state value is
				// ignored.
				if (connectionState == 2) {
					if (inClicknews) {
						Log.e(Tag, "refreshChat x3");
						refreshChat();
					} else {
						refreshSipCallData();
					}
				}
			}
		};
		
		chatManager.addConnectionStateChangeListener(onConnectionStateChangeListener);
	}

	@Override
	public void onDestroy() {
		// Unregisters from the same singleton manager so callbacks stop reaching this fragment
		// after destruction; the fields are nulled so a second call does nothing.
		if (onChatMessageChangeListener != null) {
			PTChatManager.getInstance(getContext()).removeChatMessageChangedListener(onChatMessageChangeListener);
			onChatMessageChangeListener = null;
		}
		
		if (onConnectionStateChangeListener != null) {
			PTChatManager.getInstance(getContext()).removeConnectionStateChangeListener(onConnectionStateChangeListener);
			onConnectionStateChangeListener = null;
		}
		
		super.onDestroy();
	}

	private void initData(View view) {
		layout_guide_news = (RelativeLayout) getActivity().findViewById(
				R.id.activity_main_temp_message_guide_layout);
		// Tapping the guide overlay dismisses it for this session; the stored flag set in
		// refreshChat keeps it from showing again.
		layout_guide_news.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				layout_guide_news.setVisibility(View.GONE);
			}
		});

		tv_news = (TextView) view.findViewById(R.id.tv_news);
		tv_news.setOnClickListener(this);
		tv_phone = (TextView) view.findViewById(R.id.tv_phone);
		tv_phone.setOnClickListener(this);
		view_left = view.findViewById(R.id.view_left);
		view_right = view.findViewById(R.id.view_right);
		lv_news = (ListView) view.findViewById(R.id.lv_news);

		// The adapters are field initialisers, so they already exist here and read the lists that
		// the refresh methods fill.
		lv_news.setAdapter(chatAdapter);
		lv_news.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				
				PTChat chat = normal_list.get(position);
				boolean isOrderChat = isOrderChat(chat);
				String oppositeID = chat.getOpposite();
				// Routing order: any chat with a non-empty belonging opens the order list, even if
				// its opposite is the system ID; the system conversation opens the system list;
				// every other chat opens ChatActivity with its belonging and opposite.
				if (isOrderChat) {
					Intent i = new Intent(getActivity(), OrderMessageListActivity.class);
					startActivity(i);
				} else if (oppositeID.equals(SystemMessageID)) {
					Intent i = new Intent(getActivity(), SystemMessageListActivity.class);
					startActivity(i);
				} else {
					Intent intent = new Intent(getActivity(), ChatActivity.class);
					intent.putExtra("@#$Beloonging@#$", chat.getBelonging());
					intent.putExtra(ChatActivity.EXTRA_USER_ID, chat.getOpposite());
					getActivity().startActivity(intent);
		        }
			}
		});
		lv_news.setOnItemLongClickListener(new OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				
				PTChat chat=normal_list.get(position);
				// The long press is consumed for every row, but order conversations get no menu.
				if (!isOrderChat(chat)) {
					showLongPressedMenu(chat);
				}
				return true;
			}

		});

		// 绑定监听器
		lv_news.setOnItemClickListener(new OnItemClickListener() {

			// ListView keeps a single item-click listener, so this one, set after the one above,
			// handles taps; it routes the same three ways.
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// 点击项时的后续处理
				PTChat chat=normal_list.get(position);
				
				boolean isOrderChat = isOrderChat(chat);
				String oppositeID = chat.getOpposite();
				if (isOrderChat) {
					Intent i = new Intent(getActivity(), OrderMessageListActivity.class);
					startActivity(i);
				} else if (oppositeID.equals(SystemMessageID)) {
					Intent i = new Intent(getActivity(), SystemMessageListActivity.class);
					startActivity(i);
				} else {
					Intent intent = new Intent(getActivity(), ChatActivity.class);
					intent.putExtra("@#$Beloonging@#$", chat.getBelonging());
					intent.putExtra(ChatActivity.EXTRA_USER_ID, chat.getOpposite());
					getActivity().startActivity(intent);
		        }
			}
		});

		lv_phone = (ListView) view.findViewById(R.id.lv_phone);
		lv_phone.setAdapter(sipCallAdapter);
		lv_phone.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {

				// The opposite party of a call is the sender for a received record and the
				// recipient for a sent one; CallBillingActivity receives that ID with the
				// belonging.
				PTChatMessage msg=sipCallList.get(position);
				Intent intent = new Intent(getActivity(), CallBillingActivity.class);
				intent.putExtra("belonging", msg.getBelonging());
				if (msg.isReceived()) {
					intent.putExtra("userId", msg.getFrom());
				} else {
					intent.putExtra("userId", msg.getTo());
				}
				getActivity().startActivity(intent);
			}
		});

		lv_phone.setOnItemLongClickListener(new OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long rowId) {
				final PTChatMessage msg = sipCallList.get(position);
                
				Activity activity = getActivity();

				// Deletion only happens after the user confirms; cancel just closes the dialog.
				new AlertDialog.Builder(activity)
						.setTitle(getText(R.string.app_name))
						.setMessage(R.string.alert_delete_this_record)
						.setCancelable(true)
						.setNegativeButton(R.string.cancel,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int id) {
										dialog.cancel();
									}
								})
						.setPositiveButton(R.string.ok,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int id) {
										dialog.cancel();
										// Deletes the stored record, then reloads the owning
										// conversation's messages so its cached list matches
										// storage, then drops the row locally without a full
										// reload.
										PTChatMessageDao dao = new PTChatMessageDao(DemoApplication.getInstance());
										dao.open();
										dao.deleteMessage(msg);
										dao.close();
										String oppositeID;
										if (msg.isReceived()) {
											oppositeID = msg.getFrom();
										} else {
											oppositeID = msg.getTo();
										}
										
										PTChat chat = PTChatManager.getInstance(DemoApplication.getInstance()).getchat(oppositeID, msg.getBelonging());
										if (chat != null) {
											chat.reloadMessages();
										}
										
										// Because sipCallList keeps one record per pair, an older
										// call with the same pair only appears after the next
										// refreshSipCallData.
										sipCallList.remove(msg);
										sipCallAdapter.notifyDataSetChanged();
									}
								}).create().show();

				return true;
			}
		});
	}
	
	private void showLongPressedMenu(final PTChat chat) {
		if (chat != null) {
			// The menu is an overlay view in the fragment's layout that is reused; every call
			// rebinds its listeners so they act on the chat just long-pressed.
			final View message_menu = getView().findViewById(R.id.message_menu);
			
			message_menu.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					message_menu.setVisibility(View.GONE);
				}
			});
			
			TextView top_message = (TextView) message_menu.findViewById(R.id.top_message);
			TextView delete_message = (TextView) message_menu.findViewById(R.id.delete_message);
			
			boolean isTop = false;
			// The pin state comes from topChatList, which mirrors the settings as of the last
			// load, so the label shows the opposite of the current state.
			String sign = getChatSign(chat);
			if (topChatList.contains(sign)) {
				isTop = true;
				top_message.setText(R.string.chat_to_normal);
			} else {
				isTop = false;
				top_message.setText(R.string.chat_to_top);
			}
			
			// Captured in a final copy so the click handler and the save callback can both read
			// the state from before the toggle.
			final boolean finalIsTop = isTop;
			top_message.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					// Without loaded settings the toggle cannot be stored, so the menu just
					// closes.
					PTSettings settings = PTSettings.getInstance();
					if (settings == null) {
						message_menu.setVisibility(View.GONE);
						return;
					}
					// The local setting flips first and the list reloads at once; the server save
					// runs afterwards.
					if (finalIsTop) {
						settings.setChatTopEnabled(chat.getOpposite(), chat.getBelonging(), false);
					} else {
						settings.setChatTopEnabled(chat.getOpposite(), chat.getBelonging(), true);
					}

					// 刷新
					refreshChat();
					
					// 更新服务器
					settings.save(new PTSettings.SaveCallback() {

						@Override
						public void onSaved(boolean r) {
							Log.d(Tag, "mSettings.save r=" + r);
							// 设置保存失败的情况下 本地的状态也要恢复
							if (!r){
								// On a failed save the pin is restored to finalIsTop, the list
								// reloads again and a toast reports the failure.
								settings.setChatTopEnabled(chat.getOpposite(), chat.getBelonging(), finalIsTop);
								refreshChat();
								DemoApplication.showToast(getActivity(), R.string.settings_save_failed, false);
							}
						}
					});
					// Hidden at once, without waiting for the save callback.
					message_menu.setVisibility(View.GONE);
				}
			});
			
			delete_message.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Removes the conversation through the chat manager and reloads so the row
					// disappears.
					PTChatManager.getInstance(DemoApplication.getInstance()).removeChat(chat);
					refreshChat();
					message_menu.setVisibility(View.GONE);
				}
			});
			
			message_menu.setVisibility(View.VISIBLE);
		}
	}

	private Map<String, TopUser> topMap;

	/**
	 * 切换UI，刷新，按要求排序
	 */
	public void refreshChat() {
		// Returns at once when the fragment is detached or its activity is finishing.
		final Activity activity = getActivity();
		if (activity == null || activity.isFinishing())
			return;

		// Each call starts its own thread, so overlapping refreshes can finish in any order and
		// the last UI runnable to run decides the list contents.
		new Thread() {
			@Override
			public void run() {
				super.run();
					// Checked again because the activity may start finishing between the thread's
					// start and its run.
					if (activity == null || activity.isFinishing())
						return;

					// Read before loading so the UI step can tell whether settings still need
					// fetching.
					final PTSettings settings = PTSettings.getInstance();
					// Runs off the UI thread; it can return null when the chat manager has no
					// conversation table, leaving normal_list empty.
					final List<PTChat> list = loadConversationsWithRecentChat();
					Log.e(Tag, "refreshChat list = " + list);
					activity.runOnUiThread(new Runnable() {
						public void run() {
							normal_list.clear();
							if (list != null)
								normal_list.addAll(list);
							Log.e(Tag,
									"refreshChat normal_list = "
											+ normal_list);
							Log.e(Tag, "notifyDataSetChanged 4");
							// The guide overlay shows at most once per install: only when the list
							// has rows, MainActivity.newstab_click_status is 1 and the stored
							// "status" is still empty, after which "1" is written.
							if (normal_list.size() > 0
									&& MainActivity.newstab_click_status == 1) {
								SharedPreferences sharedPreferences = getActivity()
										.getSharedPreferences("news_guide",
												Context.MODE_PRIVATE);
								String status = sharedPreferences.getString(
										"status", "");
								if ("".equals(status)) {
									layout_guide_news.setVisibility(View.VISIBLE);
									SharedPreferences.Editor editor = sharedPreferences
											.edit();
									editor.putString("status", "1");
									editor.commit();
								}
							}
							chatAdapter.notifyDataSetChanged();

							// With no settings yet, they are fetched and, once a non-null and not
							// just-created copy arrives, the list is rebuilt so pinned chats sort
							// to the top.
							if (settings==null) {
								PTSettings.fetchSettings(new PTSettings.GetCallback() {
									
									@Override
									public void onSettingsLoaded(PTSettings loaded) {
										if (loaded != null && !loaded.isJustCreated()) {
											Log.e(Tag, "refreshChat x7");
											refreshChat();
										}
									}
								});
							}
						}
					});
			}
		}.start();
	}

	/**
	 * 刷新最近通话
	 */
	public void refreshSipCallData() {
		// Same guard and thread pattern as refreshChat, but for the calls tab.
		final Activity activity = getActivity();
		if (activity == null || activity.isFinishing())
			return;

		new Thread() {
			@Override
			public void run() {
				super.run();
					if (activity == null || activity.isFinishing())
						return;

					// Asks the chat manager for up to 300 SIP audio messages starting at offset 0.
					final List<PTChatMessage> list = PTChatManager.getInstance(activity.getApplicationContext()).getMessageListByBodyType(PTChatMessage.BodyType.SIP_AUDIO, 0, 300);
					
					Log.e(Tag, "refreshSipCallData list = " + list);
					final List<PTChatMessage> resultList = new ArrayList<PTChatMessage>();
					// A null result leaves resultList empty, so the calls list is cleared.
					if (list != null) {
						// 每个对方和归属只保留一条记录
						List<String> list1 = new ArrayList<String>();
						for (PTChatMessage msg : list) {
							// Key is opposite user plus belonging; a record received from u1 with
							// belonging b7 gives "u1#$%^b7". The first message returned for each
							// key is kept and later ones are dropped.
							String key;
							if (msg.isReceived()) {
								key = msg.getFrom();
							} else {
								key = msg.getTo();
							}
							
							key = key + "#$%^" + msg.getBelonging();
							// A linear contains on a list, so filtering up to 300 records can take
							// quadratic time.
							if (!list1.contains(key)) {
								list1.add(key);
								resultList.add(msg);
							}
						}
					} 
					
					activity.runOnUiThread(new Runnable() {
						public void run() {
							sipCallList.clear();
							if (resultList != null)
								sipCallList.addAll(resultList);
							Log.e(Tag, "notifyDataSetChanged 5");
							sipCallAdapter.notifyDataSetChanged();
						}
					});
				}
		}.start();
	}

	/**
	 * @return 判断是否是订单用户
	 */
	public static boolean isOrderChat(PTChat chat) {
		// A chat counts as an order chat exactly when its belonging is non-null and non-empty; a
		// null chat or a null or empty belonging gives false.
		boolean result = false;
		if (chat != null) {
			String belonging = chat.getBelonging();
			if (belonging != null && belonging.length() > 0)
				result = true;
		}
		return result;
	}

	private String getChatSign(PTChat chat) {
		return chat == null ? "" : chat.getOpposite() + "%$#@" + chat.getBelonging();
	}

	/**
	 * 获取会话列表
	 */
	private List<PTChat> loadConversationsWithRecentChat() {
		// 获取所有會話，包括陌生人
		Hashtable<String, PTChat> conversations = PTChatManager.getInstance(getContext()).getAllChatTable();

		// Stays null when the manager returns no table; the caller treats null as an empty list.
		List<PTChat> list = null;
		if (conversations != null) {
			Log.i(Tag, "conversations.size=" + conversations.size());
			Log.i(Tag, "conversations=" + conversations);
			list = new ArrayList<PTChat>();

			List<PTChat> topList = new ArrayList<PTChat>();
			List<String> topChatNameList = new ArrayList<String>();
			PTSettings settings = PTSettings.getInstance();
			PTChat orderChat = null;
			int unread = 0;

			// Per conversation: the system one is always kept, even with no messages; any other
			// chat with no messages is skipped; order chats collapse into one row; the rest split
			// into pinned and normal.
			for (PTChat con : conversations.values()) {
				Log.e(Tag, "conversation -----------------");
				Log.e(Tag, "conversation.belonging" + con.getBelonging());
				Log.e(Tag, "conversation.opposite" + con.getOpposite());
				Log.e(Tag, "conversation.username" + con.getUsername());
				// 系统消息直接加入列表
				if (SystemMessageID.equals(con.getOpposite())) {
					list.add(con);
					continue;
				}

				// 列表中对话间不显示“陌生人”
				if (con.getMessages().size() == 0) {
					continue;
				}

				if (isOrderChat(con)) {
					if (orderChat == null) {
						orderChat = con;
					} else {
						// Both chats have messages at this point. The comparison is strictly
						// greater, so with equal times (100 and 100) the chat met first stays as
						// the order row.
						PTChatMessage message1 = orderChat.getLastMessage();
						PTChatMessage message2 = con.getLastMessage();
						if (message2.getTime() > message1.getTime()) {
							orderChat = con;
						}
					}

					// Unread counts from every order chat add up, not only from the one shown.
					unread += con.getUnreadMsgCount();
				} else {
					// With no settings loaded, nothing is pinned and all chats go to the normal
					// block.
					if (settings != null && settings.isChatTopEnabled(con.getOpposite(), con.getBelonging())) {
						topList.add(con);
						topChatNameList.add(getChatSign(con));
					} else {
						list.add(con);
					}
				}
			}
			
			// The merged order row is sorted along with the normal chats, not kept in a fixed
			// place.
			if (orderChat != null)
				list.add(orderChat);
			// Both blocks sort newest first, then the pinned block is put in front; pinned [t=5]
			// and normal [t=9, t=3] give [5, 9, 3].
			sortConversationByLastChatTime(list);
			sortConversationByLastChatTime(topList);
			
			list.addAll(0, topList);
			
			final List<String> newTopChatList = topChatNameList;
			final int newOrderUnread = unread;
			// The pin list and the order unread total are read by the adapter on the UI thread, so
			// they are updated there. This post is queued on the main looper before refreshChat's
			// runOnUiThread runnable, so it runs before the list swap.
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				public void run() {
					topChatList.clear();
					topChatList.addAll(newTopChatList);
					orderUnread = newOrderUnread;
				}
			});

		}

		return list;
	}
	
	/**
	 * 根据最后一条消息的时间排序
	 */
	private void sortConversationByLastChatTime(List<PTChat> conversationList) {
		// Sorts newest last message first. A chat whose last message is null sorts ahead of any
		// chat that has one; two null chats compare equal.
		Collections.sort(conversationList, new Comparator<PTChat>() {
			@Override
			public int compare(final PTChat con1, final PTChat con2) {

				PTChatMessage con2LastMessage = con2.getLastMessage();
				PTChatMessage con1LastMessage = con1.getLastMessage();
				if (con1LastMessage == null) {
					return con2LastMessage == null ? 0 : -1;
				}

				if (con2LastMessage == null) {
					return 1;
				}

				if (con2LastMessage.getTime() == con1LastMessage.getTime()) {
					return 0;
				}

				else if (con2LastMessage.getTime() > con1LastMessage.getTime()) {
					return 1;
				}

				else {
					return -1;
				}
			}
		});

	}

	/**
	 * Mirrors the last onHiddenChanged value; onResume skips reloading while it is true.
	 */
	private boolean hidden;
	/**
	 * Becomes true the first time the fragment is shown; hiding only turns the view invisible
	 * after that.
	 */
	private boolean look = false;

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		this.hidden = hidden;
		// Showing the fragment reloads both lists whatever the active tab is, then makes the root
		// view visible.
		if (!hidden) {
			look = true;
			Log.e(Tag, "refreshChat x5");
			refreshChat();
			refreshSipCallData();
			fragment_message.setVisibility(View.VISIBLE);
		} else {
			if (look) {
				fragment_message.setVisibility(View.INVISIBLE);
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		NotificationManager notificationManager = (NotificationManager) getContext()
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// Each resume clears every pending notification through BaseActivity.
		BaseActivity.cancelAllNotify();

		// 判断此时的界面是否是可显示的状态
		if (!hidden && !((MainActivity) getActivity()).isConflict) {
			Log.e(Tag, "refreshChat x6");
			refreshChat();
			refreshSipCallData();
		}
	}

	/**
	 * save the instance to bundle
	 * 
	 * @param outState
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// This flag is what onActivityCreated checks to skip setup after recreation.
		if (((MainActivity) getActivity()).isConflict) {
			outState.putBoolean("isConflict", true);
		} else if (((MainActivity) getActivity()).getCurrentAccountRemoved()) {
			outState.putBoolean("account_removed", true);
		}
	}

	public void onClick(View view) {
		// A tab click acts only when it changes tabs; the selected tab text becomes colour
		// 0x268bf2 and the other 0x666666, and the newly shown list reloads.
		switch (view.getId()) {
		case R.id.tv_news:
			if (!inClicknews) {
				inClicknews = true;
				tv_news.setTextColor(Color.argb(0xff, 0x26, 0x8b, 0xf2));
				tv_phone.setTextColor(Color.argb(0xff, 0x66, 0x66, 0x66));
				view_right.setVisibility(View.INVISIBLE);
				view_left.setVisibility(View.VISIBLE);
				lv_phone.setVisibility(View.GONE);
				lv_news.setVisibility(View.VISIBLE);
				Log.e(Tag, "refreshChat x4");
				refreshChat();
			}
			break;
		case R.id.tv_phone:
			if (inClicknews) {
				inClicknews = false;
				lv_news.setVisibility(View.GONE);
				tv_news.setTextColor(Color.argb(0xff, 0x66, 0x66, 0x66));
				tv_phone.setTextColor(Color.argb(0xff, 0x26, 0x8b, 0xf2));
				view_right.setVisibility(View.VISIBLE);
				view_left.setVisibility(View.INVISIBLE);
				lv_phone.setVisibility(View.VISIBLE);
				// The row-entry animation is attached only the first time the calls tab opens.
				if (!isShowOnce) {
					isShowOnce = true;
					lv_phone.setLayoutAnimation(getAnimationController());
				}
				refreshSipCallData();
			}
			break;

		default:
			break;
		}
	}

	/**
	 * Each row fades from 0 to 1 alpha while sliding down from one own-height above, over 300 ms.
	 * With delay 0.5, each row starts 0.5 × 300 = 150 ms after the one above it, in list order.
	 */
	protected LayoutAnimationController getAnimationController() {
		int duration = 300;
		AnimationSet set = new AnimationSet(true);
		Animation animation = new AlphaAnimation(0.0f, 1.0f);
		animation.setDuration(duration);
		set.addAnimation(animation);
		animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF,
				-1.0f, Animation.RELATIVE_TO_SELF, 0.0f);
		animation.setDuration(duration);
		set.addAnimation(animation);
		LayoutAnimationController controller = new LayoutAnimationController(
				set, 0.5f);
		controller.setOrder(LayoutAnimationController.ORDER_NORMAL);
		return controller;
	}

	/**
	 * Reads normal_list, topChatList, orderUnread and mapProfile, all of which are changed only on
	 * the UI thread.
	 */
	private BaseAdapter chatAdapter = new BaseAdapter() {

		@Override
		public int getCount() {
			Log.e(Tag, "chatAdapter normal_list.size() = " + normal_list.size());
			return normal_list.size();
		}

		@Override
		public Object getItem(int position) {
			return normal_list == null ? 0 : normal_list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final ViewHolder holder;
			// Rows are reused: a new row is inflated and its views cached in a ViewHolder only
			// when no recycled view is passed in.
			if (convertView == null) {
				convertView = View.inflate(parent.getContext(), R.layout.item_chat, null);
				holder = new ViewHolder(convertView);
				holder.tv_news_title = (TextView) convertView.findViewById(R.id.tv_news_title);
				holder.tv_news_timenum = (TextView) convertView.findViewById(R.id.tv_news_timenum);
				holder.tv_news_message = (TextView) convertView.findViewById(R.id.tv_news_message);
				holder.tv_news_message_num = (TextView) convertView.findViewById(R.id.tv_news_message_num);
				holder.iv_news_portrait = (ImageView) convertView.findViewById(R.id.iv_news_portrait);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
		
			Log.e(Tag, "getView position=" + position);
			final PTChat chat = (PTChat) normal_list.get(position);
			boolean isOrderChat = isOrderChat(chat);
			String sign = getChatSign(chat);
			View item_main_layout = convertView.findViewById(R.id.item_main_layout);
			// Pinned rows get their own background selector; the check uses the sign list from the
			// latest load.
			if (topChatList.contains(sign)) {
				item_main_layout.setBackgroundResource(R.drawable.chat_list_top_selector);
			} else {
				item_main_layout.setBackgroundResource(R.drawable.chat_list_selector);
			}

			int unreadMsgCount;
			// The single order row shows the total across all order chats, not only its own count.
			if (isOrderChat) {
				unreadMsgCount = orderUnread;
			} else {
				unreadMsgCount = chat.getUnreadMsgCount();
			}
			Log.e(Tag, "unreadMsgCount=" + unreadMsgCount);
			// A count of zero or less hides the badge but still sets its text.
			if (unreadMsgCount <= 0) {
				holder.tv_news_message_num.setVisibility(View.INVISIBLE);
				holder.tv_news_message_num.setText(unreadMsgCount + "");
			} else {
				holder.tv_news_message_num.setVisibility(View.VISIBLE);
				holder.tv_news_message_num.setText(unreadMsgCount + "");
			}

			// Records this row's avatar view for the opposite ID, replacing any earlier row, so a
			// late bitmap lands on the current view.
			mapUserAvatarView.put(chat.getOpposite(), holder.iv_news_portrait);
			// Reset to the default picture first so a recycled row does not keep the previous
			// user's avatar while loading.
			holder.iv_news_portrait.setImageResource(R.drawable.my_personal_img_default);
				
			final String oppositeID = chat.getOpposite();

			if (isOrderChat) {
				holder.tv_news_title.setText(R.string.order);
				holder.iv_news_portrait.setImageResource(R.drawable.message_case_img);
			} else if (SystemMessageID.equals(oppositeID)) {
				holder.tv_news_title.setText(R.string.msg_center);
				holder.iv_news_portrait.setImageResource(R.drawable.message_notifications_img);
			} else {
				// Own ID comes from the current HubUser and falls back to the chat manager's
				// current user ID.
				String myID;
				HubUser user = HubUser.current();
				if (user != null) {
					myID = user.getName();
				} else {
					myID = PTChatManager.getInstance(DemoApplication.getInstance()).getCurrentUserID();
				}

				Log.e(Tag, "chatAdapter myID=" + myID);
				String targetID;
				// When the opposite is the current user and the username differs, the username is
				// shown instead; opposite u1 equal to my ID with username u2 gives target u2.
				if (myID != null && myID.equals(chat.getOpposite()) && !myID.equals(chat.getUsername())) {
					targetID = chat.getUsername();
				} else {
					targetID = chat.getOpposite();
				}
				
				Log.e(Tag, "chatAdapter targetID=" + targetID);

				PTProfile profile = mapProfile.get(targetID);
				// On a cache miss the title stays blank while the profile loads. The callback
				// caches it under its username and notifies, so getView runs again; the cache only
				// hits when that username equals targetID.
				if (profile == null) {
					holder.tv_news_title.setText(null);

					PTProfile.getUserProfile(targetID,
							new PTProfile.GetProfileCallback() {

								public void onProfile(
										PTProfile profile) {

									if (profile != null) {
										mapProfile.put(profile.getUsername(), profile);
										Log.e(Tag, "notifyDataSetChanged 1");
										notifyDataSetChanged();
									}
								}
							});
				} else {

					holder.tv_news_title.setText(profile.getNickname());

					String avatarURl = profile.getAvator();
					if (avatarURl != null && avatarURl.length() > 0) {
						final String s = targetID;

						// The callback finds the ImageView by user ID at completion time, not by
						// the row that started the load.
						asyncImageLoader.loadBitmap(avatarURl,
								new ImageCallback() {
									public void imageLoaded(Bitmap bitmap,
											String imageUrl, String info) {

										if (bitmap != null) {

											ImageView imgView = (ImageView) mapUserAvatarView
													.get(s);

											if (imgView != null) {
												imgView.setImageBitmap(bitmap);
											}
										}
									}
								}, null);
					}

				}
			}

			// 显示消息订阅的摘要内容

			PTChatMessage chatMessage = chat.getLastMessage();

			// A saved draft gets the draft prefix and takes priority over the last message text.
			String draft = ChatActivity.getChatDraft(chat.getOpposite(), chat.getBelonging());
			if (draft != null && draft.length() > 0)
				draft = getString(R.string.draft_prefix) + " " + draft;
			
			// With no last message, the draft (which may be null) goes in the time slot and the
			// message line is cleared.
			if (chatMessage == null) {
				holder.tv_news_timenum.setText(draft);
				holder.tv_news_message.setText(null);
			} else {
				String content = null;
				// Push digests: from the system ID, generic system text, switched to withdraw text
				// when the type is SystemWallet and desc is out.start or out.end; with the order
				// subject, status text; otherwise the generic ticket text.
				if (PTChatManager.getInstance(DemoApplication.getInstance()).isPushMessage(chatMessage)) {
					if (SystemMessageID.equals(chatMessage.getFrom())) {
						content = getString(R.string.ticket_system_info2);
						if (chatMessage.hasExtendAttribute(FragmentNews.KeySystemMessageType)) {
							String sysMsgType = chatMessage.getExtendStringAttribute(FragmentNews.KeySystemMessageType);
							if (FragmentNews.SystemWallet.equals(sysMsgType)) {
								if (chatMessage.hasExtendAttribute("desc")) {
									String desc = chatMessage.getExtendStringAttribute("desc");
									if ("out.start".equals(desc) || "out.end".equals(desc))
										content = getString(R.string.ticket_system_withdraw_info);
								}
							}
						}
					} else if (SystemOrderID.equals(chatMessage.getSubject())) {
						content = getString(R.string.ticket_order_info);
						
						String userID = chatMessage.getFrom();
						// The order status text is used only when the sender's profile is in the
						// local cache; otherwise the default order text shows and the fetch
						// callback triggers a redraw.
						PTProfile profile = PTProfile.getProfileFromLocalCache(userID);
						if (profile != null) {
							// Integer attribute "s" is turned into a string resource by
							// PTOrders.getStatusStringResource.
							int r = chatMessage.getExtendIntAttribute("s");
							r = PTOrders.getStatusStringResource(r);
							content = getString(r);
						} else {
							PTProfile.getUserProfile(userID, new PTProfile.GetProfileCallback() {
								
								@Override
								public void onProfile(PTProfile profile) {
									if (profile != null) {
										Log.e(Tag, "notifyDataSetChanged 2");
										notifyDataSetChanged();
									}
								}
							});
						}
						
					} else {
						content = getString(com.cyridor.app.R.string.ticket_system_info);
					}
				} else {
					// For text bodies, each bracketed run of 2 or 3 characters is replaced with
					// "[表情]"; "hi[abc]" becomes "hi[表情]".
					content = ConversationAdapter.getMessageDigest(chatMessage, getContext());
					if (content != null && chatMessage.getBodyType() == PTChatMessage.BodyType.TXT) {
						content = content.replaceAll("\\[.{2,3}\\]", "[表情]");
					}
				}

				holder.tv_news_timenum.setText(DateUtils
						.getTimestampString2(new Date(chatMessage
								.getTime())));

				// A draft replaces the message digest, but the time still comes from the last
				// message.
				if (draft != null && draft.length() > 0) {
					holder.tv_news_message.setText(draft);
				} else {
					holder.tv_news_message.setText(content);
				}

			}

			return convertView;
		}

		final class ViewHolder {

			View convertView;
			public TextView tv_news_title, tv_news_timenum, tv_news_message,
					tv_news_message_num;
			public ImageView iv_news_portrait;

			public ViewHolder(View convertView) {
				this.convertView = convertView;
				convertView.setTag(this);
			}

		}

	};

	/**
	 * Same holder and profile-cache pattern as chatAdapter, reading sipCallList.
	 */
	private BaseAdapter sipCallAdapter = new BaseAdapter() {

		@Override
		public int getCount() {
			Log.e(Tag, "sipCallAdapter normal_list.size() = "
					+ sipCallList.size());
			return sipCallList.size();
		}

		@Override
		public Object getItem(int position) {

			return sipCallList == null ? 0 : sipCallList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = View.inflate(parent.getContext(), R.layout.item_phone, null);
				holder = new ViewHolder(convertView);
				holder.iv_phone_portrait = (ImageView) convertView.findViewById(R.id.iv_phone_portrait);
				holder.iv_phone_telegram = (ImageView) convertView.findViewById(R.id.iv_phone_telegram);
				holder.tv_phone_title = (TextView) convertView.findViewById(R.id.tv_phone_title);
				holder.tv_phone_time = (TextView) convertView.findViewById(R.id.tv_phone_time);
				holder.btn_phone_call = (ImageView) convertView.findViewById(R.id.btn_phone_call);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			PTChatMessage chatMessage = sipCallList.get(position);
			
			boolean isIncoming = chatMessage.isReceived();
			String oppositeUserID;
			if (isIncoming) {
				oppositeUserID = chatMessage.getFrom();
			} else {
				oppositeUserID = chatMessage.getTo();
			}
			
			mapUserAvatarView.put(oppositeUserID, holder.iv_phone_portrait);
			holder.iv_phone_portrait.setImageResource(R.drawable.my_personal_img_default);
			
			// Shares mapProfile with chatAdapter, keyed by username, so a profile fetched for
			// either list serves both.
			PTProfile profile = mapProfile.get(oppositeUserID);
			if (profile == null) {
				holder.tv_phone_title.setText(null);

				PTProfile.getUserProfile(oppositeUserID,
						new PTProfile.GetProfileCallback() {

							public void onProfile(
									PTProfile profile) {
								if (profile != null) {
									Log.e(Tag, "notifyDataSetChanged 3");
									mapProfile.put(profile.getUsername(), profile);
									notifyDataSetChanged();
								}
							}
						});
			} else {

				holder.tv_phone_title.setText(profile.getNickname());

				String avatarURl = profile.getAvator();
				if (avatarURl != null && avatarURl.length() > 0) {
					final String s = oppositeUserID;
					asyncImageLoader.loadBitmap(avatarURl,
							new ImageCallback() {
								public void imageLoaded(Bitmap bitmap,
										String imageUrl, String info) {
									if (bitmap != null) {
										ImageView imgView = (ImageView) mapUserAvatarView
												.get(s);
										if (imgView != null) {
											imgView.setImageBitmap(bitmap);
										}
									}
								}
							}, null);
				}

			}

			// refreshSipCallData loads only SIP_AUDIO messages, so the body is cast to the SIP
			// audio type.
			PTSipAudioMessageBody body = (PTSipAudioMessageBody) chatMessage.getBody();
			boolean isConnected = body.isConnected();
			// Call direction and whether the call connected pick one of four icons.
			if (isIncoming) {
				if (isConnected) {
					holder.iv_phone_telegram
							.setImageResource(R.drawable.phone_in_enable);
				} else {
					holder.iv_phone_telegram
							.setImageResource(R.drawable.phone_in_disable);
				}
			} else {
				if (isConnected) {
					holder.iv_phone_telegram
							.setImageResource(R.drawable.phone_out_enable);
				} else {
					holder.iv_phone_telegram
							.setImageResource(R.drawable.phone_out_disable);
				}
			}

			// Connected calls get a different call-button icon from unconnected ones.
			if (isConnected) {
				holder.btn_phone_call.setImageResource(R.drawable.phone_icon);
			} else {
				holder.btn_phone_call.setImageResource(R.drawable.phone_icon2);
			}

			holder.tv_phone_time.setText(formatter.format(new Date(chatMessage
					.getTime())));

			return convertView;
		}

		final class ViewHolder {

			View convertView;
			public ImageView iv_phone_portrait, iv_phone_telegram,
					btn_phone_call;
			public TextView tv_phone_title, tv_phone_time;

			public ViewHolder(View convertView) {
				this.convertView = convertView;
				convertView.setTag(this);
			}

		}

	};

}
