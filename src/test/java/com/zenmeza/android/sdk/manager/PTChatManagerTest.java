package com.zenmeza.android.sdk.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.zenmeza.android.sdk.SdkSingletons;
import com.zenmeza.android.sdk.db.PTDBAdapter;
import com.zenmeza.android.sdk.model.PTChat;
import com.zenmeza.android.sdk.model.message.PTChatMessage;
import com.zenmeza.android.sdk.model.message.PTMessage;
import com.zenmeza.android.sdk.model.message.PTMessageDeliveryCallback;
import com.zenmeza.android.sdk.model.msgbody.PTImageMessageBody;
import com.zenmeza.android.sdk.model.msgbody.PTTextMessageBody;
import com.zenmeza.android.sdk.network.ActionCallBack;

import org.eclipse.paho.android.service.MqttService;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.server.MqttBroker;

/**
 * Chat through PTChatManager against the MQTT side of the stand-in server (started here on a free
 * port with a small Backend that takes "token-<user>" as the session token).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PTChatManagerTest {

    private MqttBroker broker;
    private ServerSocket server;

    @Before
    public void setUp() throws Exception {
        SdkSingletons.reset();
        broker = new MqttBroker(new MqttBroker.Backend() {
            @Override
            public boolean authenticate(String user, String password) {
                return ("token-" + user).equals(password);
            }

            @Override
            public void published(String fromUser, String topic, String payload) {
            }
        });
        server = new ServerSocket(0);
        Thread t = new Thread(() -> {
            try {
                while (true) {
                    Socket s = server.accept();
                    new Thread(() -> {
                        try {
                            broker.serve(s, s.getInputStream());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }).start();
                }
            } catch (Exception ignored) {
            }
        });
        t.setDaemon(true);
        t.start();
        System.setProperty("cyridor.server", "127.0.0.1:" + server.getLocalPort());
        Application app = RuntimeEnvironment.getApplication();
        MqttService service = Robolectric.setupService(MqttService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MqttService.class),
                service.onBind(new Intent()));
    }

    @After
    public void tearDown() throws Exception {
        broker.close();
        server.close();
    }

    private void waitFor(java.util.function.BooleanSupplier cond) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!cond.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String device;

    /** Each user has a phone of their own: the SDK's database is swapped for that user's. */
    private void useDeviceOf(String user) {
        Application app = RuntimeEnvironment.getApplication();
        PTDBAdapter.getInstance(app).getDB().close();
        File db = app.getDatabasePath(PTDBAdapter.DATABASE_NAME);
        if (device != null) {
            assertTrue(db.renameTo(new File(db.getPath() + "." + device)));
        }
        new File(db.getPath() + "." + user).renameTo(db);
        device = user;
    }

    /** Logs the user in as utils/MqttLoginUtils does (user name and session token). */
    private void login(PTChatManager chat, String user) throws InterruptedException {
        final Object[] result = new Object[1];
        chat.login(user, "token-" + user, new ActionCallBack() {
            @Override
            public void onActionPerformed(boolean r, Object userdata) {
                result[0] = r;
            }
        });
        waitFor(() -> result[0] != null);
        assertEquals(Boolean.TRUE, result[0]);
        assertTrue(chat.isConnected());
    }

    /** Sends through the chat as ChatActivity does and waits for the delivery. */
    private void send(PTChat chat, PTChatMessage msg) throws InterruptedException {
        final Object[] result = new Object[1];
        chat.sendMessage(msg, true, new PTMessageDeliveryCallback() {
            @Override
            public void onActionPerformed(boolean r, PTMessage.MessageStatus status) {
                result[0] = r;
            }
        });
        waitFor(() -> result[0] != null);
        assertEquals(Boolean.TRUE, result[0]);
    }

    @Test
    public void twoUsersExchangeTextAndImage() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PTChatManager manager = PTChatManager.getInstance(app);
        final List<PTChatMessage> arrived = new ArrayList<PTChatMessage>();
        manager.addChatMessageChangedListener(new PTChatManager.OnChatMessageChangeListener() {
            @Override
            public void OnChatMessageChanged(PTChatMessage chatMessage, boolean received) {
                if (received) {
                    arrived.add(chatMessage);
                }
            }
        });

        // alice writes to bob, who is offline
        useDeviceOf("alice");
        login(manager, "alice");
        PTChat toBob = manager.createChat("bob", null);
        send(toBob, PTChatMessage.createTextMessage("bob", "你好"));
        send(toBob, PTChatMessage.createImageMessage("bob", "a.jpg", 40, 30, null,
                "http://127.0.0.1/timegift/a.jpg", null, true, null, "http://127.0.0.1/timegift/a_s.jpg"));
        manager.logout();

        // bob logs in: both wait for him in his session
        useDeviceOf("bob");
        login(manager, "bob");
        waitFor(() -> arrived.size() >= 2);
        PTChat fromAlice = manager.getchat("alice", null);
        assertEquals(2, fromAlice.getMsgCount());
        assertEquals(2, fromAlice.getUnreadMsgCount());
        PTChatMessage text = fromAlice.getMessage(0);
        assertEquals("alice", text.getFrom());
        assertEquals(PTChatMessage.BodyType.TXT, text.getBodyType());
        assertEquals("你好", ((PTTextMessageBody) text.getBody()).getMessage());
        PTChatMessage image = fromAlice.getMessage(1);
        assertEquals(PTChatMessage.BodyType.IMAGE, image.getBodyType());
        PTImageMessageBody imageBody = (PTImageMessageBody) image.getBody();
        assertEquals("http://127.0.0.1/timegift/a.jpg", imageBody.getRemoteUrl());
        assertEquals(40, imageBody.getWidth());

        // bob answers while alice is away, alice reads it when she is back
        send(fromAlice, PTChatMessage.createTextMessage("alice", "收到"));
        manager.logout();
        arrived.clear();
        useDeviceOf("alice");
        login(manager, "alice");
        waitFor(() -> arrived.size() >= 1);
        PTChatMessage reply = arrived.get(0);
        assertEquals("bob", reply.getFrom());
        assertEquals("收到", ((PTTextMessageBody) reply.getBody()).getMessage());
        // her chat with bob holds what she sent and the reply
        PTChat withBob = manager.getchat("bob", null);
        assertEquals(3, withBob.getMsgCount());
        assertTrue(withBob.hasMessage(reply));
    }

    @Test
    public void serverPushReachesTheChatListeners() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // the subjects TimeApplication registers
        PTChatManager.setPushSubjects(Arrays.asList("$#wallet", "$#taskOrder"));
        PTChatManager.setPushSubjectsToKeepOrigin(Arrays.asList("$#taskOrder"));
        PTChatManager manager = PTChatManager.getInstance(app);
        final List<PTChatMessage> arrived = new ArrayList<PTChatMessage>();
        manager.addChatMessageChangedListener(new PTChatManager.OnChatMessageChangeListener() {
            @Override
            public void OnChatMessageChanged(PTChatMessage chatMessage, boolean received) {
                if (received) {
                    arrived.add(chatMessage);
                }
            }
        });
        useDeviceOf("alice");
        login(manager, "alice");

        broker.push("alice", "$#wallet", new JSONObject().put("type", "in").put("fee", 5.5).put("desc", "chat"));
        broker.push("alice", "$#taskOrder", new JSONObject().put("%$#PushFrom", "bob")
                .put("@#$Beloonging@#$", "order1").put("s", "2"));
        waitFor(() -> arrived.size() >= 2);

        // a wallet push is shown as coming from its subject, as BaseAcivity reads it
        PTChatMessage wallet = arrived.get(0);
        assertEquals("$#wallet", wallet.getFrom());
        assertEquals("in", wallet.getExtendStringAttribute("type"));
        assertEquals(5.5, wallet.getExtendDoubleAttribute("fee"), 0);
        // a task order push keeps its sender and the order it belongs to
        PTChatMessage order = arrived.get(1);
        assertEquals("$#taskOrder", order.getSubject());
        assertEquals("bob", order.getFrom());
        assertEquals("order1", order.getBelonging());
        assertEquals(1, manager.getchat("bob", "order1").getMsgCount());
        PTChatManager.setPushSubjects(null);
        PTChatManager.setPushSubjectsToKeepOrigin(null);
    }
}
