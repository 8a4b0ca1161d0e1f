package com.cyridor.app.activity;

import com.cyridor.app.fx.MessageNotificationActivity;

/**
 * 新消息通知设置（time_setting），即另一版本的 MessageNotificationActivity。
 */
public class MessageNotifyActivity extends MessageNotificationActivity {
}
