package com.cyridor.app.fx;

import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.cyridor.app.R;
import com.cyridor.app.TimeApplication;
import com.cyridor.app.activity.MainActivity;
import com.zenmeza.android.sdk.manager.PTChatManager;
import com.zenmeza.android.sdk.model.PTChat;
import com.zenmeza.android.sdk.model.message.PTChatMessage;
import com.zenmeza.android.sdk.model.message.PTMessage;
import com.zenmeza.android.sdk.model.message.PTMessageDeliveryCallback;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import standin.StandIn;

import static org.junit.Assert.assertTrue;

/**
 * D8: the news tab, hosted by the home screen, lists the user's conversations and the system message that a
 * withdrawal brings (the "$#wallet" push that DemoApplication turns into a "$#system" message).
 */
@RunWith(RobolectricTestRunner.class)
public class FragmentNewsTest {

    @BeforeClass
    public static void server() {
        StandIn.server();
    }

    @Test
    public void showsTheConversationsAndASystemMessage() {
        StandIn.Peer me = Session.signUp("13900001601");
        StandIn.Peer friend = Session.signUp("13900001602");
        StandIn.server().credit(me.name, 50);
        Session.logIn("13900001601");

        PTChat chat = PTChatManager.getInstance(TimeApplication.getInstance()).createChat(friend.name, null);
        final Boolean[] sent = new Boolean[1];
        chat.sendMessage(PTChatMessage.createTextMessage(friend.name, "你好"), true, new PTMessageDeliveryCallback() {
            @Override
            public void onActionPerformed(boolean r, PTMessage.MessageStatus status) {
                sent[0] = r;
            }
        });
        assertTrue(StandIn.waitFor(() -> sent[0] != null && sent[0], 10000));
        me.call("POST", "/document/transaction", StandIn.json("fee", 10, "account", "13900001601"));

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        FragmentNews news = new FragmentNews();
        main.getSupportFragmentManager().beginTransaction().replace(R.id.fl_main_content, news).commitNow();
        ListView list = (ListView) news.getView().findViewById(R.id.lv_news);

        String systemTitle = main.getString(R.string.msg_center);
        String withdrawText = main.getString(R.string.ticket_system_withdraw_info);
        assertTrue(StandIn.waitFor(() -> {
            news.onResume();
            List<String> texts = texts(list);
            return texts.contains(systemTitle) && texts.contains(withdrawText)
                    && texts.stream().anyMatch(t -> t.contains("你好"));
        }, 15000));
    }

    /** The title and message texts of the list's rows, as the adapter binds them. */
    private static List<String> texts(ListView list) {
        List<String> texts = new ArrayList<String>();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, list);
            texts.add(((TextView) row.findViewById(R.id.tv_news_title)).getText().toString());
            texts.add(((TextView) row.findViewById(R.id.tv_news_message)).getText().toString());
        }
        return texts;
    }
}
