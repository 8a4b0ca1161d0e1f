/*
 * Tests a voice call between PTCallManager, logged in as alice, and a SipPeer playing bob, both
 * through the StandIn broker. aliceOnline enables RTC and builds the managers with the test's
 * application. It records every state change and call-screen request in lists, logs alice in, and
 * only then connects bob, so bob's sip messages find her online. The outgoing test checks what bob
 * received, and the TURN server; the incoming test has bob invite, then hang up.
 */
package com.zenmeza.android.sdk.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.zenmeza.android.sdk.SdkTestSupport.waitFor;

import android.app.Application;

import com.zenmeza.android.sdk.SdkTestSupport;
import com.zenmeza.android.sdk.SipPeer;
import com.zenmeza.android.sdk.network.ActionCallBack;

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
 * answering with the SDK's own sip messages (SipPeer), through the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PTCallManagerTest {

    private SipPeer bob;
    private StandIn.Peer alice;
    private StandIn.Peer bobUser;

    @Before
    public void setUp() throws Exception {
        // prepare must run before getInstance in aliceOnline, so the managers are rebuilt with
        // this test's application and the MQTT service binding exists.
        SdkTestSupport.prepare();
        StandIn.server();
        alice = PTChatManagerTest.newUser();
        bobUser = PTChatManagerTest.newUser();
    }

    @After
    public void tearDown() throws Exception {
        // bob is set only at the end of aliceOnline; a test failing earlier leaves it null.
        if (bob != null) {
            bob.disconnect();
        }
    }

    private PTCallManager calls;
    /**
     * Copy-on-write lists, so adds from the manager's callbacks and the test's reads do not
     * conflict.
     */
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
        // A one-slot array lets the anonymous callback write; it stays null until login answers,
        // whatever the result.
        final Object[] login = new Object[1];
        chat.login(alice.name, alice.token, new ActionCallBack() {
            @Override
            public void onActionPerformed(boolean r, Object userdata) {
                login[0] = r;
            }
        });
        waitFor(() -> login[0] != null);
        // Bob connects after the login has answered, so his first messages reach a logged-in
        // alice.
        bob = new SipPeer(bobUser, alice.name);
    }

    @Test
    public void outgoingCallIsSignalledUntilConnectedAndHungUp() throws Exception {
        aliceOnline();

        // true makes alice the initiator, so the first screen request below must be TRUE.
        calls.init(true, bobUser.name);
        waitFor(() -> calls.isCallConnected());

        assertTrue(calls.isCallConnected());
        assertTrue(states.contains(PTCallManager.State_Connected));
        assertEquals(Boolean.TRUE, screens.get(0));
        // Bob must have received the invite, an offer description and its candidate.
        waitFor(() -> bob.got("INVITE") && bob.got("SDP") && bob.got("ICE"));
        assertTrue(bob.got("INVITE") && bob.got("SDP") && bob.got("ICE"));
        // the TURN server the broker named reached the peer connection
        assertEquals("turn:127.0.0.1:3478", calls.getIceServers().get(0).uri);

        calls.endCall();
        waitFor(() -> bob.got("BYE") && calls.isIdleState());
        assertTrue(bob.got("BYE"));
        assertTrue(calls.isIdleState());
        PTChatManager.setRTCEnabled(false);
    }

    @Test
    public void incomingCallRingsIsAcceptedAndEndsOnBye() throws Exception {
        aliceOnline();
        // One generated id ties the INVITE and the later BYE to the same call.
        String sipId = PTCallManager.generateUUID();

        bob.send("INVITE", sipId, null);
        waitFor(() -> states.contains(PTCallManager.State_IncomingCall));
        // the offer came: the call screen opens for the callee, who has not answered yet
        assertEquals(Boolean.FALSE, screens.get(0));
        waitFor(() -> bob.got("ACK"));
        assertTrue(bob.got("ACK"));
        // The ACK made bob send his offer; alice holds her answer until acceptCall, so bob has no
        // SDP yet.
        assertTrue(!bob.got("SDP"));

        calls.acceptCall();
        // Accepting sends alice's answer, so bob now holds an SDP and the call connects.
        waitFor(() -> calls.isCallConnected() && bob.got("SDP"));
        assertTrue(bob.got("SDP"));
        assertTrue(calls.isCallConnected());

        // A BYE from bob under the same sipId must bring alice back to idle.
        bob.send("BYE", sipId, null);
        waitFor(() -> calls.isIdleState());
        assertTrue(calls.isIdleState());
        PTChatManager.setRTCEnabled(false);
    }
}
