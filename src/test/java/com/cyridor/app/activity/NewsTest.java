/*
 * Drives the home screen's news tab and two billing screens against StandIn's server. Accounts are
 * made with StandIn.signUp and signed in through Screens.signIn, and messages are sent straight
 * through PTChatManager with the send helper, which blocks until delivery is reported. The news
 * list is read row by row through its adapter by rows, and each screen is opened with the intent
 * its caller would build. Results are awaited with Screens.waitFor, since the server answers
 * asynchronously.
 */
package com.cyridor.app.activity;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.cyridor.app.R;
import com.cyridor.app.activity.message.ChatActivity;
import com.cyridor.app.fx.ChatSingleSettingActivity;
import com.cyridor.app.fx.FragmentNews;
import com.cyridor.app.utils.Pwdmd5Utils;
import com.zenmeza.android.sdk.manager.PTChatManager;
import com.zenmeza.android.sdk.model.PTChat;
import com.zenmeza.android.sdk.model.message.PTChatMessage;
import com.zenmeza.android.sdk.model.message.PTMessage;
import com.zenmeza.android.sdk.model.message.PTMessageDeliveryCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import standin.StandIn;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * The news tab (fx/FragmentNews) lists the conversations and the system messages, where a withdrawal's
 * "$#wallet" push lands as DemoApplication turns it into a "$#system" message; a call record's billing screen
 * opens the chat with that user.
 */
@RunWith(RobolectricTestRunner.class)
public class NewsTest extends InstalledApp {

    @Test
    public void theNewsTabListsTheConversationsAndOpensTheSystemMessages() {
        StandIn.Peer me = StandIn.signUp("13900001601", Pwdmd5Utils.md5("abc123"));
        StandIn.Peer friend = StandIn.signUp("13900001602", Pwdmd5Utils.md5("abc123"));
        // The account is credited before the transaction is posted for it, so the posting made
        // through me.call below has a balance behind it.
        StandIn.server().credit(me.name, 50);
        MainActivity main = Screens.signIn("13900001601", "abc123");
        PTChatManager chats = PTChatManager.getInstance(main);
        send(chats, friend.name, "你好");
        // The transaction is posted through the user's own server session, not through the app's
        // screens; its push is what later shows up in the system chat.
        me.call("POST", "/document/transaction", StandIn.json("fee", 10, "account", "13900001601"));
        // DemoApplication files the withdrawal's push into the system chat a second after it arrives
        Screens.waitFor(() -> {
            // Each poll advances the main looper's clock by 200 ms, so the delayed filing comes
            // due after about five polls instead of waiting on real time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            // The null check guards getMsgCount; a count of exactly 1 means the withdrawal is the
            // only system message, which the row-0 check below relies on.
            return chats.getchat("$#system", null) != null && chats.getchat("$#system", null).getMsgCount() == 1;
        });

        // the news tab in the home screen's place for its tabs
        FragmentNews news = new FragmentNews();
        // commitNow runs the transaction synchronously, so the fragment's view exists for getView
        // on the next line.
        main.getSupportFragmentManager().beginTransaction().replace(R.id.fl_main_content, news).commitNow();
        ListView list = (ListView) news.getView().findViewById(R.id.lv_news);
        String systemTitle = main.getString(R.string.msg_center);
        String withdrawText = main.getString(R.string.ticket_system_withdraw_info);
        // The lambda returns null until both the chat row and the system row are listed, then the
        // system row's index, which becomes systemRow.
        int systemRow = Screens.waitFor(() -> {
            List<String> rows = rows(list);
            // Rows are "title\nmessage", and the friend's row title is not fixed here, so only the
            // message suffix is matched.
            boolean chat = rows.stream().anyMatch(r -> r.endsWith("\n你好"));
            return chat && rows.contains(systemTitle + "\n" + withdrawText) ? rows.indexOf(systemTitle + "\n" + withdrawText) : null;
        });

        // A fresh row view is built for the click, which reaches the list's item-click listener
        // with position systemRow and id 0.
        list.performItemClick(list.getAdapter().getView(systemRow, null, list), systemRow, 0);
        SystemMessageListActivity system = Screens.next(main, SystemMessageListActivity.class);
        ListView messages = (ListView) system.findViewById(R.id.list);
        View row = messages.getAdapter().getView(0, null, messages);
        assertEquals(system.getString(R.string.sys_withdraw_status_start), text(row, R.id.row_text_1));
        // The phone 13900001601 is shown masked as "139****1601": the first three and last four
        // digits are kept.
        assertEquals(system.getString(R.string.sys_withdraw_des_prefix, "139****1601"), text(row, R.id.row_text_3));
    }

    @Test
    public void theCallRecordOpensTheChatWithThatUser() {
        StandIn.signUp("13900001603", Pwdmd5Utils.md5("abc123"));
        StandIn.Peer friend = StandIn.signUp("13900001604", Pwdmd5Utils.md5("abc123"));
        // The nickname is stored before anyone signs in, so the billing screen has a name to show
        // and the wait below can key on it.
        friend.call("PUT", "/user/me", StandIn.json("scopes",
                StandIn.json("REGISTERED", StandIn.json("nickname", "小张"))));
        MainActivity main = Screens.signIn("13900001603", "abc123");
        // This one message is what the chat screen's list must later show, which is why the final
        // wait expects a count of exactly 1.
        send(PTChatManager.getInstance(main), friend.name, "你好");

        // the intent FragmentNews builds for a row of its call list
        Intent intent = new Intent().putExtra("belonging", "").putExtra("userId", friend.name);
        // setup() takes the screen through create, start and resume, so it begins loading the
        // peer's profile.
        CallBillingActivity billing = Robolectric.buildActivity(CallBillingActivity.class, intent).setup().get();
        TextView name = (TextView) billing.findViewById(R.id.name);
        // Tapping chat only after the nickname is shown makes sure the screen's data has loaded.
        Screens.waitFor(() -> "小张".equals(name.getText().toString()));
        billing.findViewById(R.id.btn_chat).performClick();

        ChatActivity chatScreen = Screens.next(billing, ChatActivity.class);
        ListView messages = (ListView) chatScreen.findViewById(R.id.lv_chat_mesaage);
        Screens.waitFor(() -> messages.getAdapter() != null && messages.getAdapter().getCount() == 1);
    }

    @Test
    public void theChatBillingListsWhatAPaidChatCost() {
        StandIn.Peer me = StandIn.signUp("13900001605", Pwdmd5Utils.md5("abc123"));
        StandIn.Peer friend = StandIn.signUp("13900001606", Pwdmd5Utils.md5("abc123"));
        StandIn.server().credit(me.name, 10);
        MainActivity main = Screens.signIn("13900001605", "abc123");
        // The paid chat with a fee of 2 is set up first, and the message below carries the same
        // fee.
        me.call("POST", "/chat/favo/" + friend.name, StandIn.json("fee", 2));
        // a paid ("heart") message as ChatActivity sends it in an open paid chat
        PTChatMessage paid = PTChatMessage.createTextMessage(friend.name, "在吗");
        paid.addExtendAttribute(ChatActivity.EXTRA_HEART_CHAT, true);
        paid.addExtendAttribute(ChatActivity.EXTRA_FEE, 2.0);
        // A one-element array serves as a holder the anonymous callback can write to, because
        // captured locals must be effectively final; it stays null until the callback runs.
        Boolean[] sent = new Boolean[1];
        PTChatManager.getInstance(main).createChat(friend.name, "").sendMessage(paid, true, new PTMessageDeliveryCallback() {
            @Override
            public void onActionPerformed(boolean r, PTMessage.MessageStatus status) {
                sent[0] = r;
            }
        });
        Screens.waitFor(() -> sent[0]);

        // the intent fx/ChatSingleSettingActivity builds for its billing row
        Intent intent = new Intent().putExtra(ChatSingleSettingActivity.KeyUserID, friend.name);
        ChatBillingActivity billing = Robolectric.buildActivity(ChatBillingActivity.class, intent).setup().get();
        LinearLayout rows = (LinearLayout) billing.findViewById(R.id.list_layout);
        // One row for the single paid message; its fee of 2.0 is shown as "-￥2.00", negative and
        // with two decimals.
        Screens.waitFor(() -> rows.getChildCount() == 1 && "-￥2.00".equals(text(rows.getChildAt(0), R.id.fee)));
    }

    /** The user sends a text from the chat screen's manager and the server takes it. */
    private static void send(PTChatManager chats, String to, String text) {
        PTChat chat = chats.createChat(to, "");
        Boolean[] sent = new Boolean[1];
        chat.sendMessage(PTChatMessage.createTextMessage(to, text), true, new PTMessageDeliveryCallback() {
            @Override
            public void onActionPerformed(boolean r, PTMessage.MessageStatus status) {
                sent[0] = r;
            }
        });
        // Returns only after the delivery callback has reported success, so later checks can count
        // this message as stored.
        Screens.waitFor(() -> sent[0]);
    }

    /** Title and message text of each row of the news list, as its adapter binds them. */
    private static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<String>();
        // The adapter is checked on every pass, so a list not yet bound yields an empty result
        // instead of throwing, and the caller's poll simply tries again.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            // Title and message are joined with a newline, the form the callers match against.
            rows.add(text(row, R.id.tv_news_title) + "\n" + text(row, R.id.tv_news_message));
        }
        return rows;
    }

    /**
     * Same lookup as InstalledApp.text, but on a row View built by an adapter rather than on an
     * Activity.
     */
    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
