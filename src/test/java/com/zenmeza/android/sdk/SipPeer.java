/*
 * Plays a second call party over its own Paho MqttClient, connected to the StandIn broker with the
 * user's name and token. Each incoming payload is cut down to the JSON between its first and last
 * dot. Objects whose type is not sip go to chat. Sip objects are parsed with PTSipMessage, stored
 * in sip and answered: INVITE with ACK unless busy, ACK with an offer, and an SDP offer with an
 * answer. Each description is followed by one ICE candidate. Tests read the lists through got, and
 * send publishes to the app user's $CALL/user topic.
 */
package com.zenmeza.android.sdk;

import com.zenmeza.android.sdk.model.message.PTSipMessage;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.json.JSONObject;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.StandIn;

/**
 * The other phone of a call: a second user's plain MQTT session that speaks the SDK's sip messages
 * with the app's user. It takes a call (ACK; when busy the test answers it), makes its offer on ACK, answers an
 * offer, and gives one candidate with each description. Chat messages it gets are kept in chat.
 */
public final class SipPeer {
    public final StandIn.Peer user;
    private final String other;
    private final MqttClient client;
    /**
     * volatile because the test thread sets it while messageArrived reads it on the MQTT client's
     * thread.
     */
    public volatile boolean busy;
    /**
     * Copy-on-write lists let the callback thread add while the test thread iterates them in got.
     */
    public final List<PTSipMessage> sip = new CopyOnWriteArrayList<PTSipMessage>();
    public final List<JSONObject> chat = new CopyOnWriteArrayList<JSONObject>();

    public SipPeer(StandIn.Peer user, String other) throws MqttException {
        this.user = user;
        this.other = other;
        // The client id is the user's name, with in-memory persistence.
        client = new MqttClient("tcp://127.0.0.1:" + StandIn.server().port(), user.name, new MemoryPersistence());
        client.setCallback(new MqttCallback() {
            @Override
            public void connectionLost(Throwable cause) {
            }

            @Override
            public void messageArrived(String topic, MqttMessage message) throws Exception {
                String payload = new String(message.getPayload(), "UTF-8");
                // For a payload shaped like head.{json}.tail, only {json} between the first and
                // last dot is parsed.
                JSONObject o = new JSONObject(payload.substring(payload.indexOf('.') + 1, payload.lastIndexOf('.')));
                if (!"sip".equals(o.optString("type"))) {
                    chat.add(o);
                    return;
                }
                PTSipMessage m = new PTSipMessage();
                m.parseMessageFromServer(o.getString("id"), o.getString("from"), o.get("body"), "sip", 0, null);
                sip.add(m);
                if ("INVITE".equals(m.getSubject())) {
                    // When busy, no ACK goes out, and the test sends its own answer.
                    if (!busy) send("ACK", m.getSipID(), null);
                } else if ("ACK".equals(m.getSubject())) {
                    describe("offer", m.getSipID());
                } else if ("SDP".equals(m.getSubject()) && m.getBody().contains("\"offer\"")) {
                    describe("answer", m.getSipID());
                }
            }

            @Override
            public void deliveryComplete(IMqttDeliveryToken token) {
            }
        });
        MqttConnectOptions options = new MqttConnectOptions();
        options.setUserName(user.name);
        options.setPassword(user.token.toCharArray());
        client.connect(options);
    }

    /** Sends one sip message to the app's user. */
    public void send(String subject, String sipId, String body) throws MqttException {
        PTSipMessage m = new PTSipMessage();
        m.setSipID(sipId);
        m.setFrom(user.name);
        m.setTo(other);
        m.setSubject(subject);
        m.setBody(body);
        // Published with QoS 2, exactly once, and not retained.
        client.publish("$CALL/user/" + other, m.generateMessage().getBytes(), 2, false);
    }

    private void describe(String type, String sipId) throws Exception {
        // One SDP followed by one ICE message per description, both under the same sipId.
        send("SDP", sipId, new JSONObject().put("type", type)
                .put("description", "v=0\r\nm=audio 9 UDP/TLS/RTP/SAVPF 111\r\n").toString());
        send("ICE", sipId, new JSONObject().put("sdp", "candidate:1 1 udp 1 127.0.0.1 9 typ host")
                .put("sdpMid", "audio").put("sdpMLineIndex", 0).toString());
    }

    /**
     * Linear scan over every sip message received so far, in arrival order.
     */
    public boolean got(String subject) {
        for (PTSipMessage m : sip) {
            if (subject.equals(m.getSubject())) {
                return true;
            }
        }
        return false;
    }

    public void disconnect() throws MqttException {
        // No quiesce time and a 100 ms disconnect timeout, so teardown does not wait for in-flight
        // work.
        client.disconnectForcibly(0, 100);
    }
}
