/*
 * Lists chats that have at least one message, are not claimed by MessageListAcitivty.hasBelonging,
 * are not the "$#system" conversation and whose partner's ContacterDao relation is not 3.
 * loadChats rebuilds the shared chatList on every onResume and on each "push_data_update"
 * broadcast: it posts a Runnable to a main-thread Handler that scans the chat manager's table,
 * fills chatList and then signals updateHandler to redraw. The adapter reads that same chatList
 * instance, so rows follow the list once notifyDataSetChanged runs. Deleting a row drops the chat
 * from both the manager and the list, and tapping a row opens ChatActivity with the partner's id,
 * name and avatar.
 */
package com.cyridor.app.activity.message;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenmeza.android.sdk.manager.PTChatManager;
import com.zenmeza.android.sdk.model.PTChat;
import com.cyridor.app.R;
import com.cyridor.app.activity.BaseAcivity;
import com.cyridor.app.adapter.MessageListAdapter;
import com.cyridor.app.db.ContacterDao;
import com.cyridor.app.model.PTProfile;
import com.cyridor.app.widget.SlideListView;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

public class StrangerChatActivity extends BaseAcivity {

    private SlideListView strangerListView;
    MessageListAdapter adapter;
    List<PTChat> chatList;
    private Handler handler;
    /**
     * Redraws only for message code 1, which the refresh task sends after filling chatList; any
     * other code is ignored.
     */
    Handler updateHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 1) {
                //更新界面
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    };
    private Runnable refreshTask;
    private UpdateDataBroadCast receiver = null;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTheme(R.style.theme_publish_pt);
        setContentView(R.layout.act_stranger_chat_list);

        initViews();
    }

    @Override
    protected void onResume() {
        super.onResume();
        loadChats();
    }

    /**
     * Cancels a rebuild that has not run yet before a new one is posted, so repeated resumes or
     * broadcasts leave at most one pending task.
     */
    private void loadChats() {
        if (handler != null && refreshTask != null) {
            handler.removeCallbacks(refreshTask);
        }
        handler = new Handler();
        // chatList is created in initViews, which onCreate runs before onResume, so it is never
        // null here.
        if (chatList.size() > 0) {
            chatList.clear();
        }
        final PTChatManager instance = PTChatManager.getInstance(getApplicationContext());
        refreshTask = new Runnable() {

            @Override
            public void run() {

                // Hashtable iteration order is not defined, so rows come out in whatever order the
                // table returns them.
                final Hashtable<String, PTChat> table = instance.getAllChatTable();
                final ContacterDao contacterDao = ContacterDao.getInstance(getApplicationContext());
                if (table != null) {
                    for (PTChat chat : table.values()) {

                        final String opposite = chat.getOpposite();
                        // A chat is added only if all four filters pass; for example, a chat with
                        // messages but relation 3 is skipped.
                        if (chat.getMessages().size() != 0 && !MessageListAcitivty.hasBelonging(chat) && !"$#system".equals(chat.getOpposite())
                                && contacterDao.getRelation(opposite) != 3 && chatList != null) {
                            chatList.add(chat);
                        }
                        //本地联系人与聊天记录对应

                    }
                }
                updateHandler.sendEmptyMessage(1);
                // After 500 ms the empty layout moves from state 2, set in initViews, to state 4,
                // even when no chats were added.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        emptyLayout.setErrorType(4);
                    }
                }, 500);

            }
        };
        handler.post(refreshTask);
    }

    protected void initViews() {
        // Must run before emptyLayout is used below and in the refresh task.
        super.initEmptyLayout();
        emptyLayout.setErrorType(2);
        chatList = new ArrayList<PTChat>();
        receiver = new UpdateDataBroadCast();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("push_data_update");
        // The receiver stays registered until onDestroy unregisters it.
        registerReceiver(receiver, intentFilter);
        ImageView back = (ImageView) findViewById(R.id.btn_back);
        TextView title = (TextView) findViewById(R.id.title_text);

        back.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                StrangerChatActivity.this.finish();
            }
        });
        title.setText(getResources().getString(R.string.stranger));
        strangerListView = (SlideListView) findViewById(R.id.sl_stranger);
        // The adapter keeps this same list, so later clears and adds in loadChats are what it
        // shows.
        adapter = new MessageListAdapter(getApplicationContext(), null, chatList, true);
        strangerListView.setAdapter(adapter);
        strangerListView.setSelector(android.R.color.transparent);

        adapter.setOnDelOrStickClickListener(new MessageListAdapter.OnDelOrStickClickListener() {

            @Override
            public void onStickClick(View item, int position) {
            }

            @Override
            public void onDeleteClick(View item, int position) {
                // position indexes chatList directly, since it is the adapter's backing list.
                PTChat tempChat = chatList.get(position);
                tempChat.resetAllUnreadMessage();
                PTChatManager.getInstance(getApplicationContext()).removeChat(tempChat);
                if (chatList != null) {
                    chatList.remove(position);
                }
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        });


        strangerListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(StrangerChatActivity.this, ChatActivity.class);
                String useravator, username;
                Map<String, PTProfile> maps = adapter.mapProfile;
                String temp = chatList.get(position).getOpposite();
                // The chat screen opens only once the adapter's profile map holds this chat's
                // partner. Until then the tap does nothing.
                if (maps != null && maps.size() > 0 && temp != null && maps.get(temp) != null) {
                    username = maps.get(temp).getNickname();
                    useravator = maps.get(temp).getAvator();
                    intent.putExtra("userId", temp);
                    intent.putExtra("useravator", useravator);
                    intent.putExtra("username", username);
                    startActivity(intent);
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (receiver != null) {
            unregisterReceiver(receiver);
        }
        // Stops a queued rebuild from running after the screen is gone.
        if (handler != null && refreshTask != null) {
            handler.removeCallbacks(refreshTask);
        }
    }

    private class UpdateDataBroadCast extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            loadChats();
        }
    }

}
