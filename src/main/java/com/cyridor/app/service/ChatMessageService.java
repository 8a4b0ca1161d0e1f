/*
 * Runs as a started service that listens to the chat manager for the app's whole session. Each
 * received message has its voice file downloaded, a pushed task saved as a FollowOrder, a refresh
 * broadcast sent by subject, and a notification shown unless its chat is open. A connection error
 * for a login elsewhere or a forced logout sets the static flags to 2 and shows a toast. Each
 * start command logs in to chat again if it is disconnected. The listeners are added in onCreate
 * and removed in onDestroy.
 */
package com.cyridor.app.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.zenmeza.android.sdk.manager.PTChatManager;
import com.zenmeza.android.sdk.model.message.PTChatMessage;
import com.zenmeza.baas.android.HubUser;
import com.cyridor.app.activity.BaseAcivity;
import com.cyridor.app.activity.message.ChatActivity;
import com.cyridor.app.bean.FollowOrder;
import com.cyridor.app.db.FollowOrderDao;
import com.cyridor.app.utils.ConstLabel;
import com.cyridor.app.utils.MqttLoginUtils;
import com.cyridor.app.utils.PathUtil;
import com.cyridor.app.utils.ToastUtil;

/**
 * 登录后在后台保持聊天连接：断开时重新登录，收到消息时通知，账号在别处登录或被强制下线时记下状态
 */
public class ChatMessageService extends Service {
    /**
     * 2 表示账号已在别处登录或被强制下线，各界面据此退出登录；0 为正常
     */
    public static int status = 0;
    /**
     * state and callState always change together with status, going to 0 when the service is
     * created and to 2 on a login elsewhere or a forced logout.
     */
    public static int state = 0;
    public static int callState = 0;

    private PTChatManager chatManager;

    private final PTChatManager.OnChatMessageChangeListener messageListener = new PTChatManager.OnChatMessageChangeListener() {
        @Override
        public void OnChatMessageChanged(PTChatMessage chatMessage, boolean received) {
            // Messages this client sent also reach the listener, but only received ones are
            // processed.
            if (received) {
                // 收到的语音先下载到语音目录：会话里按 remoteUrl 在那里找文件播放
                if (chatMessage.getBodyType() == PTChatMessage.BodyType.VOICE && chatMessage.hasExtendAttribute("remoteUrl")) {
                    String remoteUrl = chatMessage.getExtendStringAttribute("remoteUrl");
                    // The file path is the voice directory plus remoteUrl, so any ".." path
                    // segment is refused to keep the file inside that directory. For example,
                    // "a/../b" is rejected while "a..b" is accepted.
                    if (remoteUrl != null && !remoteUrl.matches("(?s)(.*/)?\\.\\.(/.*)?")) {
                        ChatActivity.downloadFile(getApplicationContext(), remoteUrl, PathUtil.getInstance().getVoicePath() + "/" + remoteUrl, chatMessage, false, null);
                    }
                }
                // 推送的任务存入本地，首页推送单从中列出
                if (ConstLabel.TASK_TAG.equals(chatMessage.getSubject())) {
                    // Every task push is saved as a new FollowOrder, built from the message's
                    // short extend keys.
                    FollowOrder order = new FollowOrder();
                    order.setTid(chatMessage.getExtendStringAttribute("tid"));
                    order.setUid(chatMessage.getExtendStringAttribute("uid"));
                    order.setUserName(chatMessage.getExtendStringAttribute("nickname"));
                    order.setLogoUrl(chatMessage.getExtendStringAttribute("avator"));
                    order.setTaskName(chatMessage.getExtendStringAttribute("t"));
                    order.setDetail(chatMessage.getExtendStringAttribute("d"));
                    order.setAddress(chatMessage.getExtendStringAttribute("loc"));
                    order.setOnline(chatMessage.getExtendIntAttribute("ol"));
                    order.setStatus(chatMessage.getExtendIntAttribute("s"));
                    order.setTaskType(chatMessage.getExtendIntAttribute("cat"));
                    order.setTagType(chatMessage.getExtendIntAttribute("tgt"));
                    order.setOrderCreateTime(chatMessage.getExtendLongAttribute("ts"));
                    order.setOrderDeadLine(chatMessage.getExtendLongAttribute("exp_ts"));
                    order.setSumDmoney(chatMessage.getExtendDoubleAttribute("total_fee"));
                    new FollowOrderDao(getApplicationContext()).save(order);
                }
                // 打开的界面（会话、会话列表、订单消息、首页推送单按主题）据此刷新；不是当前会话的消息才通知
                sendBroadcast(new Intent(ConstLabel.PUSH_DATA_UPDATE).putExtra("push_subject", chatMessage.getSubject()));
                if (!ChatActivity.isMessageForThisChat(chatMessage)) {
                    BaseAcivity.notifyNewMessage(chatMessage, null);
                }
            }
        }
    };

    private final PTChatManager.OnConnectionStateChangeListener stateListener = new PTChatManager.OnConnectionStateChangeListener() {
        @Override
        public void onConnectionStateChanged(int connectionState, Object error) {
            // Both errors are handled the same way. Other state changes, including plain
            // disconnects, change nothing here.
            if (PTChatManager.Error_Connection_Login_On_Other_Place.equals(error)
                    || PTChatManager.Error_Connection_Force_Logout.equals(error)) {
                status = 2;
                state = 2;
                callState = 2;
                ToastUtil.show(getApplicationContext(), "您的账号已在其他设备登录，请重新登录");
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // A new service instance starts with all flags cleared, so a 2 left over from an earlier
        // forced logout does not carry over.
        status = 0;
        state = 0;
        callState = 0;
        chatManager = PTChatManager.getInstance(getApplicationContext());
        // The listeners are registered once per instance and removed in onDestroy, so the
        // singleton manager holds no listeners from a destroyed service.
        chatManager.addChatMessageChangedListener(messageListener);
        chatManager.addConnectionStateChangeListener(stateListener);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // 未连接时用保存的账号重新登录聊天
        if (!chatManager.isConnected() && MqttLoginUtils.connecting) {
            HubUser user = HubUser.current();
            // loginHxUser is used only when the current user has a name, password and token. In
            // any other case autoLogin runs, including when there is no current user.
            if (user != null && user.getName() != null && user.getPassword() != null && user.getToken() != null) {
                MqttLoginUtils.loginHxUser(user);
            } else {
                MqttLoginUtils.autoLogin();
            }
        }
        // START_STICKY asks the system to recreate the service after it is killed. The intent may
        // then be null, which this method never reads.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        chatManager.removeChatMessageChangedListener(messageListener);
        chatManager.removeConnectionStateChangeListener(stateListener);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service can only be started, not bound.
        return null;
    }
}
