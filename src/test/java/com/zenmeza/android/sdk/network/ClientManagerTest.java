package com.zenmeza.android.sdk.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.zenmeza.android.sdk.model.message.PTPushMessage;

import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/** The envelope "<clientID>.<json>.<unixSeconds>" and how ClientManager dispatches what it holds. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ClientManagerTest {

    private ClientManager clientManager;
    private final List<Object[]> chats = new ArrayList<Object[]>();
    private final List<Object[]> sips = new ArrayList<Object[]>();
    private final List<PTPushMessage> pushes = new ArrayList<PTPushMessage>();

    private ClientManager.ReceiveMessageCallback recorder(final String type, final List<Object[]> into) {
        return new ClientManager.ReceiveMessageCallback() {
            @Override
            public String getType() {
                return type;
            }

            @Override
            public void receiveMessage(String msgID, String from, String subject, Object body, long timestamp, Object ext) {
                into.add(new Object[] {msgID, from, subject, body, timestamp, ext});
            }
        };
    }

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        clientManager = new ClientManager(app, false);
        clientManager.addReceiveMessageCallback(recorder("chat", chats));
        clientManager.addReceiveMessageCallback(recorder("sip", sips));
        clientManager.addReceivePushMessageCallback(new ClientManager.ReceivePushMessageCallback() {
            @Override
            public void receivePushMessage(PTPushMessage message) {
                pushes.add(message);
            }
        });
    }

    private void receive(String topic, String payload) {
        clientManager.onReceiveMessageInternal(topic, new MqttMessage(payload.getBytes()));
    }

    @Test
    public void chatEnvelopeGivesSenderTimeAndIdOnceToItsType() {
        receive("$USER/alice/sub", "bob_phone.{\"id\":\"m1\",\"type\":\"chat\",\"subject\":\"s\","
                + "\"body\":\"{\\\"bodyType\\\":\\\"TXT\\\",\\\"message\\\":\\\"a.b\\\"}\"}.1500000000");
        // the same id again, and a payload without client id and time, are dropped
        receive("$USER/alice/sub", "bob_phone.{\"id\":\"m1\",\"type\":\"chat\"}.1500000001");
        receive("$USER/alice/sub", "{\"id\":\"m2\",\"type\":\"chat\"}");
        // an explicit sender wins over the client id
        receive("$USER/alice/sub", "carol.{\"id\":\"m3\",\"type\":\"chat\",\"from\":\"dave\"}.1500000002");

        assertEquals(2, chats.size());
        Object[] first = chats.get(0);
        assertEquals("m1", first[0]);
        assertEquals("bob", first[1]);
        assertEquals("s", first[2]);
        assertEquals("{\"bodyType\":\"TXT\",\"message\":\"a.b\"}", first[3]);
        assertEquals(1500000000000L, first[4]);
        assertEquals("dave", chats.get(1)[1]);
        assertTrue(sips.isEmpty());
        assertTrue(pushes.isEmpty());
    }

    @Test
    public void sipGetsTheTurnSettingsInItsExt() throws Exception {
        receive("$CALL/user/alice", "bob.{\"id\":\"s1\",\"type\":\"sip\",\"ext\":{\"k\":\"v\"},"
                + "\"body\":{\"subject\":\"INVITE\",\"sip_id\":\"x\"},"
                + "\"url\":\"turn:127.0.0.1:3478\",\"username\":\"u\",\"password\":\"p\"}.1500000000");
        receive("$CALL/user/alice", "bob.{\"id\":\"s2\",\"type\":\"sip\"}.1500000000");

        assertEquals(2, sips.size());
        JSONObject ext = (JSONObject) sips.get(0)[5];
        assertEquals("v", ext.getString("k"));
        assertEquals("turn:127.0.0.1:3478", ext.getString("url"));
        assertEquals("u", ext.getString("username"));
        assertEquals("p", ext.getString("password"));
        // without settings and ext the ext stays absent
        assertNull(sips.get(1)[5]);
        assertTrue(chats.isEmpty());
    }

    @Test
    public void pushGoesToThePushCallbacks() {
        receive("$USER/alice/sub", "server.{\"id\":\"p1\",\"data\":\"push\",\"from\":\"bob\",\"to\":\"alice\","
                + "\"subject\":\"$#wallet\",\"ext\":{\"fee\":5}}.1500000000");

        assertEquals(1, pushes.size());
        PTPushMessage push = pushes.get(0);
        assertEquals("p1", push.getMessageID());
        assertEquals("$#wallet", push.getSubject());
        assertEquals("bob", push.getFrom());
        assertEquals("alice", push.getTo());
        assertEquals("$USER/alice/sub", push.getTopic());
        assertEquals(5, push.getExtendIntAttribute("fee"));
        assertEquals(1500000000000L, push.getTime());
        assertTrue(chats.isEmpty());
    }

    @Test
    public void statusPayloadsSetTheConnectionError() {
        clientManager.onReceiveMessage("$USER/alice/sub", new MqttMessage("status:409".getBytes()));
        assertEquals(ClientManager.Error_Connection_Login_On_Other_Place, clientManager.getLastConnError());

        clientManager.onReceiveMessage("$USER/alice/sub", new MqttMessage("status:403".getBytes()));
        assertEquals(ClientManager.Error_Connection_Force_Logout, clientManager.getLastConnError());
        assertTrue(chats.isEmpty());
    }
}
