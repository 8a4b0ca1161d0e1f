package com.cyridor.app.activity;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.cyridor.app.R;
import com.cyridor.app.activity.message.ChatActivity;
import com.cyridor.app.utils.Pwdmd5Utils;
import com.zenmeza.android.sdk.manager.PTChatManager;
import com.zenmeza.android.sdk.model.PTChat;
import com.zenmeza.android.sdk.model.message.PTChatMessage;
import com.zenmeza.android.sdk.model.message.PTMessage;
import com.zenmeza.android.sdk.model.message.PTMessageDeliveryCallback;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import standin.StandIn;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * D8: the screens the news tab (fx/FragmentNews) opens: the system messages, where a withdrawal's "$#wallet" push
 * lands as DemoApplication turns it into a "$#system" message, and the call record's billing screen, whose chat
 * button opens the chat with that user.
 */
@RunWith(RobolectricTestRunner.class)
public class NewsTest {

    @BeforeClass
    public static void server() {
        StandIn.server();
    }

    @Before
    public void setUp() {
        Screens.installedApp();
    }

    @After
    public void tearDown() {
        Screens.uninstall();
    }

    @Test
    public void aWithdrawalShowsAsASystemMessage() {
        StandIn.Peer me = StandIn.signUp("13900001601", Pwdmd5Utils.md5("abc123"));
        StandIn.server().credit(me.name, 50);
        MainActivity main = Screens.signIn("13900001601", "abc123");
        me.call("POST", "/document/transaction", StandIn.json("fee", 10, "account", "13900001601"));
        PTChatManager chats = PTChatManager.getInstance(main);
        // DemoApplication files the push into the system chat a second after it arrives
        Screens.waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            return chats.getchat("$#system", null) != null && chats.getchat("$#system", null).getMsgCount() == 1;
        });

        // FragmentNews opens it with no extras when the system row is clicked
        SystemMessageListActivity list = Robolectric.buildActivity(SystemMessageListActivity.class).setup().get();
        ListView rows = (ListView) list.findViewById(R.id.list);
        View row = rows.getAdapter().getView(0, null, rows);
        assertEquals(list.getString(R.string.sys_withdraw_status_start), text(row, R.id.row_text_1));
        assertEquals(list.getString(R.string.sys_withdraw_des_prefix, "139****1601"), text(row, R.id.row_text_3));
    }

    @Test
    public void theCallRecordOpensTheChatWithThatUser() {
        StandIn.signUp("13900001603", Pwdmd5Utils.md5("abc123"));
        StandIn.Peer friend = StandIn.signUp("13900001604", Pwdmd5Utils.md5("abc123"));
        friend.call("PUT", "/user/me", StandIn.json("scopes",
                StandIn.json("REGISTERED", StandIn.json("nickname", "小张"))));
        MainActivity main = Screens.signIn("13900001603", "abc123");
        PTChat chat = PTChatManager.getInstance(main).createChat(friend.name, "");
        Boolean[] sent = new Boolean[1];
        chat.sendMessage(PTChatMessage.createTextMessage(friend.name, "你好"), true, new PTMessageDeliveryCallback() {
            @Override
            public void onActionPerformed(boolean r, PTMessage.MessageStatus status) {
                sent[0] = r;
            }
        });
        Screens.waitFor(() -> sent[0]);

        // the intent FragmentNews builds for a row of its call list
        Intent intent = new Intent().putExtra("belonging", "").putExtra("userId", friend.name);
        CallBillingActivity billing = Robolectric.buildActivity(CallBillingActivity.class, intent).setup().get();
        TextView name = (TextView) billing.findViewById(R.id.name);
        Screens.waitFor(() -> "小张".equals(name.getText().toString()));
        billing.findViewById(R.id.btn_chat).performClick();

        ChatActivity chatScreen = Screens.next(billing, ChatActivity.class);
        ListView messages = (ListView) chatScreen.findViewById(R.id.lv_chat_mesaage);
        Screens.waitFor(() -> messages.getAdapter() != null && messages.getAdapter().getCount() == 1);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
