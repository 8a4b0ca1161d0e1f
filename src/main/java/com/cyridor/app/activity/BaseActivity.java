/*
 * Tracks every live instance in a shared static list, so that a forced-logout alert can be shown
 * on the newest one and every tracked screen can be finished together. It also turns incoming chat
 * messages into system notifications. Settings are loaded first if they are not cached, and
 * do-not-disturb and per-chat switches may suppress the alert. Push messages get a ticker chosen
 * by sender or subject, and order messages may first fetch the order asynchronously. Each posted
 * notification gets a fresh id recorded in a static list, so cancelAllNotify can remove them
 * later.
 */
package com.cyridor.app.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.view.View;

import com.zenmeza.android.sdk.manager.PTChatManager;
import com.zenmeza.android.sdk.model.message.PTChatMessage;
import com.zenmeza.baas.android.HubHandler;
import com.zenmeza.baas.android.HubResult;
import com.zenmeza.baas.android.HubUser;
import com.cyridor.app.DemoApplication;
import com.cyridor.app.R;
import com.cyridor.app.activity.message.ChatActivity;
import com.cyridor.app.activity.MainActivity;
import com.cyridor.app.fx.others.ConversationAdapter;
import com.cyridor.app.model.PTOrders;
import com.cyridor.app.model.PTSettings;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class BaseActivity extends SwipeBackFragentActivity {
	private static final String Tag = "BaseActivity";
	/**
	 * Incremented before each notification is posted, so the first id used is 12. The same value
	 * is the PendingIntent request code, which keeps the tap intents of different notifications
	 * apart.
	 */
	private static int notifiId = 11;
	/**
	 * Ids of posted notifications, in posting order. They are only drained by cancelAllNotify.
	 */
	private static List<Integer> notifyList = new ArrayList<Integer>();
	
	/**
	 * Static, so it is shared by all subclasses. Entries are added in onCreate and removed in
	 * onDestroy, so it holds the activities created but not yet destroyed, oldest first.
	 */
	protected static List<BaseActivity> activityList = new ArrayList<BaseActivity>();

	@Override
	protected void onCreate(Bundle arg0) {
		super.onCreate(arg0);
		// Pairs with the removal in onDestroy. A subclass that skips super.onCreate is never
		// listed, so the logout alert and finishAll never reach it.
		activityList.add(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	
	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onDestroy() {
		activityList.remove(this);
		super.onDestroy();
	}
	
	/**
	 * Walks the shared list, so it closes screens of every subclass, not just this one.
	 */
	private void finishAll(){
		for(Activity act:activityList){
			act.finish();
		}
	}
	
	/**
	 * Static entry point that shows the alert on the last-added live activity. An empty list shows
	 * nothing, and any exception is logged instead of reaching the caller.
	 */
	public static void showLoginOtherPlaceAlert(){
		try {
			if(activityList != null && activityList.size() > 0){
				activityList.get(activityList.size()-1).showLoginOtherPlaceAlertInternal();
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.e(Tag, e.toString());
		}
	}
	
	protected void showLoginOtherPlaceAlertInternal(){
		Log.e(Tag, "send showLoginOtherPlaceAlertInternal");
		// Current time as hours and minutes, for example 09:05, inserted into the alert text.
		SimpleDateFormat formatter     =     new     SimpleDateFormat("HH:mm");                           
		String time = formatter.format(new Date());
		String msg = String.format(getString(R.string.alert_login_other_place), time);
		
		// Not cancelable, so the back key cannot dismiss it and the user must pick one of the two
		// buttons.
		new AlertDialog.Builder(BaseActivity.this)
		.setTitle(getText(R.string.app_name))
		.setMessage(msg)
		.setCancelable(false)
		.setNegativeButton(R.string.alert_login_other_place_quit, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
				// Both buttons log out of the chat manager and, if a hub user exists, of the hub
				// too. The hub logout is asynchronous and its result is only logged; finishAll
				// does not wait for it.
				PTChatManager chatManager = PTChatManager.getInstance(BaseActivity.this);
				chatManager.logout();
				HubUser user = HubUser.current();
				if(user != null){
					user.logout(new HubHandler<Void>() {
						@Override
						public void handle(HubResult<Void> r) {
							Log.e(Tag, "logout r="+r.isSuccess());
						}
					});
				}
				finishAll();
			}
		})
		.setPositiveButton(R.string.alert_login_other_place_login_agin, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
				PTChatManager chatManager = PTChatManager.getInstance(BaseActivity.this);
				chatManager.logout();
				HubUser user = HubUser.current();
				if(user != null){
					user.logout(new HubHandler<Void>() {
						@Override
						public void handle(HubResult<Void> r) {
							Log.e(Tag, "logout r="+r.isSuccess());
						}
					});
				}
				finishAll();
				// Unlike the quit button, this one opens the login screen after finishing the
				// tracked activities.
				startActivity(new Intent(BaseActivity.this, LoginActivity.class));
			}
		})
		.create().show();
		
		
		
		
	}
	
	/**
	 * A null message is ignored. If settings are not cached yet, they are fetched and processing
	 * continues in the callback; both paths start with no order and an error count of zero.
	 */
	public void notifyNewMessage(final PTChatMessage message) {
		// notify new message
		if (message != null) {
			//do somthing according settings
			PTSettings settings = PTSettings.getInstance();
			if (settings == null) {
				PTSettings.fetchSettings(new PTSettings.GetCallback() {
					
					@Override
					public void onSettingsLoaded(PTSettings settings) {
						notifyNewMessageInternal(settings, message, null, 0);
					}
				});
			} else {
				notifyNewMessageInternal(settings, message, null, 0);
			}
		}
	}
	
	/**
	 * Can re-enter itself from the order lookup callback. order and errorCount carry state across
	 * those asynchronous retries, and the settings filters run again on each entry.
	 */
	private void notifyNewMessageInternal(final PTSettings settings, final PTChatMessage message, final PTOrders order, final int errorCount) {
		
		// DEFAULT_ALL stays when both sound and vibrate are on, or when
		// settings is null. -999 marks a silent notification and leaves notification.defaults
		// unset.
		int notifyType = Notification.DEFAULT_ALL;
		// With null settings every filter is skipped and the defaults stay at DEFAULT_ALL. With
		// settings, a disabled chat switch, a disabled notification switch or do-not-disturb for
		// this sender returns without notifying.
		if (settings != null) {
			if (settings.isChatMsgEnabled()
					&& settings.isChatMsgNotificationEnabled()
					&& !settings.isChatDndEnabled(message.getFrom())) {
				//Do not disturb period?
				if (settings.isDndEnabled()) {
					String beginTimeStr = settings.getDndBeginTime();
					Log.d(Tag, "beginTimeStr="+beginTimeStr);
					long beginTime = PTSettings.parseTime(beginTimeStr);//ms
					Log.d(Tag, "beginTime="+beginTime);
					// A negative begin or end time skips the quiet-hours check, and the
					// notification goes ahead.
					if (beginTime >= 0) {
						String endTimeStr = settings.getDndEndTime();
						Log.d(Tag, "endTimeStr="+endTimeStr);
						long endTime = PTSettings.parseTime(endTimeStr);
						Log.d(Tag, "endTime="+endTime);
						if (endTime >= 0) {
							
							// An end earlier than the begin means the window crosses midnight, so
							// a day is added to the end. For example, 22:00 to 07:00 becomes 22:00
							// to 31:00.
							if(endTime < beginTime){
								endTime = endTime + 24*60*60*1000;//+24h
							}
							Log.d(Tag, "endTime="+endTime);
							long now = System.currentTimeMillis();//ms
							// The epoch timestamp is formatted and parsed again, so now is on the
							// same time-of-day scale as the begin and end values.
							String nowStr = PTSettings.formatTime(now);
							now = PTSettings.parseTime(nowStr);
							// With a 22:00 to 07:00 window, 03:00 becomes 27:00 and falls inside.
							// With a 09:00 to 17:00 window, 08:00 becomes 32:00 and falls outside.
							if(now < beginTime){
								now = now + 24*60*60*1000;//+24h
							}
							Log.d(Tag, "now="+now);
							// Both ends of the window are inclusive.
							if (now >= beginTime && now <= endTime) {
								//no notification in this time
								return;
							}
						}
					}
				}
				
				//notify setting; sound and vibrate together keep the default of -1
				if (settings.isChatMsgNotificationSoundEnabled()
						&& !settings.isChatMsgNotificationVibrateEnabled()) {//notify with sound
					notifyType = Notification.DEFAULT_SOUND;
				} else if (!settings.isChatMsgNotificationSoundEnabled()
						&& settings.isChatMsgNotificationVibrateEnabled()) {//notify with vibrate
					notifyType = Notification.DEFAULT_VIBRATE;
				} else if (!settings.isChatMsgNotificationSoundEnabled()
						&& !settings.isChatMsgNotificationVibrateEnabled()) {//notify with no Sound and no vibrate
					// Marker checked only when the notification is built, where it leaves
					// notification.defaults as the builder set them.
					notifyType = -999;
				}
			} else {
				return;
			}
		}
		Log.d(Tag, "notifyType="+notifyType);
		
		//call messages and messages shown by the chat screen get no notification
		if(message.getBodyType() == PTChatMessage.BodyType.SIP_AUDIO || 
				message.getBodyType() == PTChatMessage.BodyType.SIP_VIDEO ||
				message.hasExtendAttribute("relation") ||
				ChatActivity.isMessageForThisChat(message) ){
			return;
		}
		
		// notify
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this)
			.setSmallIcon(getApplicationInfo().icon)
			.setWhen(System.currentTimeMillis())
			.setAutoCancel(true);
		
		// Set only for order messages. It makes a tap open the chat screen instead of the main
		// screen.
		boolean isGoToChat = false;
		final PTChatManager chatManager = PTChatManager.getInstance(DemoApplication.getInstance());
		if(chatManager.isPushMessage(message)){
			Log.e(Tag, "notifyNewMessageInternal message="+message);
			Log.e(Tag, "notifyNewMessageInternal message.getSubject="+message.getSubject());
			String ticker = "";
			// System messages get the generic system ticker. Only a wallet system type whose desc
			// is out.start or out.end switches to the withdraw ticker.
			if("$#system".equals(message.getFrom())){
				ticker = getString(R.string.ticket_system_info2);
				if(message.hasExtendAttribute("$#system_type")){
					String sysMsgType = message.getExtendStringAttribute("$#system_type");
					if("$#wallet".equals(sysMsgType)){
						if(message.hasExtendAttribute("desc")){
							String desc = message.getExtendStringAttribute("desc");
							if("out.start".equals(desc) || "out.end".equals(desc)){
								ticker = getString(R.string.ticket_system_withdraw_info);
							}
						}
					}
				}
				
			}else if("$#order".equals(message.getSubject())){
				// Without an order, lookups are retried while errorCount is 0, 1 or 2. Each empty
				// result re-enters with the count plus one, and the return below leaves posting to
				// the callback. At a count of 3 the notification is posted without order text.
				if(order == null){
					//no order message, try to get order message
					if(errorCount < 3){
						PTOrders.getOrdersByID(message.getBelonging(), new PTOrders.GetCallback() {
							@Override
							public void getCallback(List<PTOrders> listPTOrders) {
								if(listPTOrders != null && listPTOrders.size() > 0){
									PTOrders order = listPTOrders.get(0);
									notifyNewMessageInternal(settings, message, order, errorCount);
								}else{
									notifyNewMessageInternal(settings, message, null, errorCount+1);//if error+1
								}
							}
						});
						
						return;
					}
				}
				isGoToChat = true;
				//order message
				ticker = getString(R.string.ticket_order_info);
				// Tag followed by the total price with two decimals; for example, a total of 12.5
				// shows as ￥12.50.
				if(order != null){
					//have order message
					String content = order.getTag()+" "+new DecimalFormat("￥#0.00").format(order.getTotalPrice());
					mBuilder.setContentText(content);
				}
			}else if("$#following".equals(message.getFrom())){
				ticker = getString(R.string.follow_information);
				// A missing or empty nickname falls back to a generic placeholder string.
				String nickname = message.getExtendStringAttribute("nickname");
				if(nickname == null || nickname.length() == 0){
					nickname = getString(R.string.somebody);
				}
				String content = nickname + getString(R.string.follow_you);
				mBuilder.setContentText(content);
			}else if("$#unfollow".equals(message.getFrom())){
				ticker = getString(R.string.follow_information);
				String nickname = message.getExtendStringAttribute("nickname");
				if(nickname == null || nickname.length() == 0){
					nickname = getString(R.string.somebody);
				}
				String content = nickname + getString(R.string.unfollow_you);
				mBuilder.setContentText(content);
			}else if("$#wallet".equals(message.getFrom())){
				//system wallet message for balance change
				ticker = getString(R.string.system_msg_title);
				String content = getString(R.string.you);
				// Only in and out are handled; any other type drops the notification entirely.
				String type = message.getExtendStringAttribute("type");
				if("in".equals(type)){
					content = content + getString(R.string.incoming);
				}else if("out".equals(type)){
					content = content + getString(R.string.expenditure);
				}else{
					return;//unsupport
				}
				double fee = message.getExtendDoubleAttribute("fee");
				content = content + new DecimalFormat("￥#0.00").format(fee);
				String desc = message.getExtendStringAttribute("desc");
				// A known desc adds a label in brackets; any other desc adds nothing.
				if("chat".equals(desc)){
					content = content + " (带心意消息)";
				}else if("call".equals(desc)){
					content = content + " (付费通话)";
				}else if("fee".equals(desc)){
					content = content + " (红包)";
				}else if("bonus".equals(desc)){
					content = content + " (系统奖励)";
				}else if("service".equals(desc)){
					content = content + " (时间服务)";
				}else if("help".equals(desc)){
					content = content + " (帮助服务)";
				}else if("in".equals(desc)){
					content = content + " (充值)";
				}else if("out".equals(desc)){
					content = content + " (提现)";
				}
				mBuilder.setContentText(content);
				
			}else{
				ticker = getString(R.string.ticket_system_info);
			}
			mBuilder.setContentTitle(ticker);
			mBuilder.setTicker(ticker);
			
		}else {
			String ticker = ConversationAdapter.getMessageDigest(message, this);
			// For text, bracketed tokens of two or three characters are replaced. For example, "hi
			// [abc]" becomes "hi [表情]", while "[a]" and "[abcd]" are left as they are.
			if(message.getBodyType() == PTChatMessage.BodyType.TXT){
				//显示表情
				ticker = ticker.replaceAll("\\[.{2,3}\\]", "[表情]");
			}
			String nickname = message.getExtendStringAttribute("myNickname");
			// The pay_failure attribute overrides the nickname. When the nickname is null, the
			// sender id is used in both the title and the ticker.
			if(message.hasExtendAttribute("pay_failure")){
				nickname = getString(R.string.pay_failure_system);
			}
			mBuilder.setContentTitle(String.format(getString(R.string.notify_received_msg_from), nickname == null ? message.getFrom() : nickname ));
			mBuilder.setContentText(ticker);
			mBuilder.setTicker((nickname == null?message.getFrom(): nickname) +": "+ticker);
		}
		
		
		
		// Static and incremented per notification, so ids stay distinct within the running
		// process.
		notifiId++;
		
		
		
		Intent resultIntent;
		if(isGoToChat){
			HubUser user = HubUser.current();
			resultIntent = new Intent(this, ChatActivity.class);
			resultIntent.putExtra("@#$Beloonging@#$", message.getBelonging());
			
			// If the current user sent the message, the recipient is used instead, so the chat
			// opens with the other party.
			String oppositeID = message.getFrom();
			if(user != null && user.getName() != null && user.getName().equals(oppositeID)){
				oppositeID = message.getTo();
			}
			resultIntent.putExtra(ChatActivity.EXTRA_USER_ID, oppositeID);
		}else{
			resultIntent = new Intent(this, MainActivity.class);
		}
		resultIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		
		// FLAG_ONE_SHOT lets the intent fire once. The per-notification request code stops
		// notifications from sharing one PendingIntent.
		PendingIntent resultPendingIntent =
				PendingIntent.getActivity(this, notifiId, resultIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
		mBuilder.setContentIntent(resultPendingIntent);
		
		

		Notification notification = mBuilder.build();
		if(notifyType != -999){
			notification.defaults = notifyType;
		}
		// Recorded so cancelAllNotify can find this id later.
		notifyList.add(notifiId);
		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.notify(notifiId, notification);
	} 
	
	
	/**
	 * Cancels from a copy, then removes exactly the copied ids from the shared list.
	 */
	public static void cancelAllNotify(){
		NotificationManager notificationManager = (NotificationManager)DemoApplication.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
		List<Integer> list = new ArrayList<Integer>();
		list.addAll(notifyList);
		for (Integer notifyID : list) {
			notificationManager.cancel(notifyID);
		}
		notifyList.removeAll(list);
	}
	
	
	/**
	 * The public (View) signature lets a layout's onClick attribute call it; the view is not used.
	 */
	public void back(View view) {
		finish();
	}
	
}
