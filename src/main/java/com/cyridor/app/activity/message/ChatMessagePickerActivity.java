/*
 * Lets the user tick messages in one chat and hands their message IDs back to the caller. onCreate
 * marks the result as cancelled, returns before any setup when no user is signed in, then wires
 * the done button and runs initViews before initData, which needs the list view. initData reads
 * the chat target from the intent, looks up the chat, attaches a picker-mode adapter and a scroll
 * listener that pages in older messages when the list comes to rest at its top. The done button
 * puts the IDs of the ticked messages on the launching intent under KEY_MESSAGES_EXTRA.
 */
package com.cyridor.app.activity.message;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.zenmeza.android.sdk.manager.PTChatManager;
import com.zenmeza.android.sdk.model.PTChat;
import com.zenmeza.android.sdk.model.message.PTChatMessage;
import com.cyridor.app.R;
import com.cyridor.app.activity.BaseAcivity;
import com.cyridor.app.adapter.MessageAdapter;
import com.cyridor.app.model.PTProfile;

import java.util.ArrayList;
import java.util.List;

public class ChatMessagePickerActivity extends BaseAcivity {

	public static final String TAG = "ChatMessagePickerActivity";

	public static final String BELONGING_EXTRA = "belonging";
	public static final String OPPOSITE_ID_EXTRA = "oppositeID";
	/**
	 * Key for the ArrayList of message IDs returned with RESULT_OK.
	 */
	public static final String KEY_MESSAGES_EXTRA = "KeyMessages"; // messageID

	public static final int CHAT_TYPE_SINGLE = 1;
	public static final int CHAT_TYPE_GROUP = 2;

	MessageAdapter adapter;
	private ListView listView;
	private int chatType;
	private PTChat chat;
	private String targetId;
	private String belonging;
	private ProgressBar loadMoreProgress;
	private boolean loading;
	/**
	 * Number of older messages asked for per page; a page shorter than this ends paging through
	 * hasMore.
	 */
	private final int pageSize = 20;
	private boolean hasMore = true;

	public static final int MAX_COUNT = 150;

	String nickname;
	String avatar;

	@Override
	protected void onCreate(Bundle arg0) {
		super.onCreate(arg0);
		setContentView(R.layout.activity_chat_message_picker);
		// Leaving by the back key or back(View) reports cancellation; only the done button with a
		// non-empty selection replaces this.
		setResult(RESULT_CANCELED);
		
		PTChatManager chatManager = PTChatManager.getInstance(getApplicationContext());
		// With no current user the views and adapter are never set up, so adapter stays null and
		// the done button does nothing.
		if (chatManager.getCurrentUserID() == null) {
			return;
		}
		
		findViewById(R.id.btn_done).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (adapter == null) {
					return ;
				}
				
				List<PTChatMessage> selectList = adapter.getSelectedMsgList();
				// A null or empty selection is treated as a cancel.
				if (selectList == null || selectList.size() == 0) {
					setResult(RESULT_CANCELED);
					finish();
					return ;
				}
				
				ArrayList<String> idList = new ArrayList<String>();
				for (PTChatMessage m : selectList) {
					idList.add(m.getMessageID());
				}
				
				// The launching intent is reused as the result, so its own extras go back to the
				// caller along with the ID list.
				Intent result = getIntent();
				result.putStringArrayListExtra(KEY_MESSAGES_EXTRA, idList);
				setResult(RESULT_OK, result);
				
				finish();
			}
		});

		initViews();
		initData();
	}

	protected void initViews() {
		listView = (ListView) findViewById(R.id.list);
		loadMoreProgress = (ProgressBar) findViewById(R.id.pb_load_more);
	}

	private void initData() {
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		// A missing "chatType" counts as single; group chats take their target from "groupId"
		// instead.
		chatType = getIntent().getIntExtra("chatType", CHAT_TYPE_SINGLE);

		if (chatType == CHAT_TYPE_SINGLE) {
			targetId = getIntent().getStringExtra(OPPOSITE_ID_EXTRA);
			belonging = getIntent().getStringExtra(BELONGING_EXTRA);
		} else {
			targetId = getIntent().getStringExtra("groupId");
			belonging = getIntent().getStringExtra(BELONGING_EXTRA);
		}

		// When no chat is found, no adapter or scroll listener is attached and the list stays
		// empty.
		chat = PTChatManager.getInstance(getApplicationContext()).getchat(targetId, belonging);

		if (chat != null) {
			PTProfile.getUserProfile(targetId, new PTProfile.GetProfileCallback() {
				@Override
				public void onProfile(PTProfile userInfo) {
					if (userInfo != null) {
						nickname = userInfo.getNickname();
						avatar = userInfo.getAvator();
						// The adapter holds its own copy of name and avatar, so a late profile
						// needs a new adapter, which keeps the messages already ticked. An early
						// one is picked up when it is created below.
						if (adapter != null) {
							List<PTChatMessage> ticked = adapter.getSelectedMsgList();
							adapter = new MessageAdapter(ChatMessagePickerActivity.this, handler, targetId, avatar, nickname, null);
							adapter.setPickerEnabled(true);
							adapter.getSelectedMsgList().addAll(ticked);
							listView.setAdapter(adapter);
							int count = listView.getCount();
							if (count > 0) {
								listView.setSelection(count - 1);
							}
						}
					}
				}
			});

			adapter = new MessageAdapter(ChatMessagePickerActivity.this, handler, targetId, avatar, nickname, null);
			adapter.setPickerEnabled(true);
			listView.setAdapter(adapter);
			listView.setOnScrollListener(new ListScrollListener());
			
			// Jumps to the last row, e.g. 30 rows gives position 29.
			int count = listView.getCount();
			if (count > 0) {
				listView.setSelection(count - 1);
			}
		}
	}

	/**
	 * Passed to every adapter this screen creates; handleMessage adds nothing beyond the base
	 * class.
	 */
	@SuppressLint("HandlerLeak") public Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
		}
	};

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	public void back(View view) {
		finish();
	}

	private class ListScrollListener implements OnScrollListener {
		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			// Only the idle state is handled, so a load starts when scrolling stops with the first
			// row on screen.
			switch (scrollState) {
			case OnScrollListener.SCROLL_STATE_IDLE:
				if (view.getFirstVisiblePosition() == 0 && !loading && hasMore) {
					loadMoreProgress.setVisibility(View.VISIBLE);
					
					List<PTChatMessage> messages;
					try {
						// The oldest shown message's time anchors the request for up to pageSize
						// earlier messages; if reading it or loading throws, the spinner is hidden
						// and hasMore is left as it was, so the next stop at the top tries again.
						PTChatMessage message = adapter.getItem(0);
						if (chatType == CHAT_TYPE_SINGLE) {
							messages = chat.loadMoreMessages(message.getTime(), pageSize);
						} else {
							messages = chat.loadMoreMessages(message.getTime(), pageSize);
						}
					} catch (Exception e) {
						loadMoreProgress.setVisibility(View.GONE);
						return;
					}

					try {
						// Pauses 300 ms on the calling thread before the list is refreshed.
						Thread.sleep(300);
					} catch (InterruptedException e) {
					}

					if (messages != null && messages.size() != 0) {
						adapter.notifyDataSetChanged();
						// Moves to index messages.size() - 1, e.g. 20 loaded gives row 19.
						listView.setSelection(messages.size() - 1);
						// A short page, e.g. 12 of 20, means nothing older remains, so paging
						// stops.
						if (messages.size() != pageSize) {
							hasMore = false;
						}
					} else {
						hasMore = false;
					}

					loadMoreProgress.setVisibility(View.GONE);
					loading = false;
				}
			}
		}
	}
}
