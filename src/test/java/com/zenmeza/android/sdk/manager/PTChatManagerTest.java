/*
 * Tests chat and push delivery through one PTChatManager shared by several users signed up on the
 * StandIn server. useDeviceOf swaps the SDK's database file per user, so logging out and in again
 * behaves like separate phones while the manager instance stays. login and send wait for their
 * callback and assert success. Messages sent to an offline user are checked at that user's next
 * login, both through the received listener and in the chat stored for the peer. The push test
 * registers subjects and has another user follow and unfollow.
 */
package com.zenmeza.android.sdk.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.zenmeza.android.sdk.SdkTestSupport.waitFor;

import android.app.Application;

import com.zenmeza.android.sdk.SdkTestSupport;
import com.zenmeza.android.sdk.db.PTDBAdapter;
import com.zenmeza.android.sdk.model.PTChat;
import com.zenmeza.android.sdk.model.message.PTChatMessage;
import com.zenmeza.android.sdk.model.message.PTMessage;
import com.zenmeza.android.sdk.model.message.PTMessageDeliveryCallback;
import com.zenmeza.android.sdk.model.msgbody.PTImageMessageBody;
import com.zenmeza.android.sdk.model.msgbody.PTTextMessageBody;
import com.zenmeza.android.sdk.network.ActionCallBack;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.StandIn;

/**
 * Chat and pushes through PTChatManager against the stand-in server, with users signed up there.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PTChatManagerTest {

    @Before
    public void setUp() throws Exception {
        // prepare must precede the first getInstance, so the manager is made with this test's
        // application.
        SdkTestSupport.prepare();
        StandIn.server();
    }

    /**
     * Name of the user whose database is currently the live file; null before the first swap.
     */
    private String device;

    /** Each user has a phone of their own: the SDK's database is swapped for that user's. */
    private void useDeviceOf(StandIn.Peer peer) {
        String user = peer.name;
        Application app = RuntimeEnvironment.getApplication();
        // The open database is closed before its file is renamed.
        PTDBAdapter.getInstance(app).getDB().close();
        File db = app.getDatabasePath(PTDBAdapter.DATABASE_NAME);
        if (device != null) {
            // The current user's file is parked as <db>.<name>, and assertTrue fails the test if
            // the rename does not happen.
            assertTrue(db.renameTo(new File(db.getPath() + "." + device)));
        }
        // The next user's parked file moves back into place; the first time for a user there is
        // none, the unchecked rename returns false, and no file then sits at the path. From alice
        // to bob: db → db.alice, then nothing; back to alice: db → db.bob, db.alice → db.
        new File(db.getPath() + "." + user).renameTo(db);
        device = user;
    }

    static StandIn.Peer newUser() {
        // 13000000000 plus up to 999999998 gives an 11-digit name from 13000000000 to 13999999998,
        // so runs rarely reuse one.
        return StandIn.signUp(String.valueOf(13000000000L + (long) (Math.random() * 999999999L)), "pass1234");
    }

    /** Logs the user in as utils/MqttLoginUtils does (user name and session token). */
    private void login(PTChatManager chat, StandIn.Peer user) throws InterruptedException {
        final Object[] result = new Object[1];
        chat.login(user.name, user.token, new ActionCallBack() {
            @Override
            public void onActionPerformed(boolean r, Object userdata) {
                result[0] = r;
            }
        });
        // Waits for any answer, then requires it to be a success and the manager connected.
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
        // Waits for the delivery callback, then requires the send to have succeeded.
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

        StandIn.Peer alice = newUser();
        StandIn.Peer bob = newUser();

        // alice writes to bob, who is offline
        useDeviceOf(alice);
        login(manager, alice);
        PTChat toBob = manager.createChat(bob.name, null);
        send(toBob, PTChatMessage.createTextMessage(bob.name, "你好"));
        send(toBob, PTChatMessage.createImageMessage(bob.name, "a.jpg", 40, 30, null,
                "http://127.0.0.1/timegift/a.jpg", null, true, null, "http://127.0.0.1/timegift/a_s.jpg"));
        // Logging out leaves bob's messages with no one online to receive them.
        manager.logout();

        // bob logs in: both wait for him in his session
        useDeviceOf(bob);
        login(manager, bob);
        // At least 2, the text and the image alice sent while he was away.
        waitFor(() -> arrived.size() >= 2);
        PTChat fromAlice = manager.getchat(alice.name, null);
        // Both messages are stored and both unread, since nothing marked them read.
        assertEquals(2, fromAlice.getMsgCount());
        assertEquals(2, fromAlice.getUnreadMsgCount());
        PTChatMessage text = fromAlice.getMessage(0);
        assertEquals(alice.name, text.getFrom());
        assertEquals(PTChatMessage.BodyType.TXT, text.getBodyType());
        assertEquals("你好", ((PTTextMessageBody) text.getBody()).getMessage());
        PTChatMessage image = fromAlice.getMessage(1);
        assertEquals(PTChatMessage.BodyType.IMAGE, image.getBodyType());
        PTImageMessageBody imageBody = (PTImageMessageBody) image.getBody();
        assertEquals("http://127.0.0.1/timegift/a.jpg", imageBody.getRemoteUrl());
        // Width 40 is the value given to createImageMessage.
        assertEquals(40, imageBody.getWidth());

        // bob answers while alice is away, alice reads it when she is back
        send(fromAlice, PTChatMessage.createTextMessage(alice.name, "收到"));
        manager.logout();
        // Cleared so index 0 below is the reply alone.
        arrived.clear();
        useDeviceOf(alice);
        login(manager, alice);
        waitFor(() -> arrived.size() >= 1);
        PTChatMessage reply = arrived.get(0);
        assertEquals(bob.name, reply.getFrom());
        assertEquals("收到", ((PTTextMessageBody) reply.getBody()).getMessage());
        // her chat with bob holds what she sent and the reply
        PTChat withBob = manager.getchat(bob.name, null);
        // 3 = the text and image alice sent, kept in her database file that useDeviceOf put back,
        // plus bob's reply.
        assertEquals(3, withBob.getMsgCount());
        assertTrue(withBob.hasMessage(reply));
    }

    @Test
    public void aMessageToANewPeerListsTheChatWithThatPeer() throws Exception {
        // a message sent through the manager (as PTContact and PTGroup send theirs) to someone without a chat yet
        PTChatManager manager = PTChatManager.getInstance(RuntimeEnvironment.getApplication());
        StandIn.Peer alice = newUser();
        StandIn.Peer bob = newUser();
        useDeviceOf(alice);
        login(manager, alice);
        final Object[] result = new Object[1];
        manager.sendMessage(PTChatMessage.createTextMessage(bob.name, "你好"), new PTMessageDeliveryCallback() {
            @Override
            public void onActionPerformed(boolean r, PTMessage.MessageStatus status) {
                result[0] = r;
            }
        });
        waitFor(() -> result[0] != null);
        assertEquals(Boolean.TRUE, result[0]);
        // alice's chat list holds the conversation with bob, not one with herself
        List<PTChat> chats = manager.getAllChatList();
        // Exactly one chat, whose opposite is bob and not alice.
        assertEquals(1, chats.size());
        assertEquals(bob.name, chats.get(0).getOpposite());
    }

    @Test
    public void followPushReachesTheChatListeners() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // the subjects TimeApplication registers
        PTChatManager.setPushSubjects(Arrays.asList("$#order", "$#system", "$#following", "$#unfollow", "$#wallet",
                "$#task", "$#taskOrder", "$#favo", "$#unfavo"));
        // Subjects in this list keep their sender, which the getFrom check below relies on.
        PTChatManager.setPushSubjectsToKeepOrigin(Arrays.asList("$#order", "$#task", "$#taskOrder", "$#following",
                "$#unfollow", "$#favo", "$#unfavo"));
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
        StandIn.Peer alice = newUser();
        StandIn.Peer bob = newUser();
        useDeviceOf(alice);
        login(manager, alice);

        // Follow, then unfollow, from bob makes two pushes to alice, in that order.
        bob.call("POST", "/user/" + alice.name + "/follow", null);
        bob.call("DELETE", "/user/" + alice.name + "/follow", null);
        waitFor(() -> arrived.size() >= 2);

        // pushes keep their sender, as BaseAcivity reads them, and are told apart by subject
        PTChatMessage follow = arrived.get(0);
        assertTrue(manager.isPushMessage(follow));
        assertEquals("$#following", follow.getSubject());
        assertEquals(bob.name, follow.getFrom());
        // The uid attribute also carries bob's name.
        assertEquals(bob.name, follow.getExtendStringAttribute("uid"));
        assertEquals("$#unfollow", arrived.get(1).getSubject());
        // The static lists are cleared so later tests start without these subjects.
        PTChatManager.setPushSubjects(null);
        PTChatManager.setPushSubjectsToKeepOrigin(null);
    }
}
