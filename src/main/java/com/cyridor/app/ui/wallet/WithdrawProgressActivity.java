/*
 * Shows the progress of one withdrawal, using messages from the "$#system" chat conversation.
 * updateList picks at most two messages: those whose message ID equals the intent's message ID, or
 * whose "pid" equals the withdrawal ID. The adapter draws each picked message as a row showing the
 * "out.start" or "out.end" stage. A chat listener rebuilds the list when relevant messages change.
 * When a row lacks a create time, the adapter fetches the withdrawal, stores its account and
 * create time on the message, persists it through the DAO, and redraws.
 */
package com.cyridor.app.ui.wallet;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zenmeza.android.sdk.db.PTChatMessageDao;
import com.zenmeza.android.sdk.manager.PTChatManager;
import com.zenmeza.android.sdk.model.PTChat;
import com.zenmeza.android.sdk.model.message.PTChatMessage;
import com.cyridor.app.DemoApplication;
import com.cyridor.app.R;
import com.cyridor.app.activity.BaseActivity;
import com.cyridor.app.model.PTWithdraw;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class WithdrawProgressActivity extends BaseActivity {
	/**
	 * Intent extra keys; a withdrawal ID of "$SYS" is treated as no ID at all.
	 */
	public static final String KeyWithdrawID = "KeyWithdrawID";
	public static final String KeyMsgID = "KeyMsgID";
	
	/**
	 * formatter1 gives the short row timestamp, for example "3月5日 14:07"; formatter2 gives the
	 * full submit and end times.
	 */
	private static final SimpleDateFormat formatter1 = new SimpleDateFormat(
			"M月d日 HH:mm");
	private static final SimpleDateFormat formatter2 = new SimpleDateFormat(
			"yyyy-MM-dd HH:mm");

	private String msgID;
	private String withdrawID;
	private PTChat conversation;
	private ListView listVew;
	private PTChatManager.OnChatMessageChangeListener onChatMessageChangeListener;

	/**
	 * Written only by updateList and read by the adapter; it holds at most two messages.
	 */
	private List<PTChatMessage> data = new ArrayList<PTChatMessage>();

	private BaseAdapter adapter = new BaseAdapter() {

		@Override
		public View getView(int position, View view, ViewGroup viewGroup) {
			final PTChatMessage message = data
					.get(position);

			if (view == null) {
				view = View.inflate(WithdrawProgressActivity.this,
						R.layout.wallet_withdraw_progress_message_row, null);
			}

			View bottom_placeHolder = view.findViewById(R.id.bottom_placeHolder);
			// The bottom placeholder is shown on the last row only.
			if (position == getCount()-1) {
				bottom_placeHolder.setVisibility(View.VISIBLE);
			}
			else {
				bottom_placeHolder.setVisibility(View.GONE);
			} 
			
			TextView timestamp = (TextView) view.findViewById(R.id.timestamp);
			timestamp.setText(formatter1.format(new Date(message.getTime())));

			TextView row_text_1 = (TextView) view.findViewById(R.id.row_text_1);

			// Masks characters 3 to 6 with "****" and keeps the rest. "13812345678" becomes
			// "138****5678", a 7-character value becomes "138****", and shorter values stay
			// unmasked. The result is wrapped in parentheses, or left empty when absent.
			String account = (String) message
					.getExtendStringAttribute("$#system_withdraw_account");
			if (account != null) {
				if (account.length() > 7) {
					account = account.substring(0, 3) + "****"
							+ account.substring(7, account.length());
				} else if (account.length() == 7) {
					account = account.substring(0, 3) + "****";
				}
				account = "(" + account + ")";
			} else {
				account = "";
			}

			// The fee is shown as a magnitude, so -50 displays as "50.00".
			double fee = (double) message.getExtendDoubleAttribute("fee");
			if (fee < 0) {
				fee = -fee;
			}
			row_text_1.setText(String.format(getString(R.string.progress_msg_detail), account,
					new DecimalFormat("#0.00").format(fee)));

			long createTime = (long) message.getExtendLongAttribute("$#system_withdraw_create_time");
			
			ImageView progress_bar = (ImageView) view.findViewById(R.id.progress_bar);
			TextView title_status_start = (TextView) view.findViewById(R.id.title_status_start);
			TextView title_status_end = (TextView) view.findViewById(R.id.title_status_end);
			TextView time_submit = (TextView) view.findViewById(R.id.time_submit);
			TextView time_end = (TextView) view.findViewById(R.id.time_end);
			
			String desc = message.getExtendStringAttribute("desc");
			// "out.start" means submitted: half progress bar, start title highlighted, end time
			// hidden. The submit time is the create time if it is positive, otherwise the message
			// time.
			if ("out.start".equals(desc)) {
				if (createTime > 0) {
					time_submit.setText(formatter2.format(new Date(createTime)));
				}
				else {
					time_submit.setText(formatter2.format(new Date(message.getTime())));
				}
				time_end.setText(formatter2.format(new Date(message.getTime())));
				
				progress_bar.setBackgroundResource(R.drawable.line_schedule_50_);
				title_status_start.setTextColor(WithdrawProgressActivity.this.getResources().getColor(R.color.main_btn_blue));
				title_status_end.setTextColor(WithdrawProgressActivity.this.getResources().getColor(R.color.lightgray));
				time_end.setVisibility(View.INVISIBLE);
			}
			else if ("out.end".equals(desc)) {
				if (createTime > 0) {
					time_submit.setText(formatter2.format(new Date(createTime)));
				}
				else {
					time_submit.setText(null);
				}
				time_end.setText(formatter2.format(new Date(message.getTime())));
				
				progress_bar.setBackgroundResource(R.drawable.line_schedule_100_);
				title_status_start.setTextColor(WithdrawProgressActivity.this.getResources().getColor(R.color.lightgray));
				title_status_end.setTextColor(WithdrawProgressActivity.this.getResources().getColor(R.color.main_btn_blue));
				time_end.setTextColor(WithdrawProgressActivity.this.getResources().getColor(R.color.main_btn_blue));
				time_end.setVisibility(View.VISIBLE);
			}
			
			// Rows without a create time trigger a lookup by pid. After the attributes are added
			// and saved, notifyDataSetChanged redraws the row, and the attribute is now present,
			// so no second lookup starts.
			if (message.hasExtendAttribute("$#system_withdraw_create_time") == false) {
				String pid = message.getExtendStringAttribute("pid");
				if (pid != null) {
					PTWithdraw.getWithdrawByID(pid, new PTWithdraw.GetCallback() {

						@Override
						public void getCallback(PTWithdraw withdraw) {
							if (withdraw != null) {
								message.addExtendAttribute("$#system_withdraw_account", withdraw.getAccount());
								message.addExtendAttribute("$#system_withdraw_create_time", withdraw.getCreateTime());
								PTChatMessageDao dao = new PTChatMessageDao(
										DemoApplication.getInstance());
								dao.open();
								dao.updateMessage(message);
								dao.close();
								notifyDataSetChanged();
							}
						}
					});
				}
			}
			
			return view;
		}

		@Override
		public int getCount() {
			return data.size();
		}

		@Override
		public Object getItem(int arg0) {
			return null;
		}

		@Override
		public long getItemId(int arg0) {
			return 0;
		}

	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_withdraw_progress);

		Button btnBack = (Button) findViewById(R.id.btn_back);
		btnBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				WithdrawProgressActivity.this.finish();
			}
		});
		
		withdrawID = getIntent().getStringExtra(KeyWithdrawID);
		// With "$SYS" the ID is cleared, so only the message-ID match can select rows.
		if ("$SYS".equals(withdrawID)) {
			withdrawID = null;
		}
		msgID = getIntent().getStringExtra(KeyMsgID);

		PTChatManager chatManager = PTChatManager
				.getInstance(DemoApplication.getInstance());

		// 获取系统Conversation
		conversation = chatManager.getchat("$#system", null);
		// With no system conversation, no listener is added and the list is never filled.
		if (conversation != null) {
			onChatMessageChangeListener = new PTChatManager.OnChatMessageChangeListener() {

				@Override
				public void OnChatMessageChanged(PTChatMessage ptChatMessage,
						boolean received) {
					// A null message means a general change, so the list is rebuilt. Otherwise
					// only received "$#system" wallet messages whose pid equals this withdrawal ID
					// trigger a rebuild.
					if (ptChatMessage == null) {
						updateList();
					} else if (received && ptChatMessage.getFrom() != null
							&& ptChatMessage.getFrom().equals("$#system")) {
						String type = ptChatMessage
								.getExtendStringAttribute("$#system_type");
						if ("$#wallet".equals(type)) {
							String pid = (String) ptChatMessage
									.getExtendStringAttribute("pid");
							if (withdrawID != null && withdrawID.equals(pid)) {
								updateList();
							}
						}
					}
				}
			};

			chatManager.addChatMessageChangedListener(onChatMessageChangeListener);
			updateList();
		}
	}

	@Override
	protected void onDestroy() {
		if (onChatMessageChangeListener != null) {
			PTChatManager chatManager = PTChatManager
					.getInstance(DemoApplication.getInstance());
			chatManager.removeChatMessageChangedListener(onChatMessageChangeListener);
		}
		super.onDestroy();
	}
	
	/**
	 * Rebuilds data from the conversation in its stored order and stops after two matches,
	 * normally the start and end messages. Each continue keeps a message that matches both rules
	 * from being added twice.
	 */
	private void updateList() {
		List<PTChatMessage> newData = new ArrayList<PTChatMessage>();
		
		List<PTChatMessage> msgList = conversation.getMessages();
		if (msgList != null) {
			for (int i=0;i<msgList.size();i++) {
				PTChatMessage msg = (PTChatMessage) msgList.get(i);
				String tMsgID = msg.getMessageID();
				if (tMsgID != null && tMsgID.equals(msgID)) {
					newData.add(msg);
					if (newData.size() == 2) {
						break;
					}
					continue;
				}
				String tPID = (String) msg.getExtendStringAttribute("pid");
				if (tPID != null && tPID.equals(withdrawID)) {
					newData.add(msg);
					if (newData.size() == 2) {
						break;
					}
					continue;
				}
			}
		}

		data.clear();
		data.addAll(newData);
		
		// The first call attaches the adapter to the ListView; later calls only notify it.
		if (listVew == null) {
			listVew = (ListView) findViewById(R.id.list);
			listVew.setAdapter(adapter);
		} else {
			adapter.notifyDataSetChanged();
		}
	}
	
}
