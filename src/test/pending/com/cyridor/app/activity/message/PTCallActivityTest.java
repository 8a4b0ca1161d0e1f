package com.cyridor.app.activity.message;

import static com.zenmeza.android.sdk.SdkTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;

import com.cyridor.app.R;
import com.cyridor.app.TimeApplication;
import com.zenmeza.android.sdk.SdkTestSupport;
import com.zenmeza.android.sdk.manager.PTCallManager;
import com.zenmeza.android.sdk.manager.PTChatManager;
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
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.StandIn;

/**
 * Voice calls between alice (the app, TimeApplication's call callback opening the call screen) and
 * bob, whose phone is a plain MQTT client speaking the sip messages, through the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = PTCallActivityTest.App.class)
public class PTCallActivityTest {

    /** The app, with the stand-in server up and the SDK prepared before its managers start. */
    public static class App extends TimeApplication {
        @Override
        public void onCreate() {
            StandIn.server();
            SdkTestSupport.prepare();
            super.onCreate();
        }
    }

    private StandIn.Peer alice;
    private StandIn.Peer bobUser;
    private MqttClient bob;
    private boolean bobAnswersBusy;
    private final List<PTSipMessage> bobSip = new CopyOnWriteArrayList<PTSipMessage>();
    private final List<JSONObject> bobChat = new CopyOnWriteArrayList<JSONObject>();

    @Before
    public void setUp() throws Exception {
        alice = StandIn.signUp(phone(), "pass1234");
        bobUser = StandIn.signUp(phone(), "pass1234");
        final Object[] login = new Object[1];
        PTChatManager.getInstance(RuntimeEnvironment.getApplication()).login(alice.name, alice.token,
                new ActionCallBack() {
                    @Override
                    public void onActionPerformed(boolean r, Object userdata) {
                        login[0] = r;
                    }
                });
        waitFor(() -> login[0] != null);
        assertEquals(Boolean.TRUE, login[0]);
        connectBob();
    }

    @After
    public void tearDown() throws Exception {
        if (bob != null) {
            bob.disconnectForcibly(0, 100);
        }
        PTChatManager.setRTCEnabled(false);
    }

    private static String phone() {
        return String.valueOf(13000000000L + (long) (Math.random() * 999999999L));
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

    /** Bob's phone: acknowledges or refuses a call, answers an offer with an answer and a candidate. */
    private void connectBob() throws Exception {
        bob = new MqttClient("tcp://" + System.getProperty("cyridor.server"), bobUser.name, new MemoryPersistence());
        bob.setCallback(new MqttCallback() {
            @Override
            public void connectionLost(Throwable cause) {
            }

            @Override
            public void messageArrived(String topic, MqttMessage message) throws Exception {
                String payload = new String(message.getPayload());
                JSONObject o = new JSONObject(payload.substring(payload.indexOf('.') + 1, payload.lastIndexOf('.')));
                if (!"sip".equals(o.optString("type"))) {
                    bobChat.add(o);
                    return;
                }
                PTSipMessage m = new PTSipMessage();
                m.parseMessageFromServer(o.getString("id"), o.getString("from"), o.get("body"), "sip", 0, null);
                bobSip.add(m);
                if ("INVITE".equals(m.getSubject())) {
                    bobSends(bobAnswersBusy ? "BUSY" : "ACK", m.getSipID(), null);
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
        for (PTSipMessage m : bobSip) {
            if (subject.equals(m.getSubject())) {
                return true;
            }
        }
        return false;
    }

    /** The screen TimeApplication's call callback asked for, built as Android would. */
    private ActivityController<PTCallActivity> callScreenOpened() throws InterruptedException {
        final Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        assertNotNull(next[0]);
        assertEquals(PTCallActivity.class.getName(), next[0].getComponent().getClassName());
        return Robolectric.buildActivity(PTCallActivity.class, next[0]).setup();
    }

    @Test
    public void incomingCallOpensTheScreenIsAnsweredAndHungUp() throws Exception {
        PTCallManager calls = PTCallManager.getInstance(RuntimeEnvironment.getApplication());
        String sipId = PTCallManager.generateUUID();
        bobSends("INVITE", sipId, null);

        ActivityController<PTCallActivity> screen = callScreenOpened();
        PTCallActivity activity = screen.get();
        assertEquals(activity.getString(R.string.sip_status_incoming_call),
                ((TextView) activity.findViewById(R.id.connection_status_title)).getText().toString());
        waitFor(() -> bobGot("ACK"));

        activity.findViewById(R.id.btn_accept).performClick();
        waitFor(() -> calls.isCallConnected() && activity.callConnected);
        assertTrue(bobGot("SDP"));
        assertEquals(activity.getString(R.string.sip_status_Connected),
                ((TextView) activity.findViewById(R.id.connection_status_title)).getText().toString());

        activity.findViewById(R.id.btn_call_end).performClick();
        waitFor(() -> bobGot("BYE") && activity.isFinishing());
        assertTrue(bobGot("BYE"));
        assertTrue(activity.isFinishing());
        assertTrue(calls.isIdleState());
    }

    @Test
    public void callToABusyUserEndsWithBusyStoredInTheChat() throws Exception {
        bobAnswersBusy = true;
        PTCallManager.getInstance(RuntimeEnvironment.getApplication()).init(true, bobUser.name);

        ActivityController<PTCallActivity> screen = callScreenOpened();
        PTCallActivity activity = screen.get();
        waitFor(() -> bobGot("INVITE") && ShadowDialog.getLatestDialog() != null);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertEquals(activity.getString(R.string.sip_error_user_is_busy),
                shadowOf(dialog).getMessage().toString().replace(" (3031)", ""));

        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        waitFor(() -> activity.isFinishing() && !bobChat.isEmpty());
        assertTrue(activity.isFinishing());
        // the caller's call record reaches bob with the busy end
        JSONObject ext = bobChat.get(0).getJSONObject("ext");
        assertEquals(PTCallActivity.END_STATUS_BUSY, ext.getInt(PTCallActivity.END_STATUS_KEY));
    }
}
