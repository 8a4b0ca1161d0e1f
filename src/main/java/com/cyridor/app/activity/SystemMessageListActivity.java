/*
 * Shows the system conversation, keyed by "$#system", as a list of messages with the newest first.
 * onCreate gets or creates that chat, loads up to 500 earlier messages when fewer are held,
 * registers a change listener and attaches the adapter. The listener and adapter read the shared
 * conversation field, so it is set before either is used. Wallet rows can fetch missing withdrawal
 * data, save it into the message and redraw. The listener is removed in onDestroy.
 */
package com.cyridor.app.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Spannable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.zenmeza.android.sdk.db.PTChatMessageDao;
import com.zenmeza.android.sdk.manager.PTChatManager;
import com.zenmeza.android.sdk.model.PTChat;
import com.zenmeza.android.sdk.model.message.PTChatMessage;
import com.zenmeza.android.sdk.model.msgbody.PTTextMessageBody;
import com.cyridor.app.DemoApplication;
import com.cyridor.app.R;
import com.cyridor.app.model.PTWithdraw;
import com.cyridor.app.ui.wallet.WithdrawProgressActivity;
import com.cyridor.app.utils.DateUtils;
import com.cyridor.app.utils.SmileUtils;

import de.hdodenhof.circleimageview.CircleImageView;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class SystemMessageListActivity extends BaseActivity {
	
	/**
	 * Shared by every row: formatter1 gives the wallet row's time header, formatter2 its date
	 * line.
	 */
	private final static SimpleDateFormat formatter1 = new SimpleDateFormat("M月d日 HH:mm");
	private final static SimpleDateFormat formatter2 = new SimpleDateFormat("yyyy-MM-dd");

	private ListView listVew;
	private PTChat conversation;
	private PTChatManager.OnChatMessageChangeListener onChatMessageChangeListener;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_system_message_list);
		Button btnBack = (Button) findViewById(R.id.btn_back);
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});
		
		PTChatManager chatManager = PTChatManager.getInstance(DemoApplication.getInstance());
		
		// Creating the chat when none exists keeps conversation non-null for the adapter, listener
		// and lifecycle methods.
		this.conversation = chatManager.getchat("$#system", null);
		if (conversation == null) {
			this.conversation = chatManager.createChat("$#system", null);
		}
		
		int count = conversation.getMsgCount();
		// With 1 to 499 held messages, the time of the message at index 0 is passed to
		// loadMoreMessages with a limit of 500; an empty chat or one with 500 or more skips
		// loading.
		if (count < 500 && count > 0) {
			PTChatMessage chatMessage = conversation.getMessage(0);
			conversation.loadMoreMessages(chatMessage.getTime(), 500);
		}
		
		// The adapter field is set when the activity object is built, before onCreate, so it is
		// non-null when this runs.
		this.onChatMessageChangeListener = new PTChatManager.OnChatMessageChangeListener() {
			@Override
			public void OnChatMessageChanged(PTChatMessage ptChatMessage,
					boolean isReceived) {
				// A null message means refresh only; a received message from "$#system" is marked
				// read, saved through the DAO and the chat list is told to update.
				if (ptChatMessage == null) {
					adapter.notifyDataSetChanged();
				} else {
					if (isReceived) {
						if (ptChatMessage.getFrom() != null && ptChatMessage.getFrom().equals("$#system")) {
							ptChatMessage.setRead(true);
							PTChatMessageDao dao = new PTChatMessageDao(getApplicationContext());
							dao.open();
							dao.updateMessage(ptChatMessage);
							dao.close();
							PTChatManager.getInstance(DemoApplication.getInstance()).OnChatListChanged();
						}
					}
				}
			}
		};
		
		chatManager.addChatMessageChangedListener(onChatMessageChangeListener);
		
		updateList();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (conversation != null)
			conversation.resetAllUnreadMessage();
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (conversation != null)
			conversation.resetAllUnreadMessage();
	}

	@Override
	protected void onDestroy() {

		// Removing the listener here keeps the manager from calling this activity after it is
		// destroyed.
		if (this.onChatMessageChangeListener != null) {
			PTChatManager chatManager = PTChatManager.getInstance(DemoApplication.getInstance());
			chatManager.removeChatMessageChangedListener(onChatMessageChangeListener);
		}
		super.onDestroy();
	}

	/**
	 * Every row is inflated fresh; convertView is not reused. Row data comes straight from
	 * conversation, so the count and rows change with it.
	 */
	private BaseAdapter adapter = new BaseAdapter() {
		
		@Override
		public int getCount() {
			return conversation.getMsgCount();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int row, View convertView, ViewGroup viewGroup) {

			// Newest message is shown first
			final int position = conversation.getMsgCount() - row - 1;
			// With 5 messages, row 0 maps to index 4 and row 4 to index 0.
			final PTChatMessage message = conversation.getMessage(position);
			String msgType = message.getExtendStringAttribute("$#system_type");
			View rowView = null;
			
			if ("$#wallet".equals(msgType)) {
				rowView = View.inflate(SystemMessageListActivity.this, R.layout.sys_wallet_withdraw_message_row, null);
				
				
				View bottom_placeHolder = rowView.findViewById(R.id.bottom_placeHolder);
				// Only the last list row shows the bottom placeholder, giving space below the
				// final wallet card.
				if (row == this.getCount() - 1) {
					bottom_placeHolder.setVisibility(View.VISIBLE);
				} else {
					bottom_placeHolder.setVisibility(View.GONE);
				}
				
				TextView timestamp = (TextView) rowView.findViewById(R.id.timestamp);
				timestamp.setText(formatter1.format(new Date(message.getTime())));
				
				TextView row_text_1 = (TextView) rowView.findViewById(R.id.row_text_1);
				
				String desc = message.getExtendStringAttribute("desc");
				if ("out.start".equals(desc)){
					row_text_1.setText(R.string.sys_withdraw_status_start);
				} else if ("out.end".equals(desc)) {
					row_text_1.setText(R.string.sys_withdraw_status_end);
				} else {
					row_text_1.setText(null);
				}
				
				TextView row_text_2 = (TextView) rowView.findViewById(R.id.row_text_2);
				row_text_2.setText(formatter2.format(new Date(message.getTime())));
				
				TextView row_text_3 = (TextView) rowView.findViewById(R.id.row_text_3);
				
				String account = message.getExtendStringAttribute("$#system_withdraw_account");
				if (account != null) {
					// Mask the middle digits of the account
					if (account.length() > 7) {
						account = account.substring(0, 3) + "****" + account.substring(7, account.length());
					} else if(account.length() == 7){
						account = account.substring(0, 3) + "****";
					}
				} else {
					String pid = message.getExtendStringAttribute("pid");
					if (pid != null) {
						
						// The result is written into the message and saved. The adapter is then
						// refreshed, so the rebuilt row takes the account branch above. Until then
						// the row shows an empty account.
						PTWithdraw.getWithdrawByID(pid, new PTWithdraw.GetCallback(){

							@Override
							public void getCallback(
									final PTWithdraw withdraw) {
								
								if (withdraw != null) {
									
									message.addExtendAttribute("$#system_withdraw_account", withdraw.getAccount());
									message.addExtendAttribute("$#system_withdraw_create_time", withdraw.getCreateTime());
									
									PTChatMessageDao dao = new PTChatMessageDao(DemoApplication.getInstance());
									dao.open();
									dao.updateMessage(message);
									dao.close();
									notifyDataSetChanged();
								}
							}});
					}
					account = "";
				}
				
				row_text_3.setText(String.format(getString(R.string.sys_withdraw_des_prefix), account));
				
				TextView row_text_4 = (TextView) rowView.findViewById(R.id.row_text_4);
				
				double fee = message.getExtendDoubleAttribute("fee");
				// Only the size of the fee is shown, to two decimals: -2.5 becomes "2.50".
				if (fee < 0) {
					fee = -fee;
				}
				row_text_4.setText(String.format(getString(R.string.sys_withdraw_fee), new DecimalFormat("#0.00").format(fee)));
				
				View btn_more = rowView.findViewById(R.id.btn_more);
				
				btn_more.setOnClickListener(new View.OnClickListener(){

					@Override
					public void onClick(View v) {
						
						String pid = message.getExtendStringAttribute("pid");
						
						// The button does nothing when the message has no pid.
						gotoWithdrawProgressCenter(message.getMessageID(), pid);
					}});
				
				
			} else {
				rowView = View.inflate(SystemMessageListActivity.this, R.layout.row_received_message, null);
				TextView timestamp = (TextView) rowView.findViewById(R.id.timestamp);
				if (row == 0) {
					timestamp.setText(DateUtils.getTimestampString(new Date(
							message.getTime())));
					timestamp.setVisibility(View.VISIBLE);
				} else {
					// position + 1 is the message shown in the row above. Its time decides whether
					// this row repeats a timestamp.
					PTChatMessage prevMessage = conversation.getMessage(position + 1);
					if (DateUtils.isCloseEnough(message.getTime(),
							prevMessage.getTime())) {
						timestamp.setVisibility(View.GONE);
					} else {
						timestamp.setText(DateUtils.getTimestampString(new Date(
								message.getTime())));
						timestamp.setVisibility(View.VISIBLE);
					}
				}
				CircleImageView iv_userhead = (CircleImageView) rowView.findViewById(R.id.iv_userhead);

				// Only the top row shows the system avatar. Other rows use INVISIBLE, not GONE, so
				// their text stays aligned.
				if (row == 0) {
					iv_userhead.setVisibility(View.VISIBLE);
					iv_userhead.setImageResource(R.drawable.message_logo_img);
				} else {
					iv_userhead.setVisibility(View.INVISIBLE);
				}

				// 显示消息
				TextView tv_chatcontent = (TextView) rowView.findViewById(R.id.tv_chatcontent);
				// Rows that are not wallet rows must carry a text body, or this cast throws.
				PTTextMessageBody txtBody = (PTTextMessageBody) message.getBody();
				
				Spannable span = SmileUtils.convertNormalStringToSpannableString(DemoApplication.getInstance(), txtBody.getMessage(), tv_chatcontent);
				tv_chatcontent.setText(span);
			}
			
			return rowView;
		}

	};


	private void gotoWithdrawProgressCenter(String msgID, String pid) {
		// Opens the progress screen with the message ID and withdrawal ID as extras, only when a
		// withdrawal ID exists.
		if (pid != null) {
			Intent i = new Intent(this, WithdrawProgressActivity.class);
			i.putExtra("KeyMsgID", msgID);
			i.putExtra("KeyWithdrawID", pid);
			this.startActivity(i);
		}
	}
	
	/**
	 * The ListView is looked up once and cached. Setting the adapter and notifying rebuilds all
	 * rows from the conversation.
	 */
	private void updateList() {
		// 获取message,设置到ListView上面
		if (listVew == null) {
			listVew = (ListView) this.findViewById(R.id.list);
		}
		listVew.setAdapter(adapter);
		adapter.notifyDataSetChanged();
	}

}
