/*
 * Serves as the base activity: each screen registers itself with the application, the latest one
 * is kept in a static field, and the app's message notifications are built here. notifyNewMessage
 * resolves the sender's nickname through an asynchronous callback into shared static state, then
 * calls notifyNewMessageInternal to choose a title, text and tap target. The counters and the
 * sender, order-id and tag lists are static and shared by every instance; they grow as
 * notifications arrive and are reset only by cancelNotifications. Pressing back while the chat
 * service reports call state 2 logs the current user out and returns to login.
 */
package com.cyridor.app.activity;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;

import com.zenmeza.android.sdk.manager.PTCallManager;
import com.zenmeza.android.sdk.manager.PTChatManager;
import com.zenmeza.android.sdk.model.message.PTChatMessage;
import com.zenmeza.baas.android.HubHandler;
import com.zenmeza.baas.android.HubResult;
import com.zenmeza.baas.android.HubUser;
import com.cyridor.app.R;
import com.cyridor.app.TimeApplication;
import com.cyridor.app.activity.message.ChatActivity;
import com.cyridor.app.activity.message.MessageListAcitivty;
import com.cyridor.app.activity.message.OrderMsgActivity;
import com.cyridor.app.model.PTCampaigner;
import com.cyridor.app.model.PTProfile;
import com.cyridor.app.model.PTReleaseOrder;
import com.cyridor.app.service.ChatMessageService;
import com.cyridor.app.utils.ConstLabel;
import com.cyridor.app.utils.SharedPrefsUtil;
import com.cyridor.app.widget.EmptyLayout;
import com.cyridor.app.widget.PopWindowUtil;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 应用基础Activity
 *
 */
public class BaseAcivity extends FragmentActivity {
    private static final String LOG_TAG = "BaseActivity";
    /**
     * Nickname of the most recent sender, set by notifyNewMessage; some branches overwrite it with
     * the somebody or system label, and later notifications keep seeing that value.
     */
    static String lastSenderName;

    /**
     * Set in onCreate to the most recently created instance and returned by getCurrent.
     */
    private static BaseAcivity currentActivity;
    /**
     * Distinct senders of local messages since the last reset; above 1 the text switches to the
     * many-senders summary.
     */
    private static int senderCount = 0;
    /**
     * Distinct order ids counted since the last reset; above 1 orders are summarised and a tap
     * opens the order message screen.
     */
    private static int orderCount = 0;
    /**
     * Incremented before each notification and used only as the PendingIntent request code, not as
     * the notification id.
     */
    private static int notificationId = 11;
    /**
     * Total local messages since the last reset, shown in the many-senders summary.
     */
    private static int messageCount = 0;
    /**
     * Tag of the latest notification: order for task-order subjects, chat otherwise; it is posted
     * with the fixed id 1.
     */
    private static String notificationTag;
    /**
     * Tags posted since the last reset, so cancelNotifications can cancel each one.
     */
    private static List<String> notificationTags = new ArrayList<String>();
    private static List<String> senders = new ArrayList<String>();
    private static List<String> orderIds = new ArrayList<String>();
    public EmptyLayout emptyLayout;
    private static String lastSubject;
    /**
     * 1 when the latest message was local (not push), 0 for push; the mute check reads it before
     * posting.
     */
    private static int isLocalNotice = 0;

    private TimeApplication app = null;

    protected int layoutState = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The application instance must be set before bindActivity runs, because bindActivity
        // registers through it.
        if (app == null) {
            app = TimeApplication.getInstance();
        }
        // bindActivity registers this static field, so it is assigned first.
        currentActivity = this;
        TimeApplication.alarmRinging = false;
        bindActivity();
        PopWindowUtil.initPop(currentActivity);
    }

    /**
     * Logs the user out instead of building views. It stores the user name as old_userID and stops
     * the chat service. In the logout callback it clears u_info, finishes every registered
     * activity, logs out of the chat manager, sets isLogined to false and starts LoginActivity.
     * With no current user, only the chat service is stopped.
     */
    private void initViews() {

        HubUser user = HubUser.current();
        if (user != null) {
            SharedPrefsUtil.putString(TimeApplication.getInstance()
                    .getApplicationContext(), "old_userID", user.getName());
        }

        try {
            TimeApplication.getInstance().stopChatService();
            if (user != null) {
                user.logout(new HubHandler<Void>() {
                    @Override
                    public void handle(HubResult<Void> result) {
                        final SharedPreferences preferences = getSharedPreferences(
                                "u_info", Context.MODE_PRIVATE);
                        SharedPreferences.Editor edit = preferences.edit();
                        edit.clear().commit();
                        // All registered activities are finished first; the login screen is then
                        // started from the activity getCurrent returns.
                        BaseAcivity.getCurrent()
                                .releaseApp();
                        PTChatManager.getInstance(getApplicationContext()).logout();
                        SharedPrefsUtil.putBoolean(TimeApplication
                                .getInstance().getApplicationContext(),
                                "isLogined", false);
                        Intent intent = new Intent(TimeApplication.getInstance().getApplicationContext(),LoginActivity.class);
                        BaseAcivity.getCurrent()
                                .startActivity(intent);

                    }
                });
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public static BaseAcivity getCurrent() {
        return currentActivity;
    }

    /**
     * Requires the layout to contain empty_layout; a tap on it sets its error type to 2.
     */
    protected void initEmptyLayout() {
        emptyLayout = (EmptyLayout) findViewById(R.id.empty_layout);
        emptyLayout.setOnLayoutClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                emptyLayout.setErrorType(2);
            }
        });
    }

    /**
     * Registers the static current activity, which onCreate has just set to this instance.
     */
    public void bindActivity() {
        app.addActivity(currentActivity);
    }

    /**
     * Removes this instance from the application's activity list.
     */
    public void unbindActivity() {
        app.removeActivity(this);

    }

    /**
     * Asks the application to finish every activity it has registered.
     */
    public void releaseApp() {
        app.finishAllActivities();
    }

    /**
     * Does nothing for a null message or when the isNotify preference is false (it defaults to
     * true). Otherwise the sender's profile is fetched with a callback. A nickname that is found
     * replaces lastSenderName before notifyNewMessageInternal runs with no order and code 0, so a
     * missing profile leaves the previous sender's name in place.
     */
    public static void notifyNewMessage(final PTChatMessage message, final PTCampaigner campaigner) {
        Context context = TimeApplication.getInstance().getApplicationContext();
        if (message != null && SharedPrefsUtil.getBoolean(context, "isNotify", true)) {
            PTProfile.getUserProfile(message.getFrom(), new PTProfile.GetProfileCallback() {
                @Override
                public void onProfile(PTProfile profile) {
                    if (profile != null) {
                        lastSenderName = profile.getNickname();
                    }
                    notifyNewMessageInternal(message, campaigner, null, 0);
                }
            });
        }
    }

    /**
     * Builds and posts one notification. Push messages get a title and text chosen by sender or
     * subject. Other messages update the sender and message counters to produce a summary. The
     * tag, tap target, sound and vibration are then chosen. The notification is posted unless the
     * message is local and chat notifications are muted.
     */
    static void notifyNewMessageInternal(PTChatMessage message, PTCampaigner campaigner, PTReleaseOrder order, int code) {
        Context context = TimeApplication.getInstance().getApplicationContext();
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(
                context).setSmallIcon(context.getApplicationInfo().icon)
                .setWhen(System.currentTimeMillis()).setAutoCancel(true);

        // The audio mode is switched to ringtone only when the call manager reports the idle
        // state.
        if (PTCallManager.getInstance(context).isIdleState()) {
            AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            audioManager.setMode(AudioManager.MODE_RINGTONE);
        }
        // With the preferences unset, sound defaults to on and vibration to off.
        boolean withVoice = SharedPrefsUtil.getBoolean(context, "isWithVoiceNotify", true);
        boolean withShake = SharedPrefsUtil.getBoolean(context, "isWithShakeNotify", false);
        if (message.getBodyType() == PTChatMessage.BodyType.SIP_AUDIO || message.getBodyType() == PTChatMessage.BodyType.SIP_VIDEO)
            return; // VoIP call事件过滤掉
        // A message whose myNickname attribute equals the local user's nickname counts as sent by
        // this user and gets no notification; without a local profile this check is skipped.
        PTProfile profile = PTProfile.getLocalCurrentUserProfile();
        String nickName = null;
        if (profile != null)
            nickName = profile.getNickname();
        if (nickName != null && nickName.equals(message.getExtendStringAttribute("myNickname"))) { // 是本地用户发的消息，不提示
            return;
        }
        String tickerText = "新消息";
        String content = "极时间有新的消息";
        boolean openChat = false;
        PTChatManager chatManager = PTChatManager.getInstance(context);
        if (chatManager.isPushMessage(message)) { // 是推送消息
            String title = "新消息";
            Log.e(LOG_TAG, "notifyNewMessageInternal message=" + message);
            Log.e(LOG_TAG, "notifyNewMessageInternal message.getSubject=" + message.getSubject());

            // System messages get the system-info title, and a wallet system message with desc
            // out.start or out.end gets the withdrawal title instead; no content text is set here.
            if ("$#system".equals(message.getFrom())) {
                title = context.getString(R.string.ticket_system_info2);
                if (message.hasExtendAttribute("$#system_type")) {
                    if ("$#wallet".equals(message.getExtendStringAttribute("$#system_type"))) {
                        if (message.hasExtendAttribute("desc")) {
                            String desc = message.getExtendStringAttribute("desc");
                            if ("out.start".equals(desc) || "out.end".equals(desc)) {
                                title = context.getString(R.string.ticket_system_withdraw_info);
                            }
                        }
                    }
                }
            } else if ("$#following".equals(message.getSubject())) {
                // Follow and unfollow need a name: an empty or missing lastSenderName is replaced
                // with the somebody string, and that value stays for later messages.
                title = context.getString(R.string.follow_information);
                if (lastSenderName == null || lastSenderName.length() == 0) {
                    lastSenderName = context.getString(R.string.somebody);
                }
                builder.setContentText(lastSenderName
                        + context.getString(R.string.follow_you));
            } else if ("$#unfollow".equals(message.getSubject())) {
                title = context.getString(R.string.follow_information);
                if (lastSenderName == null || lastSenderName.length() == 0) {
                    lastSenderName = context
                            .getString(R.string.somebody);
                }
                builder.setContentText(lastSenderName
                        + context.getString(R.string.unfollow_you));
            } else if ("$#wallet".equals(message.getFrom())) {
                // Type in or out picks the income or expense wording, and any other type drops the
                // notification. The fee is formatted with two decimals after the prefix symbol, so
                // 12.5 becomes 12.50. A suffix chosen by desc follows, and an unknown desc adds
                // none.
                title = context.getString(R.string.system_msg_title);
                String contentText = context.getString(R.string.you);
                String type = message.getExtendStringAttribute("type");
                if ("in".equals(type)) {
                    contentText = contentText
                            + context.getString(R.string.incoming);

                } else if ("out".equals(type)) {
                    contentText = contentText
                            + context.getString(R.string.expenditure);

                } else {
                    return;
                }
                double money = message.getExtendDoubleAttribute("fee");
                DecimalFormat df = new DecimalFormat("\uffe5#0.00");
                String rmb = df.format(money);
                contentText += rmb;
                String desc = message.getExtendStringAttribute("desc");
                if ("chat".equals(desc)) {
                    contentText += context.getString(R.string.notify_chat_plus);
                } else if ("call".equals(desc)) {
                    contentText += context.getString(R.string.notify_call_plus);
                } else if ("fee".equals(desc)) {
                    contentText += context.getString(R.string.notify_fee_plus);
                } else if ("bonus".equals(desc)) {
                    contentText += context.getString(R.string.notify_bonus_plus);
                } else if ("service".equals(desc)) {
                    contentText += context
                            .getString(R.string.notify_service_plus);
                } else if ("help".equals(desc)) {
                    contentText += context.getString(R.string.notify_help_plus);
                } else if ("in".equals(desc)) {
                    contentText += context.getString(R.string.notify_in_plus);
                } else if ("out".equals(desc)) {
                    contentText += context.getString(R.string.notify_out_plus);
                }
                builder.setContentText(contentText);
            } else if (message.getSubject() != null
                    && "$#taskOrder".equals(message.getSubject())) {
                builder.setAutoCancel(true);
                // The belonging attribute identifies the order; a new id is counted only when a
                // campaigner is given.
                String belonging = message.getExtendStringAttribute("@#$Beloonging@#$");
                String status = message.getExtendStringAttribute("s");
                Log.i("ORDERID", belonging);
                if (campaigner != null && !orderIds.contains(belonging)) {
                    orderIds.add(belonging);
                    ++orderCount;
                }
                // With zero or one counted order the tap opens chat, and with a campaigner the
                // text shows the task title, price and state. For example, a second distinct id
                // makes orderCount 2, which switches to the many-orders text and the order screen.
                if (orderCount > 1) {
                    openChat = false;
                    content = String.format(context.getString(R.string.many_order_notify), orderCount);
                } else {
                    openChat = true;
                    if (campaigner != null) {
                        String taskName = campaigner.getTaskTitle();
                        double amount = campaigner.getTaskPrice();
                        DecimalFormat df = new DecimalFormat("\uffe5#0.00");
                        content = taskName + " " + df.format(amount) + " " +
                                PTCampaigner.getStringState(campaigner.getOrderStatus(), false);
                    }
                }
                // The s status then overrides that text for the listed codes, using
                // lastSenderName; other codes keep the text above.
                if ("1".equals(status)) {
                    if (HubUser.current() != null && !HubUser.current().getName().equals(lastSenderName)) {
                        content = "您的任务消息";
                    }
                } else if ("9".equals(status)) {//申诉提交
                    content = lastSenderName + "对您提交了申诉";
                } else if ("-9".equals(status)) {//申诉失败
                    content = "申诉失败";
                } else if ("11".equals(status)) {//申诉成功
                    content = "申诉成功";
                } else if ("-4".equals(status)) {//取消任务
                    // The cancel wording depends on whether lastSenderName equals the current
                    // user's name.
                    if (lastSenderName != null && HubUser.current() != null && lastSenderName.equals(HubUser.current().getName())) {
                        content = lastSenderName + "取消了您的任务";
                    } else {
                        content = "您取消了" + lastSenderName + "的任务";
                    }
                }

                title = "订单消息";
                builder.setContentText(content);
            }
            // Every push branch that does not return uses its title as the ticker as well.
            builder.setContentTitle(title);
            builder.setTicker(title);
            isLocalNotice = 0;
        } else {
            // 是本地消息
            isLocalNotice = 1;
            lastSubject = message.getSubject();
            String from = message.getFrom();
            // Each sender is counted once and every message is counted. For example, three
            // messages from two senders give senderCount 2 and messageCount 3 for the many-senders
            // text.
            if (!senders.contains(from)) {
                senders.add(from);
                ++senderCount;
            }
            ++messageCount;
            if (message.getBodyType() == PTChatMessage.BodyType.TXT) {
                tickerText = tickerText.replaceAll("\\[.{2,3}\\]", "[表情]");
            }
            if (message.hasExtendAttribute("pay_failure")) {
                // A pay_failure attribute makes the system label the sender name, which later
                // notifications also keep.
                lastSenderName = context.getString(R.string.system);

            }
            builder.setContentTitle(context.getString(R.string.app_name));
            if (senderCount > 1) {
                String description = String.format(
                        context.getString(R.string.notify_received_many_msg_from),
                        senderCount, messageCount);
                builder.setContentText(description);
            } else {
                // With a single sender the text names lastSenderName, or the raw sender id when no
                // name is known.
                String description = String.format(
                        context.getString(R.string.notify_received_msg_from),
                        lastSenderName == null ? message.getFrom() : lastSenderName);
                builder.setContentText(description);
            }
            builder.setTicker((lastSenderName == null ? message.getFrom() : lastSenderName) + ": " + tickerText);
        }
        // Task-order subjects use the order tag and everything else uses chat, so each kind
        // replaces its own earlier notification.
        if ("$#taskOrder".equals(message.getSubject())) {
            notificationTag = "order";
        } else {
            notificationTag = "chat";
        }
        if (!notificationTags.contains("order") || !notificationTags.contains("chat") ) {
            notificationTags.add(notificationTag);
        }
        // A fresh request code keeps each PendingIntent distinct, so FLAG_UPDATE_CURRENT does not
        // rewrite the extras of an earlier one.
        notificationId += 1;
        // The tap opens chat when openChat is set, the order message screen when more than one
        // order is counted, and the message list otherwise.
        if (openChat) { // 直接打开聊天窗口
            HubUser currentUser = HubUser.current();
            Intent intent = new Intent(context, ChatActivity.class);
            intent.putExtra("@#$Beloonging@#$", message.getBelonging());
            String chatWith = message.getFrom();
            // The other party is the recipient when the current user sent the message, and the
            // sender otherwise.
            intent.putExtra(ChatActivity.EXTRA_USER_ID, (currentUser != null &&
                    currentUser.getName() != null &&
                    currentUser.getName().equals(chatWith)) ? message.getTo() : chatWith);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            PendingIntent pendingIntent = PendingIntent.getActivity(context,
                    notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            builder.setContentIntent(pendingIntent);
        } else if (orderCount > 1){
            HubUser currentUser = HubUser.current();
            Intent intent = new Intent(context, OrderMsgActivity.class);
            intent.putExtra("@#$Beloonging@#$", message.getBelonging());
            String chatWith = message.getFrom();
            intent.putExtra("oppositeID", (currentUser != null &&
                    currentUser.getName() != null &&
                    currentUser.getName().equals(chatWith)) ? message.getTo() : chatWith);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            PendingIntent pendingIntent = PendingIntent.getActivity(context,
                    notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            builder.setContentIntent(pendingIntent);
        } else {
            Intent intent = new Intent(context, MessageListAcitivty.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            PendingIntent pendingIntent = PendingIntent.getActivity(context,
                    notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            builder.setContentIntent(pendingIntent);
        }
        // 本地消息在静音标志打开时不提示
        if (isLocalNotice != 1 || !TimeApplication.chatNotifyMuted) {
            // The bundled msgtone plays only when sound is on, and vibration joins the lights only
            // when shake is on.
            Notification n = builder.build();
            n.defaults = Notification.DEFAULT_ALL;
            n.defaults = withShake ? Notification.DEFAULT_LIGHTS | Notification.DEFAULT_VIBRATE : Notification.DEFAULT_LIGHTS;
            n.sound = withVoice ? Uri.parse(ConstLabel.RESOURCE_URI_PREFIX + R.raw.msgtone) : null;
            NotificationManager notificationManager = (NotificationManager) context
                    .getSystemService(Context.NOTIFICATION_SERVICE);
            // The untagged id 1 is cancelled, then the notification is posted under the current
            // tag with id 1, replacing any earlier one with that tag.
            notificationManager.cancel(1);
            notificationManager.notify(notificationTag, 1, n);
        }
    }

    /**
     * Resets every counter and the sender and order lists, so the next notification starts a new
     * summary. Each tag posted since the last reset is then cancelled with id 1 and removed
     * through the iterator during the loop.
     */
    protected void cancelNotifications() {
        NotificationManager notificationManager = (NotificationManager) TimeApplication
                .getInstance().getApplicationContext()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        orderCount = 0;
        senderCount = 0;
        messageCount = 0;
        senders.clear();
        orderIds.clear();
        Iterator<String> iterator = notificationTags.iterator();
        while (iterator.hasNext()) {
            notificationManager.cancel(iterator.next(), 1);
            iterator.remove();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back pressed while ChatMessageService.callState is 2 resets that state to 0 and logs the
        // user out through initViews; the key still goes on to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && ChatMessageService.callState == 2) {
            ChatMessageService.callState = 0;
            initViews();
        }

        return super.onKeyDown(keyCode, event);
    }
}
