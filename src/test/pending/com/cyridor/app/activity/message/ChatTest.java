package com.cyridor.app.activity.message;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import com.cyridor.app.R;
import com.cyridor.app.TimeApplication;
import com.cyridor.app.service.ChatMessageService;
import com.cyridor.app.utils.MqttLoginUtils;
import com.cyridor.app.utils.SharedPrefsUtil;
import com.zenmeza.android.sdk.SdkTestSupport;
import com.zenmeza.android.sdk.manager.PTChatManager;
import com.zenmeza.android.sdk.model.message.PTChatMessage;
import com.zenmeza.baas.android.HubHandler;
import com.zenmeza.baas.android.HubResult;
import com.zenmeza.baas.android.HubUser;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import standin.StandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * J19, J20, J24: the app's user chats with a second user on the stand-in server. The second user is a
 * plain MQTT session of its own (user name and session token), as a second phone would be.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ChatTest.App.class)
public class ChatTest {
    /** The app, with the stand-in server up before it starts (so its setting points there). */
    public static class App extends TimeApplication {
        @Override
        public void onCreate() {
            StandIn.server();
            SdkTestSupport.resetManagers();
            super.onCreate();
        }
    }

    private static int phones = 0;
    private StandIn.Peer me;
    private StandIn.Peer peer;
    private MqttClient peerClient;
    private final List<String> peerReceived = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SdkTestSupport.bindMqttService();
        long base = 13700000000L + System.nanoTime() % 1000000 * 10;
        String myPhone = String.valueOf(base + phones++);
        me = StandIn.signUp(myPhone, "abc123");
        peer = StandIn.signUp(String.valueOf(base + phones++), "abc123");

        // the app's user logs in, then into chat, as LoginActivity does
        final Object[] done = new Object[1];
        HubUser.withUserPhone(myPhone).setPassword(me.password).login(new HubHandler<HubUser>() {
            @Override
            public void handle(HubResult<HubUser> result) {
                done[0] = result.isSuccess();
            }
        });
        waitFor(() -> done[0] != null);
        assertEquals(Boolean.TRUE, done[0]);
        MqttLoginUtils.loginHxUser(HubUser.current());
        waitFor(() -> PTChatManager.getInstance(app).isConnected());
        assertTrue(PTChatManager.getInstance(app).isConnected());
        // MainActivity starts the chat service after login
        Robolectric.setupService(ChatMessageService.class);

        peerClient = new MqttClient("tcp://127.0.0.1:" + StandIn.server().port(), peer.name, new MemoryPersistence());
        peerClient.setCallback(new MqttCallback() {
            @Override
            public void connectionLost(Throwable cause) {
            }

            @Override
            public void messageArrived(String topic, MqttMessage message) {
                peerReceived.add(new String(message.getPayload(), StandardCharsets.UTF_8));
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
    }

    private static void waitFor(BooleanSupplier cond) throws InterruptedException {
        SdkTestSupport.waitFor(cond);
    }

    private static String texts(android.view.View v) {
        if (v instanceof android.widget.TextView) return ((android.widget.TextView) v).getText() + "\n";
        StringBuilder sb = new StringBuilder();
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) sb.append(texts(((android.view.ViewGroup) v).getChildAt(i)));
        }
        return sb.toString();
    }

    /** The second user writes a text to the app's user. */
    private void peerSends(String text) throws Exception {
        PTChatMessage msg = PTChatMessage.createTextMessage(me.name, text);
        msg.setFrom(peer.name);
        peerClient.publish("$USER/" + me.name + "/sub", msg.generateMessage().getBytes(StandardCharsets.UTF_8), 2, false);
    }

    private ActivityController<ChatActivity> openChat() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class);
        intent.putExtra(ChatActivity.EXTRA_USER_ID, peer.name);
        intent.putExtra(ChatActivity.EXTRA_USERNAME, "对方");
        ActivityController<ChatActivity> controller = Robolectric.buildActivity(ChatActivity.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    private static void type(ChatActivity chat, String text) {
        ((EditText) chat.findViewById(R.id.et_sendmessage)).setText(text);
        chat.findViewById(R.id.btn_send).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** J20: a typed text reaches the other user; the other user's answer shows in the open chat. */
    @Test
    public void textIsSentAndTheAnswerShowsInTheChat() throws Exception {
        ChatActivity chat = openChat().get();
        ListView list = (ListView) chat.findViewById(R.id.lv_chat_mesaage);
        type(chat, "你好，在吗");
        waitFor(() -> peerReceived.stream().anyMatch(p -> p.contains("你好，在吗")));
        String arrived = peerReceived.get(0);
        assertTrue(arrived.startsWith(me.name + "."));
        assertTrue(arrived.contains("\"to\":\"" + peer.name + "\""));
        assertEquals(1, list.getAdapter().getCount());

        peerSends("在的");
        waitFor(() -> list.getAdapter().getCount() == 2);
        assertEquals(2, list.getAdapter().getCount());
        PTChatMessage answer = (PTChatMessage) list.getAdapter().getItem(1);
        assertEquals(peer.name, answer.getFrom());
        // the open chat raises no notification for its own messages
        NotificationManager nm = (NotificationManager) chat.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(0, shadowOf(nm).size());
    }

    /** J19: a message from someone not yet a friend shows under strangers, with its unread count, and opens there. */
    @Test
    public void chatListShowsTheConversationOfAnArrivedMessage() throws Exception {
        MessageListAcitivty screen = Robolectric.buildActivity(MessageListAcitivty.class).setup().get();
        ListView list = (ListView) screen.findViewById(R.id.list_view);
        peerSends("有空吗");
        final android.view.View[] row = new android.view.View[1];
        waitFor(() -> {
            row[0] = list.getAdapter().getView(2, null, list);
            return ((android.widget.TextView) row[0].findViewById(R.id.tv_message_list_unread)).getText().toString().equals("1");
        });
        assertEquals("1", ((android.widget.TextView) row[0].findViewById(R.id.tv_message_list_unread)).getText().toString());
        assertEquals("有空吗", ((android.widget.TextView) row[0].findViewById(R.id.tv_message_list_message)).getText().toString());

        list.performItemClick(row[0], 2, 2);
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(StrangerChatActivity.class.getName(), next.getComponent().getClassName());
        StrangerChatActivity strangers = Robolectric.buildActivity(StrangerChatActivity.class, next).setup().get();
        ListView strangerList = (ListView) strangers.findViewById(R.id.sl_stranger);
        waitFor(() -> strangerList.getAdapter() != null && strangerList.getAdapter().getCount() == 1);
        assertEquals(1, strangerList.getAdapter().getCount());
    }

    /** J24: a message while the user is not in that chat raises a notification. */
    @Test
    public void messageOutsideTheChatRaisesANotification() throws Exception {
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        peerSends("看到请回复");
        waitFor(() -> shadowOf(nm).size() > 0);
        assertEquals(1, shadowOf(nm).size());
    }

    /** Rules the chat rests on: an empty text is refused; a paid ("heart") message needs a balance above its fee. */
    @Test
    public void emptyTextIsRefusedAndPaidChatNeedsBalance() throws Exception {
        ChatActivity chat = openChat().get();
        ListView list = (ListView) chat.findViewById(R.id.lv_chat_mesaage);
        type(chat, "");
        assertEquals("不能发送空内容", ShadowToast.getTextOfLatestToast());
        assertEquals(0, list.getAdapter().getCount());

        // this user opened heart mode with 0.5 a message and has nothing in the wallet
        Context context = RuntimeEnvironment.getApplication();
        SharedPrefsUtil.putBoolean(context, peer.name + ChatActivity.EXTRA_IS_OPENER, true);
        SharedPrefsUtil.putString(context, peer.name + ChatActivity.PREF_CHAT_HEART_FEE, "0.5");
        type(chat, "带心意的话");
        Thread.sleep(500);
        waitFor(() -> false);
        assertFalse(peerReceived.stream().anyMatch(p -> p.contains("带心意的话")));
        // the recharge prompt is up
        android.widget.PopupWindow prompt = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(prompt != null && prompt.isShowing());
        assertTrue(texts(prompt.getContentView()).contains(chat.getString(R.string.balance_not_enough)));
        assertEquals(0, list.getAdapter().getCount());

        // with money in the wallet the message goes out, carrying its fee
        StandIn.server().credit(me.name, 10);
        final Object[] refreshed = new Object[1];
        HubUser.current().refresh(new HubHandler<HubUser>() {
            @Override
            public void handle(HubResult<HubUser> result) {
                refreshed[0] = result.isSuccess();
            }
        });
        waitFor(() -> refreshed[0] != null);
        ChatActivity again = openChat().get();
        waitFor(() -> ChatActivity.balance > 0);
        type(again, "带心意的话");
        waitFor(() -> peerReceived.stream().anyMatch(p -> p.contains("带心意的话")));
        String sent = peerReceived.stream().filter(p -> p.contains("带心意的话")).findFirst().get();
        assertTrue(sent.contains("\"heartChat\":true"));
        assertTrue(sent.contains("\"fee\":0.5"));
    }
}
