package com.cyridor.app.activity.message;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.cyridor.app.R;
import com.cyridor.app.activity.LoginActivity;
import com.cyridor.app.activity.MainActivity;
import com.cyridor.app.activity.MessageNotifyActivity;
import com.cyridor.app.activity.SettingActivity;
import com.cyridor.app.activity.SplashActivity;
import com.cyridor.app.activity.SystemMessageListActivity;
import com.cyridor.app.activity.pay.PayFlow;
import com.cyridor.app.activity.pay.PayPasswordConfirmActivity;
import com.cyridor.app.fragment.FraPubOrderMsgList;
import com.cyridor.app.model.PTSettings;
import com.cyridor.app.photoalbum.PickOrTakeImageActivity;
import com.cyridor.app.service.ChatMessageService;
import com.cyridor.app.utils.PathUtil;
import com.cyridor.app.utils.Pwdmd5Utils;
import com.cyridor.app.utils.SharedPrefsUtil;
import com.zenmeza.android.sdk.SdkTestSupport;
import com.zenmeza.android.sdk.manager.PTChatManager;
import com.zenmeza.android.sdk.model.message.PTChatMessage;
import com.zenmeza.android.sdk.model.message.PTMessage;
import com.zenmeza.android.sdk.model.msgbody.PTTextMessageBody;
import com.zenmeza.android.sdk.model.msgbody.PTVoiceMessageBody;
import com.zenmeza.baas.android.HubUser;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import standin.StandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The app's user, signed in from the app's start, chats with a second user on the stand-in
 * server. The second user is a plain MQTT session of its own (user name and session token), as a second
 * phone would be.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {
    private static int phones = 0;
    private StandIn.Peer me;
    private StandIn.Peer peer;
    private MqttClient peerClient;
    private final List<JSONObject> peerReceived = new CopyOnWriteArrayList<>();

    @BeforeClass
    public static void server() {
        StandIn.server();
    }

    @Before
    public void setUp() throws Exception {
        SdkTestSupport.bindMqttService();
        SharedPrefsUtil.putBoolean(RuntimeEnvironment.getApplication(), "isguide", true);
        String myPhone = String.valueOf(13710000000L + phones++);
        me = StandIn.signUp(myPhone, Pwdmd5Utils.md5("abc123"));
        peer = StandIn.signUp(String.valueOf(13720000000L + phones++), "abc123");
        // the settings an earlier test's user left in the app: the sign-in loads this user's
        java.lang.reflect.Field settings = PTSettings.class.getDeclaredField("instance");
        settings.setAccessible(true);
        settings.set(null, null);
        signInFromTheStart(myPhone, "abc123");

        peerClient = new MqttClient("tcp://127.0.0.1:" + StandIn.server().port(), peer.name, new MemoryPersistence());
        peerClient.setCallback(new MqttCallback() {
            @Override
            public void connectionLost(Throwable cause) {
            }

            @Override
            public void messageArrived(String topic, MqttMessage message) throws Exception {
                // "<clientID>.<json>.<unixSeconds>"
                String p = new String(message.getPayload(), StandardCharsets.UTF_8);
                JSONObject m = new JSONObject(p.substring(p.indexOf('.') + 1, p.lastIndexOf('.')));
                if ("chat".equals(m.optString("type")) && !"push".equals(m.optString("data"))) {
                    // the body travels as JSON text
                    Object body = m.opt("body");
                    m.put("body", body instanceof JSONObject ? body : new JSONObject(String.valueOf(body)));
                    peerReceived.add(m);
                }
            }

            @Override
            public void deliveryComplete(IMqttDeliveryToken token) {
            }
        });
        MqttConnectOptions options = new MqttConnectOptions();
        options.setCleanSession(false);
        options.setUserName(peer.name);
        options.setPassword(peer.token.toCharArray());
        peerClient.connect(options);
    }

    @After
    public void tearDown() throws Exception {
        if (peerClient != null && peerClient.isConnected()) peerClient.disconnect();
        PTChatManager.getInstance(RuntimeEnvironment.getApplication()).logout();
        SdkTestSupport.resetManagers();
    }

    /** Splash, login form, home screen; the home screen starts the chat service, which Android would run. */
    private static void signInFromTheStart(String phone, String password) {
        Application app = RuntimeEnvironment.getApplication();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        LoginActivity login = PayFlow.next(splash, LoginActivity.class);
        ((EditText) login.findViewById(R.id.et_login_account)).setText(phone);
        ((EditText) login.findViewById(R.id.et_login_password)).setText(password);
        login.findViewById(R.id.btn_login).performClick();
        PayFlow.next(login, MainActivity.class);
        Intent service = PayFlow.waitFor(() -> {
            Intent i = shadowOf(app).getNextStartedService();
            return i != null && ChatMessageService.class.getName().equals(i.getComponent().getClassName()) ? i : null;
        });
        Robolectric.buildService(ChatMessageService.class, service).create().startCommand(0, 1);
        PayFlow.waitFor(() -> PTChatManager.getInstance(app).isConnected());
    }

    /** The second user sends a message to the app's user. */
    private void peerSends(PTChatMessage msg) throws Exception {
        msg.setTo(me.name);
        msg.setFrom(peer.name);
        peerClient.publish("$USER/" + me.name + "/sub", msg.generateMessage().getBytes(StandardCharsets.UTF_8), 2, false);
    }

    private void peerSendsText(String text) throws Exception {
        peerSends(PTChatMessage.createTextMessage(me.name, text));
    }

    /** What the second user got from the app's user: each message's text, or its body type. */
    private List<String> peerGot() {
        return peerReceived.stream().map(m -> {
            JSONObject body = m.optJSONObject("body");
            return body.has("message") ? body.optString("message") : body.optString("bodyType");
        }).collect(Collectors.toList());
    }

    private static List<String> listed(ListView list) {
        List<String> r = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            PTChatMessage m = (PTChatMessage) list.getAdapter().getItem(i);
            r.add(m.getBodyType() == PTChatMessage.BodyType.TXT ? ((PTTextMessageBody) m.getBody()).getMessage() : m.getBodyType().name());
        }
        return r;
    }

    /**
     * Waits until the server has acknowledged each message the app's user sent in the chat: each
     * acknowledgement reloads the chat screen, which must not reach into the next test.
     */
    private void acknowledged(ChatActivity chat) {
        PayFlow.waitFor(() -> {
            ListView list = (ListView) chat.findViewById(R.id.lv_chat_mesaage);
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                PTChatMessage m = (PTChatMessage) list.getAdapter().getItem(i);
                if (me.name.equals(m.getFrom()) && m.getStatus() != PTMessage.MessageStatus.Delivered) return false;
            }
            return true;
        });
    }

    private static String texts(View v) {
        if (v instanceof TextView) return ((TextView) v).getText() + "\n";
        StringBuilder sb = new StringBuilder();
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) sb.append(texts(((ViewGroup) v).getChildAt(i)));
        }
        return sb.toString();
    }

    private static GridView emotionGrid(View v) {
        if (v instanceof GridView && v.getId() != R.id.gv_chat_function) return (GridView) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                GridView g = emotionGrid(((ViewGroup) v).getChildAt(i));
                if (g != null) return g;
            }
        }
        return null;
    }

    /** The chat as StrangerChatActivity (and MessageListAcitivty) open it for a row: userId, useravator, username. */
    private Intent chatIntent() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class);
        intent.putExtra("userId", peer.name);
        intent.putExtra("useravator", (String) null);
        intent.putExtra("username", "对方");
        return intent;
    }

    private ChatActivity openChat() {
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, chatIntent()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return chat;
    }

    /**
     * Opens the chat and waits until its heart-mode query has answered (the answer restyles the send button), as
     * a user sees the chat's state before picking a fee (a "no fee" answer after the pick finds no fee to show).
     */
    public static ChatActivity openWithItsFeeKnown(Intent intent) {
        ChatActivity[] opened = new ChatActivity[1];
        Drawable[] unanswered = new Drawable[1];
        StandIn.whileServerWaits(() -> {
            opened[0] = Robolectric.buildActivity(ChatActivity.class, intent).setup().get();
            unanswered[0] = opened[0].findViewById(R.id.btn_send).getBackground();
        });
        PayFlow.waitFor(() -> opened[0].findViewById(R.id.btn_send).getBackground() != unanswered[0]);
        return opened[0];
    }

    private static void type(ChatActivity chat, String text) {
        ((EditText) chat.findViewById(R.id.et_sendmessage)).append(text);
        chat.findViewById(R.id.btn_send).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static NotificationManager notifications() {
        return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** A message outside its chat and a follow push each raise a notification. */
    @Test
    public void messageAndPushRaiseNotifications() throws Exception {
        NotificationManager nm = notifications();
        peerSendsText("看到请回复");
        Notification chat = PayFlow.waitFor(() -> shadowOf(nm).getNotification("chat", 1));
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.app_name), shadowOf(chat).getContentTitle().toString());

        // the second user follows the app's user: the server pushes $#following
        peer.call("POST", "/user/" + me.name + "/follow", new JSONObject());
        PayFlow.waitFor(() -> {
            Notification n = shadowOf(nm).getNotification("chat", 1);
            return n != chat && RuntimeEnvironment.getApplication().getString(R.string.follow_information)
                    .equals(shadowOf(n).getContentTitle().toString());
        });

        // a second sender, from a phone of its own: the text counts the senders and the messages
        StandIn.Peer other = StandIn.signUp(String.valueOf(13730000000L + phones++), "abc123");
        MqttClient phone = new MqttClient("tcp://127.0.0.1:" + StandIn.server().port(), other.name, new MemoryPersistence());
        MqttConnectOptions options = new MqttConnectOptions();
        options.setUserName(other.name);
        options.setPassword(other.token.toCharArray());
        phone.connect(options);
        PTChatMessage m = PTChatMessage.createTextMessage(me.name, "我也在");
        m.setFrom(other.name);
        phone.publish("$USER/" + me.name + "/sub", m.generateMessage().getBytes(StandardCharsets.UTF_8), 2, false);
        phone.disconnect();
        // earlier tests of this class leave their senders and messages in the counts
        PayFlow.waitFor(() -> shadowOf(shadowOf(nm).getNotification("chat", 1)).getContentText().toString()
                .matches("\\d+个联系人发来\\d+条消息"));
    }

    /** The sound switched off in the notification settings: a message outside its chat raises a silent notification. */
    @Test
    public void soundSwitchedOffInTheSettingsSilencesTheNotification() throws Exception {
        // the settings as the home screen's drawer opens them, then their message notification row
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        settings.findViewById(R.id.rl_myself_message).performClick();
        ActivityController<MessageNotifyActivity> screen = Robolectric.buildActivity(MessageNotifyActivity.class,
                shadowOf(settings).getNextStartedActivity()).setup();
        PayFlow.waitFor(() -> screen.get().findViewById(R.id.waiting).getVisibility() == View.GONE);
        screen.get().findViewById(R.id.switch_voice).performClick();
        // leaving the screen saves the settings
        screen.pause().stop().destroy();
        PayFlow.waitFor(() -> PTSettings.getInstance() != null && !PTSettings.getInstance().isChatMsgNotificationSoundEnabled());

        peerSendsText("静音了吗");
        Notification n = PayFlow.waitFor(() -> shadowOf(notifications()).getNotification("chat", 1));
        assertNull(n.sound);
    }

    /** The notification opens the chat list; the stranger's message shows there unread, and leads to the chat. */
    @Test
    public void notificationOpensTheChatListWhichLeadsToTheChat() throws Exception {
        NotificationManager nm = notifications();
        peerSendsText("有空吗");
        Notification n = PayFlow.waitFor(() -> shadowOf(nm).getNotification("chat", 1));
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(MessageListAcitivty.class.getName(), open.getComponent().getClassName());
        MessageListAcitivty screen = Robolectric.buildActivity(MessageListAcitivty.class, open).setup().get();

        ListView list = (ListView) screen.findViewById(R.id.list_view);
        // rows 0-2: message centre, order messages, strangers
        View row = PayFlow.waitFor(() -> {
            View r = list.getAdapter().getView(2, null, list);
            return "1".equals(((TextView) r.findViewById(R.id.tv_message_list_unread)).getText().toString()) ? r : null;
        });
        assertEquals("有空吗", ((TextView) row.findViewById(R.id.tv_message_list_message)).getText().toString());

        list.performItemClick(row, 2, 2);
        StrangerChatActivity strangers = PayFlow.next(screen, StrangerChatActivity.class);
        ListView strangerList = (ListView) strangers.findViewById(R.id.sl_stranger);
        PayFlow.waitFor(() -> strangerList.getAdapter() != null && strangerList.getAdapter().getCount() == 1);
        // the row opens the chat once the sender's profile is in
        Intent chat = PayFlow.waitFor(() -> {
            strangerList.performItemClick(strangerList.getAdapter().getView(0, null, strangerList), 0, 0);
            return shadowOf(strangers).getNextStartedActivity();
        });
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(peer.name, chat.getStringExtra("userId"));

        // a withdrawal's push lands in the system messages, which row 0 opens, each row told from its fields
        StandIn.server().credit(me.name, 50);
        me.call("POST", "/document/transaction", StandIn.json("fee", 10, "account", me.name));
        PTChatManager chats = PTChatManager.getInstance(screen);
        PayFlow.waitFor(() -> chats.getchat("$#system", null) != null && chats.getchat("$#system", null).getMsgCount() == 1);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        SystemMessageListActivity system = PayFlow.next(screen, SystemMessageListActivity.class);
        ListView messages = (ListView) system.findViewById(R.id.list);
        View withdrawal = messages.getAdapter().getView(0, null, messages);
        assertEquals(system.getString(R.string.sys_withdraw_status_start), ((TextView) withdrawal.findViewById(R.id.row_text_1)).getText().toString());
    }

    /** The order messages fail to load on a stale session; signed in again, a tap on the error loads them. */
    @Test
    public void orderMessagesLoadAgainWhenTheErrorIsTapped() throws Exception {
        StandIn.server().expireSessions(me.name);
        // the order messages, as the chat list's row 1 opens them: the published orders' page shows first
        OrderMsgActivity orders = Robolectric.buildActivity(OrderMsgActivity.class).setup().get();
        View published = orders.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof FraPubOrderMsgList).findFirst().get().getView();
        View error = published.findViewById(R.id.empty_layout);
        PayFlow.waitFor(() -> texts(error).contains("网络异常，点击重试"));

        // signed in again on the login screen
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.et_login_account)).setText(me.name);
        ((EditText) login.findViewById(R.id.et_login_password)).setText("abc123");
        login.findViewById(R.id.btn_login).performClick();
        PayFlow.waitFor(() -> shadowOf(login).getNextStartedActivity());

        error.performClick();
        PayFlow.waitFor(() -> error.getVisibility() == View.GONE);
    }

    /** Text, an emoji and an image go to the other user in order; the other's text and voice show in the chat. */
    @Test
    public void chatCarriesTextEmojiImageAndVoiceBothWays() throws Exception {
        ChatActivity chat = openChat();
        ListView list = (ListView) chat.findViewById(R.id.lv_chat_mesaage);
        type(chat, "你好，在吗");

        chat.findViewById(R.id.btn_expression).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        GridView emotions = PayFlow.waitFor(() -> emotionGrid(chat.findViewById(R.id.fl_keyboard_options)));
        emotions.performItemClick(null, 0, 0);
        assertEquals("[微笑]", ((EditText) chat.findViewById(R.id.et_sendmessage)).getText().toString());
        chat.findViewById(R.id.btn_send).performClick();

        // option 1 of the "+" grid picks an image
        File photo = new File(chat.getFilesDir(), "photo.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        chat.findViewById(R.id.btn_more).performClick();
        GridView options = (GridView) chat.findViewById(R.id.gv_chat_function);
        options.performItemClick(options.getAdapter().getView(1, null, options), 1, 1);
        Intent pick = shadowOf(chat).getNextStartedActivity();
        assertEquals(PickOrTakeImageActivity.class.getName(), pick.getComponent().getClassName());
        ArrayList<String> picked = new ArrayList<>();
        picked.add(photo.getPath());
        shadowOf(chat).receiveResult(pick, 66, new Intent().putStringArrayListExtra(PickOrTakeImageActivity.EXTRA_RESULT, picked));

        PayFlow.waitFor(() -> peerReceived.size() == 3);
        assertEquals(List.of("你好，在吗", "[微笑]", "IMAGE"), peerGot());
        for (JSONObject m : peerReceived) assertEquals(peer.name, m.optString("to"));
        String imageKey = peerReceived.get(2).optJSONObject("ext").optString("remoteUrl");
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + StandIn.server().port()
                + "/" + ChatActivity.BUCKET_NAME + "/" + imageKey).openConnection();
        try (InputStream in = c.getInputStream()) {
            assertTrue(in.readAllBytes().length > 0);
        }

        peerSendsText("在的");
        // the second phone uploads its recording, then sends the voice message naming it
        HttpURLConnection put = (HttpURLConnection) new URL("http://127.0.0.1:" + StandIn.server().port()
                + "/" + ChatActivity.BUCKET_NAME + "/v1.amr").openConnection();
        put.setRequestMethod("PUT");
        put.setDoOutput(true);
        put.getOutputStream().write(new byte[] {'#', '!', 'A', 'M', 'R', '\n', 1, 2, 3});
        assertEquals(200, put.getResponseCode());
        PTChatMessage voice = new PTChatMessage(PTChatMessage.BodyType.VOICE);
        voice.setBody(new PTVoiceMessageBody());
        voice.addExtendAttribute("fileName", "v1");
        voice.addExtendAttribute("remoteUrl", "v1.amr");
        voice.addExtendAttribute("length", 3);
        peerSends(voice);
        PayFlow.waitFor(() -> list.getAdapter().getCount() == 5);
        assertEquals(List.of("你好，在吗", "[微笑]", "IMAGE", "在的", "VOICE"), listed(list));
        PTChatMessage heard = (PTChatMessage) list.getAdapter().getItem(4);
        assertEquals(peer.name, heard.getFrom());
        // the recording is fetched on arrival; a tap on the row plays it
        File recording = new File(PathUtil.getInstance().getVoicePath(), "v1.amr");
        PayFlow.waitFor(() -> recording.length() == 9);
        list.getAdapter().getView(4, null, list).findViewById(R.id.main_body).performClick();
        assertTrue(heard.isListened());
        // the open chat raises no notification for its own messages
        assertEquals(0, shadowOf(notifications()).size());
        acknowledged(chat);
    }

    /** A place from the location picker (option 2) and a contact card from the contacts (option 3) reach the other user. */
    @Test
    public void locationAndContactCardReachTheOtherUser() throws Exception {
        ChatActivity chat = openChat();
        chat.findViewById(R.id.btn_more).performClick();
        GridView options = (GridView) chat.findViewById(R.id.gv_chat_function);
        options.performItemClick(options.getAdapter().getView(2, null, options), 2, 2);
        Intent pickPlace = shadowOf(chat).getNextStartedActivity();
        assertEquals(LocationPickerActivity.class.getName(), pickPlace.getComponent().getClassName());
        shadowOf(chat).receiveResult(pickPlace, Activity.RESULT_OK, new Intent()
                .putExtra(LocationPickerActivity.KEY_LATITUDE, 30.25).putExtra(LocationPickerActivity.KEY_LONGITUDE, 120.17)
                .putExtra(LocationPickerActivity.KEY_ADDRESS, "西湖"));

        options.performItemClick(options.getAdapter().getView(3, null, options), 3, 3);
        Intent pickContact = shadowOf(chat).getNextStartedActivity();
        assertEquals(ContactActivity.class.getName(), pickContact.getComponent().getClassName());
        shadowOf(chat).receiveResult(pickContact, Activity.RESULT_OK, new Intent()
                .putExtra("userId", me.name).putExtra("username", "我").putExtra("useravator", ""));

        PayFlow.waitFor(() -> peerReceived.size() == 2);
        assertEquals(List.of("LOCATION", "PEOPLE"), peerGot());
        JSONObject place = peerReceived.get(0).optJSONObject("ext");
        assertEquals("西湖", place.optString("address"));
        assertEquals(30.25, place.optDouble("latitude"), 1e-9);
        assertEquals(me.name, peerReceived.get(1).optJSONObject("ext").optString("id"));
        acknowledged(chat);
    }

    /** The chat's settings lead to its bill, which lists what the other user paid for heart-mode messages. */
    @Test
    public void chatSettingsShowWhatTheOtherUserPaid() throws Exception {
        // the other user opens heart mode at 0.20 a message and sends one paid message
        StandIn.server().credit(peer.name, 1);
        peer.call("POST", "/chat/favo/" + me.name, StandIn.json("fee", 0.2));
        PTChatMessage paid = PTChatMessage.createTextMessage(me.name, "付费的话");
        paid.addExtendAttribute(ChatActivity.EXTRA_HEART_CHAT, true);
        paid.addExtendAttribute(ChatActivity.EXTRA_FEE, 0.2);
        peerSends(paid);
        PayFlow.waitFor(() -> Math.abs(PayFlow.wallet(me) - 0.2) < 0.0001);

        ChatActivity chat = openChat();
        chat.findViewById(R.id.iv_personal_setting).performClick();
        ChatSingleSettingActivity settings = PayFlow.next(chat, ChatSingleSettingActivity.class);
        assertEquals("对方", ((TextView) settings.findViewById(R.id.tv_chat_setting_username)).getText().toString());
        // pinning the chat (opened from the chat, not from the chat list) saves the settings loaded at sign-in
        settings.findViewById(R.id.btn_switch).performClick();
        PayFlow.waitFor(() -> "已置顶".equals(ShadowToast.getTextOfLatestToast()));
        settings.findViewById(R.id.billing_layout).performClick();
        ChatBillingNewActivity bill = PayFlow.next(settings, ChatBillingNewActivity.class);
        // the pages come once the bill is loaded
        PayFlow.waitFor(() -> bill.infoFragment);
        bill.findViewById(R.id.rl_act_billinfo).performClick();
        android.support.v7.widget.RecyclerView earned = PayFlow.waitFor(() -> {
            View v = bill.infoFragment == null || bill.infoFragment.getView() == null ? null
                    : bill.infoFragment.getView().findViewById(R.id.ry_fra_info);
            return v != null && ((android.support.v7.widget.RecyclerView) v).getAdapter() != null ? (android.support.v7.widget.RecyclerView) v : null;
        });
        assertEquals(1, earned.getAdapter().getItemCount());
    }

    /** The app's user's data, wallet included, as the server has it now. */
    private static void refreshUser() {
        Boolean[] refreshed = new Boolean[1];
        HubUser.current().refresh(result -> refreshed[0] = result.isSuccess());
        assertTrue(PayFlow.waitFor(() -> refreshed[0]));
    }

    /** The fee button opens the fee picker; its done button asks to open heart mode at the chosen (first) fee. */
    private static void chooseHeartFee(ChatActivity chat) {
        chat.findViewById(R.id.fl_chat_fee).performClick();
        PopupWindow picker = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        picker.getContentView().findViewById(R.id.chat_msg_pay_picker_done).performClick();
    }

    private static void assertRechargePrompt(ChatActivity chat) {
        PopupWindow prompt = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(prompt.isShowing());
        assertTrue(texts(prompt.getContentView()).contains(chat.getString(R.string.balance_not_enough)));
        prompt.dismiss();
    }

    /**
     * Rules the chat rests on: an empty text is refused; heart mode (each message paid) opens only with money
     * in the wallet, and a paid message goes out only when the wallet stays above zero after its fee.
     */
    @Test
    public void emptyTextIsRefusedAndPaidChatNeedsBalance() throws Exception {
        ChatActivity chat = openWithItsFeeKnown(chatIntent());
        ListView list = (ListView) chat.findViewById(R.id.lv_chat_mesaage);
        type(chat, "");
        assertEquals("不能发送空内容", ShadowToast.getTextOfLatestToast());
        assertEquals(0, list.getAdapter().getCount());

        // an empty wallet: heart mode does not open
        chooseHeartFee(chat);
        assertRechargePrompt(chat);
        assertFalse(SharedPrefsUtil.getBoolean(chat, peer.name + ChatActivity.EXTRA_IS_OPENER, false));

        // 0.10 in the wallet: heart mode opens at 0.10 a message, but the first message would empty the wallet
        StandIn.server().credit(me.name, 0.1);
        refreshUser();
        chooseHeartFee(chat);
        PayFlow.waitFor(() -> "成功开启带心意模式".equals(ShadowToast.getTextOfLatestToast()));
        type(chat, "带心意的话");
        assertRechargePrompt(chat);
        assertEquals(0, list.getAdapter().getCount());

        // with 0.60 the message goes out carrying its fee, and the server moves the fee to the other user
        StandIn.server().credit(me.name, 0.5);
        refreshUser();
        ChatActivity again = openChat();
        type(again, "带心意的话");
        JSONObject sent = PayFlow.waitFor(() -> peerReceived.isEmpty() ? null : peerReceived.get(0));
        assertEquals("带心意的话", sent.optJSONObject("body").optString("message"));
        assertTrue(sent.optJSONObject("ext").optBoolean(ChatActivity.EXTRA_HEART_CHAT));
        assertEquals(0.1, sent.optJSONObject("ext").optDouble(ChatActivity.EXTRA_FEE), 0.0001);
        assertEquals(1, peerReceived.size());
        acknowledged(again);
        PayFlow.waitFor(() -> Math.abs(PayFlow.wallet(peer) - 0.1) < 0.0001);
        assertEquals(0.5, PayFlow.wallet(me), 0.0001);
    }

    /** The chat left before the other user's heart fee has come in: the answer that comes afterwards crashes nothing. */
    @Test
    public void chatLeftBeforeItsHeartFeeArrives() throws Exception {
        peer.call("POST", "/chat/favo/" + me.name, StandIn.json("fee", 0.2));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class);
        intent.putExtra("userId", peer.name);
        intent.putExtra("username", "对方");
        // opened and left again before the main thread has taken any answer
        Robolectric.buildActivity(ChatActivity.class, intent).create().start().postCreate(null).resume().pause().stop().destroy();
        // a request sent after the chat's fee request: the fee's answer is in by the time this one is
        refreshUser();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Another user orders the app's user's time service (seller signed in); the server's $#order push raises a notification. */
    @Test
    public void orderOnMyServiceRaisesANotification() throws Exception {
        String service = me.call("POST", "/document/service", StandIn.json("doc", StandIn.json("tag", "英语口语", "t", "0",
                "d", "口语陪练", "p", 50.0, "s", 0), "acl", StandIn.json("anonymous", "READ"))).optJSONObject("data").optString("id");
        // the order as BuyTimeServiceActivity saves it (PTOrders.save)
        peer.call("POST", "/document/orders", StandIn.json("doc", StandIn.json("buyer", peer.name, "seller", me.name, "t", "0",
                "s", 0, "tag", "英语口语", "p", 50.0, "h", 2, "tp", 100.0, "sid", service, "ts", System.currentTimeMillis())));
        Notification n = PayFlow.waitFor(() -> shadowOf(notifications()).getNotification("chat", 1));
        // BaseAcivity titles a push it has no branch for (as $#order) "新消息", a chat message the app's name
        assertEquals("新消息", shadowOf(n).getContentTitle().toString());
    }
    /** The tip screen as the chat's option 4 opens it (InputOptionItemClickListener, request code 10). */
    private static TipActivity openTip(ChatActivity chat) {
        chat.findViewById(R.id.btn_more).performClick();
        GridView options = (GridView) chat.findViewById(R.id.gv_chat_function);
        options.performItemClick(options.getAdapter().getView(4, null, options), 4, 4);
        return PayFlow.next(chat, TipActivity.class);
    }

    /** A tip from the chat is paid from the wallet with the pay password and reaches the other user. */
    @Test
    public void tipFromTheChatMovesTheMoneyToTheOtherUser() throws Exception {
        StandIn.server().credit(me.name, 50);
        refreshUser();
        PayFlow.payPassword("123456");
        ChatActivity chat = openChat();
        TipActivity tip = openTip(chat);
        PayFlow.waitFor(() -> tip.balance == 50);
        ((EditText) tip.findViewById(R.id.et_tip_fee)).setText("20");
        tip.findViewById(R.id.btn_tip_confirm).performClick();
        // PayUtils starts the keypad from the app (NEW_TASK); the home screen's permission request may come first
        Intent toKeypad = PayFlow.waitFor(() -> {
            Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            return i != null && i.getComponent() != null ? i : null;
        });
        assertEquals(PayPasswordConfirmActivity.class.getName(), toKeypad.getComponent().getClassName());
        PayPasswordConfirmActivity keypad = Robolectric.buildActivity(PayPasswordConfirmActivity.class, toKeypad).setup().get();
        PayFlow.typePayPassword(keypad, "123456");
        PayFlow.waitFor(tip::isFinishing);
        // the tip screen hands the paid amount back to the chat, which sends it as a red-packet message
        shadowOf(chat).receiveResult(tip.getIntent(), Activity.RESULT_OK, shadowOf(tip).getResultIntent());
        PayFlow.waitFor(() -> Math.abs(PayFlow.wallet(peer) - 20) < 0.0001);
        assertEquals(30, PayFlow.wallet(me), 0.0001);
        assertEquals(List.of("RED_PACKET"), peerGot());
        acknowledged(chat);
    }
    /** The tip screen's own checks: a tip above 200, or above the wallet's balance, starts no payment. */
    @Test
    public void tipAbove200OrAboveTheBalanceIsRefused() throws Exception {
        StandIn.server().credit(me.name, 50);
        refreshUser();
        TipActivity tip = openTip(openChat());
        PayFlow.waitFor(() -> tip.balance == 50);
        EditText fee = tip.findViewById(R.id.et_tip_fee);
        fee.setText("201");
        tip.findViewById(R.id.btn_tip_confirm).performClick();
        assertEquals("单个小费金额不得超过200元", ShadowToast.getTextOfLatestToast());
        fee.setText("60");
        tip.findViewById(R.id.btn_tip_confirm).performClick();
        assertEquals("您的钱包余额不足", ShadowToast.getTextOfLatestToast());
        PayFlow.waitFor(() -> true);
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            assertFalse(i.getComponent() != null && PayPasswordConfirmActivity.class.getName().equals(i.getComponent().getClassName()));
        }
        assertEquals(50, PayFlow.wallet(me), 0.0001);
    }
}
