package com.zenmeza.android.sdk.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.zenmeza.android.sdk.SdkTestSupport.waitFor;

import android.app.Application;

import com.zenmeza.android.sdk.SdkTestSupport;
import com.zenmeza.android.sdk.model.message.PTSipMessage;
import com.zenmeza.android.sdk.network.ActionCallBack;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.StandIn;

/**
 * A voice call from alice (PTCallManager) to bob, whose phone is played by a plain MQTT client
 * answering with the SDK's own sip messages, through the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PTCallManagerTest {

    private MqttClient bob;
    private StandIn.Peer alice;
    private StandIn.Peer bobUser;
    private final List<PTSipMessage> bobReceived = new CopyOnWriteArrayList<PTSipMessage>();

    @Before
    public void setUp() throws Exception {
        SdkTestSupport.prepare();
        StandIn.server();
        alice = PTChatManagerTest.newUser();
        bobUser = PTChatManagerTest.newUser();
    }

    @After
    public void tearDown() throws Exception {
        if (bob != null) {
            bob.disconnectForcibly(0, 100);
        }
    }

    private void bobSends(String subject, String sipId, String body) throws Exception {
        PTSipMessage m = new PTSipMessage();
        m.setSipID(sipId);
        m.setFrom(bobUser.name);
        m.setTo(alice.name);
        m.setSubject(subject);
        m.setBody(body);
        bob.publish("$CALL/user/" + alice.name, m.generateMessage().getBytes(), 2, false);
    }

    private void bobDescribes(String type, String sipId) throws Exception {
        bobSends("SDP", sipId, new JSONObject().put("type", type)
                .put("description", "v=0\r\nm=audio 9 UDP/TLS/RTP/SAVPF 111\r\n").toString());
        bobSends("ICE", sipId, new JSONObject().put("sdp", "candidate:1 1 udp 1 127.0.0.1 9 typ host")
                .put("sdpMid", "audio").put("sdpMLineIndex", 0).toString());
    }

    /** Bob's phone: takes a call or makes one (ACK brings his offer), answers an offer, gives a candidate. */
    private void connectBob() throws Exception {
        bob = new MqttClient("tcp://" + System.getProperty("cyridor.server"), bobUser.name,
                new MemoryPersistence());
        bob.setCallback(new MqttCallback() {
            @Override
            public void connectionLost(Throwable cause) {
            }

            @Override
            public void messageArrived(String topic, MqttMessage message) throws Exception {
                String payload = new String(message.getPayload());
                String json = payload.substring(payload.indexOf('.') + 1, payload.lastIndexOf('.'));
                JSONObject o = new JSONObject(json);
                PTSipMessage m = new PTSipMessage();
                m.parseMessageFromServer(o.getString("id"), o.getString("from"), o.get("body"), "sip", 0, null);
                bobReceived.add(m);
                if ("INVITE".equals(m.getSubject())) {
                    bobSends("ACK", m.getSipID(), null);
                } else if ("ACK".equals(m.getSubject())) {
                    bobDescribes("offer", m.getSipID());
                } else if ("SDP".equals(m.getSubject()) && m.getBody().contains("\"offer\"")) {
                    bobDescribes("answer", m.getSipID());
                }
            }

            @Override
            public void deliveryComplete(IMqttDeliveryToken token) {
            }
        });
        MqttConnectOptions options = new MqttConnectOptions();
        options.setUserName(bobUser.name);
        options.setPassword(bobUser.token.toCharArray());
        bob.connect(options);
    }

    private boolean bobGot(String subject) {
        for (PTSipMessage m : bobReceived) {
            if (subject.equals(m.getSubject())) {
                return true;
            }
        }
        return false;
    }

    private PTCallManager calls;
    private final List<Integer> states = new CopyOnWriteArrayList<Integer>();
    private final List<Boolean> screens = new CopyOnWriteArrayList<Boolean>();

    /** Starts the managers as TimeApplication does and logs alice in. */
    private void aliceOnline() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PTChatManager.setRTCEnabled(true);
        PTChatManager chat = PTChatManager.getInstance(app);
        calls = PTCallManager.getInstance(app);
        calls.addCallStateChangeListener(new PTCallManager.OnStateChangeListener() {
            @Override
            public void onCallStateChanged(int callState, Object info) {
                states.add(callState);
            }
        });
        calls.setStartCallingActivityCallback(new PTCallManager.StartCallingActivityCallback() {
            @Override
            public void startCallingActivity(boolean initiator) {
                screens.add(initiator);
            }
        });
        final Object[] login = new Object[1];
        chat.login(alice.name, alice.token, new ActionCallBack() {
            @Override
            public void onActionPerformed(boolean r, Object userdata) {
                login[0] = r;
            }
        });
        waitFor(() -> login[0] != null);
        connectBob();
    }

    @Test
    public void outgoingCallIsSignalledUntilConnectedAndHungUp() throws Exception {
        aliceOnline();

        calls.init(true, bobUser.name);
        waitFor(() -> calls.isCallConnected());

        assertTrue(calls.isCallConnected());
        assertTrue(states.contains(PTCallManager.State_Connected));
        assertEquals(Boolean.TRUE, screens.get(0));
        waitFor(() -> bobGot("INVITE") && bobGot("SDP") && bobGot("ICE"));
        assertTrue(bobGot("INVITE") && bobGot("SDP") && bobGot("ICE"));
        // the TURN server the broker named reached the peer connection
        assertEquals("turn:127.0.0.1:3478", calls.getIceServers().get(0).uri);

        calls.endCall();
        waitFor(() -> bobGot("BYE") && calls.isIdleState());
        assertTrue(bobGot("BYE"));
        assertTrue(calls.isIdleState());
        PTChatManager.setRTCEnabled(false);
    }

    @Test
    public void incomingCallRingsIsAcceptedAndEndsOnBye() throws Exception {
        aliceOnline();
        String sipId = PTCallManager.generateUUID();

        bobSends("INVITE", sipId, null);
        waitFor(() -> states.contains(PTCallManager.State_IncomingCall));
        // the offer came: the call screen opens for the callee, who has not answered yet
        assertEquals(Boolean.FALSE, screens.get(0));
        waitFor(() -> bobGot("ACK"));
        assertTrue(bobGot("ACK"));
        assertTrue(!bobGot("SDP"));

        calls.acceptCall();
        waitFor(() -> calls.isCallConnected() && bobGot("SDP"));
        assertTrue(bobGot("SDP"));
        assertTrue(calls.isCallConnected());

        bobSends("BYE", sipId, null);
        waitFor(() -> calls.isIdleState());
        assertTrue(calls.isIdleState());
        PTChatManager.setRTCEnabled(false);
    }
}
