/*
 * Shows the message screen: three fixed rows for system, order and stranger chats, followed by the
 * user's chats with contacts, with pinned chats first. loadChats reads every chat from the chat
 * manager and folds system chats, chats with a belonging and chats with non-contacts into one
 * newest chat each, stored in chatMap, plus an unread total per group. Contact chats become the
 * list, sorted by last message time. refreshChats posts loadChats through a Handler, then refills
 * the list the adapter shares and passes it the unread counts and pinned keys. It runs on resume,
 * on each "push_data_update" broadcast and after pin changes; onPause cancels a pending run.
 */
package com.cyridor.app.activity.message;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v4.util.ArrayMap;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenmeza.android.sdk.manager.PTChatManager;
import com.zenmeza.android.sdk.model.PTChat;
import com.zenmeza.android.sdk.model.message.PTChatMessage;
import com.zenmeza.baas.android.HubUser;
import com.cyridor.app.R;
import com.cyridor.app.activity.BaseAcivity;
import com.cyridor.app.activity.MainActivity;
import com.cyridor.app.adapter.MessageListAdapter;
import com.cyridor.app.db.ContacterDao;
import com.cyridor.app.model.PTProfile;
import com.cyridor.app.model.PTSettings;
import com.cyridor.app.widget.SlideListView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

public class MessageListAcitivty extends BaseAcivity {

    private static final String logTag = "MessageListActivity";

    /**
     * Marker strings. Only systemKey is tested here, against a chat's opposite; the other "$#"
     * keys are declared but not read in this class.
     */
    public static final String orderKey = "$#order";
    public static final String systemKey = "$#system";
    /**
     * Keys into chatMap for the newest order chat and the newest stranger chat, beside systemKey.
     */
    public static final String orderChatKey = "order_chat";
    public static final String strangerChatKey = "stranger_chat";

    public static final String followingKey = "$#following";
    public static final String unfollowKey = "$#unfollow";
    public static final String walletKey = "$#wallet";
    public static final String taskKey = "$#task";
    public static final String taskOrderKey = "$#taskOrder";
    public static final String consultKey = "$#consult";

    public static final String systemTypeKey = "$#system_type";
    public static final String systemWithdrawAccountKey = "$#system_withdraw_account";
    public static final String systemWithdrawCreateTimeKey = "$#system_withdraw_create_time";
    public static final String systemWithdrawNameKey = "$#system_withdraw_name";
    public static final String systemWithdrawTypeKey = "$#system_withdraw_type";
    public static final String systemWithdrawStatusKey = "$#system_withdraw_status";
    public static final String systemWithdrawUpdateTimeKey = "$#system_withdraw_updatetime";

    /**
     * Holds the Handler and Runnable of the latest refreshChats call so onPause can remove that
     * pending refresh.
     */
    private Handler handler;
    private Runnable refreshRunnable;
    /**
     * Maps systemKey, orderChatKey and strangerChatKey to the newest chat of each group. The
     * adapter gets this same instance, so loadChats fills it in place, and a value is null when no
     * chat of that group has messages.
     */
    ArrayMap<String, PTChat> chatMap;

    /**
     * Unread totals per group, reset and summed by each loadChats that finds a chat table, then
     * handed to the adapter.
     */
    int systemUnreadCount;
    int orderUnreadCount;
    int strangerUnreadCount;

    private PTChatManager chatManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setTheme(R.style.theme_publish_pt);
        this.setContentView(R.layout.act_msglist);

        initViews();
        // Registering here pairs with the unregister in onDestroy.
        registerUpdateReceiver();
    }

    private void registerUpdateReceiver() {
        // Also sets chatManager, which loadChats needs before it can set the current user.
        chatManager = PTChatManager.getInstance(this
                .getApplicationContext());

        // 注册数据更新广播接收者
        updateReceiver = new UpdateDataBroadCast();
        IntentFilter updateIntentFilter = new IntentFilter();
        updateIntentFilter.addAction("push_data_update");
        registerReceiver(updateReceiver, updateIntentFilter);
    }

    @Override
    protected void onResume() {
        super.onResume();

        this.refreshChats();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so getIntent returns the newest one when the activity is
        // already running.
        setIntent(intent);
    }

    private SlideListView listView;
    MessageListAdapter adapter;

    /**
     * Contact chats in display order. The adapter gets this same list, so refreshChats clears and
     * refills it rather than replacing it.
     */
    List<PTChat> chats;

    private void initViews() {

        super.initEmptyLayout();
        super.emptyLayout.setErrorType(2);

        chats = new ArrayList<>();
        chatMap = new ArrayMap<>();

        ImageView btnBack = (ImageView) findViewById(R.id.btn_back);
        ImageView btnRight = (ImageView) findViewById(R.id.publish_title_bar_right_img);
        btnRight.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.mipmap.icon_contact, null));
        btnRight.setVisibility(View.VISIBLE);

        TextView title = (TextView) findViewById(R.id.title_text);
        listView = (SlideListView) findViewById(R.id.list_view);

        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        title.setText(getResources().getString(R.string.message));

        // The adapter receives the live chatMap and chats, so later changes to them show up after
        // the adapter is notified.
        adapter = new MessageListAdapter(getApplicationContext(), chatMap, chats, false);
        listView.setAdapter(adapter);
        listView.setSelector(android.R.color.transparent); //设置按任何item时候背景色为透明色

        //设置删除、置顶按钮点击监听
        adapter.setOnDelOrStickClickListener(new MessageListAdapter.OnDelOrStickClickListener() {

            @Override
            public void onStickClick(View v, int order) {
                // The first three adapter positions are the fixed system, order and stranger rows,
                // so a chat's index is the position minus 3; position 5 maps to chats.get(2).
                final PTChat chat = chats.get(order - 3);
                final String key = buildChatKey(chat);
                final PTSettings settings = PTSettings.getInstance();
                if (settings == null) {
                    return;
                }
                // pinnedKeys comes from the last loadChats, so whether the chat was pinned then
                // decides whether this click pins or unpins it.
                final boolean wasPinned = pinnedKeys.contains(key);
                if (wasPinned) {
                    settings.setChatTopEnabled(chat.getOpposite(), chat.getBelonging(), false);
                } else {
                    settings.setChatTopEnabled(chat.getOpposite(), chat.getBelonging(), true);
                }

                // The UI is refreshed from the local change before the save completes, and
                // wasPinned is kept to undo it.
                refreshChats();

                settings.save(new PTSettings.SaveCallback() {
                    @Override
                    public void onSaved(boolean r) {
                        Log.d(logTag, "mSettings.save r=" + r);
                        // If the save fails, the previous pin state is restored and the list
                        // reloaded so the screen matches the settings again.
                        if (!r) {
                            settings.setChatTopEnabled(chat.getOpposite(), chat.getBelonging(),
                                    wasPinned);
                            refreshChats();
                        }
                    }
                });
            }

            @Override
            public void onDeleteClick(View v, int order) {
                final PTChat chat = chats.get(order - 3);
                // Clears unread state before removal, then removes the chat from the manager and
                // from the shown list in place, notifying the adapter without a full reload.
                chat.resetAllUnreadMessage();
                PTChatManager.getInstance(getApplicationContext()).removeChat(chat);
                if (chats != null) {
                    chats.remove(chat);
                }
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                if (position == 0) {
                    // 消息中心
                    Intent intent = new Intent(MessageListAcitivty.this, com.cyridor.app.activity.SystemMessageListActivity.class);
                    startActivity(intent);

                    // Opening the system messages marks every message of the newest system chat as
                    // read, empties MainActivity.systemChatIds and resets that chat's unread
                    // count. All of this is skipped when there is no system chat.
                    if (chatMap.get(systemKey) != null) {
                        if (chatMap.get(systemKey).getMessages() != null && chatMap.get(systemKey).getMessages().size() > 0) {
                            for (int i = 0; i < chatMap.get(systemKey).getMessages().size(); i++) {
                                chatMap.get(systemKey).getMessage(i).setRead(true);
                            }

                        }
                        MainActivity.systemChatIds.clear();

                        if (chatMap != null) {
                            chatMap.get(systemKey).resetAllUnreadMessage();
                        }
                    }

                } else if (position == 1) {
                    // 订单消息
                    Intent intent = new Intent(MessageListAcitivty.this, OrderMsgActivity.class);
                    startActivity(intent);

                } else if (position == 2) {
                    // 陌生人消息
                    Intent intent = new Intent(MessageListAcitivty.this, StrangerChatActivity.class);
                    startActivity(intent);

                } else {
                    Intent intent = new Intent(MessageListAcitivty.this, ChatActivity.class);

                    String username = null;
                    String useravator = null;
                    Map<String, PTProfile> mapProfile = adapter.mapProfile;
                    // The chat screen opens only when the adapter has at least one profile and the
                    // list is not empty. Name and avatar stay null when no profile exists for the
                    // chat's opposite.
                    if (mapProfile != null && mapProfile.size() > 0 && chats.size() > 0) {
                        if (mapProfile.get(chats.get((position - 3)).getOpposite()) != null) {
                            username = mapProfile.get(chats.get((position - 3)).getOpposite()).getNickname();
                            useravator = mapProfile.get(chats.get((position - 3)).getOpposite()).getAvator();
                        }
                        intent.putExtra("userId", chats.get((position - 3)).getOpposite());
                        intent.putExtra("useravator", useravator);
                        intent.putExtra("username", username);

                        startActivity(intent);
                    }
                }

            }

        });

        btnRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 联系人
                Intent intent = new Intent(MessageListAcitivty.this, ContactActivity.class);
                startActivity(intent);
            }
        });
    }

    /**
     * Returns null when the manager has no chat table, leaving the counts, chatMap and pinnedKeys
     * as they were. Otherwise it returns the contact chats, pinned ones first, and as side effects
     * fills chatMap, the unread totals and pinnedKeys.
     */
    final List<PTChat> loadChats() {
        List<PTChat> filteredChats = null;

        HubUser user = HubUser.current();
        // registerUpdateReceiver is what assigns chatManager.
        if (this.chatManager == null) {
            registerUpdateReceiver();
        }
        if (user != null) {
            this.chatManager.setCurrentUserID(user.getName());
        }

        Hashtable<String, PTChat> conversations =
                PTChatManager.getInstance(this.getApplicationContext()).getAllChatTable();

        if (conversations != null) {
            Log.i(logTag, "conversations.size=" + conversations.size());
            Log.i(logTag, "conversations=" + conversations);

            filteredChats = new ArrayList<PTChat>();

            List<PTChat> pinnedChats = new ArrayList<>();

            List<String> pinnedKeysList = new ArrayList<>();

            PTSettings settings = PTSettings.getInstance();

            systemUnreadCount = orderUnreadCount = strangerUnreadCount = 0;

            PTChat temSystemChat = null;

            PTChat temOrderChat = null;

            PTChat temStrangerChat = null;

            ContacterDao contacterDao = ContacterDao.getInstance(
                    this.getApplicationContext());

            for (PTChat conversation : conversations.values()) {
                Log.e(logTag, "conversation -----------------");
                Log.e(logTag, "conversation.belonging" + conversation.getBelonging());
                Log.e(logTag, "conversation.opposite" + conversation.getOpposite());
                Log.e(logTag, "conversation.username" + conversation.getUsername());


                String opposite = null;

                // A chat with no messages goes into no group and adds nothing to the counts.
                if (conversation.getMessages().size() != 0) {

                    opposite = conversation.getOpposite();

                    // The first chat of a group is kept, then replaced only by one whose last
                    // message is strictly newer. Among equal times, the one met first in the table
                    // stays.
                    if (systemKey.equals(conversation.getOpposite())) {
                        if (temSystemChat == null) {
                            temSystemChat = conversation;

                        } else {
                            PTChatMessage tem1 = temSystemChat.getLastMessage();
                            PTChatMessage tem2 = conversation.getLastMessage();

                            if (tem2.getTime() > tem1.getTime()) {
                                temSystemChat = conversation;
                            }
                        }

                        systemUnreadCount += conversation.getUnreadMsgCount();

                    } else if (hasBelonging(conversation)) {

                        if (temOrderChat == null) {
                            temOrderChat = conversation;

                        } else {
                            PTChatMessage tem1 = temOrderChat.getLastMessage();
                            PTChatMessage tem2 = conversation.getLastMessage();

                            if (tem2.getTime() > tem1.getTime()) {
                                temOrderChat = conversation;
                            }
                        }

                        orderUnreadCount += conversation.getUnreadMsgCount();

                    } else {
                        int relation = contacterDao.getRelation(opposite);
                        // Only relation 3 from ContacterDao puts a chat in the list itself; every
                        // other value folds it into the stranger row.
                        if (relation == 3) {
                            if (settings != null && settings.isChatTopEnabled(
                                    conversation.getOpposite(), conversation.getBelonging())) {
                                pinnedChats.add(conversation);
                                pinnedKeysList.add(buildChatKey(conversation));
                            } else {
                                filteredChats.add(conversation);
                            }
                        } else {
                            if (temStrangerChat == null) {
                                temStrangerChat = conversation;

                            } else {
                                PTChatMessage tem1 = temStrangerChat.getLastMessage();
                                PTChatMessage tem2 = conversation.getLastMessage();

                                if (tem2.getTime() > tem1.getTime()) {
                                    temStrangerChat = conversation;
                                }
                            }

                            strangerUnreadCount += conversation.getUnreadMsgCount();
                        }
                    }
                }
            }

            // A null group chat is stored as well, so a group that has disappeared clears its row.
            if (chatMap == null) {
                chatMap = new ArrayMap<>();
            }

            chatMap.put(systemKey, temSystemChat);
            chatMap.put(orderChatKey, temOrderChat);
            chatMap.put(strangerChatKey, temStrangerChat);

            // Both lists are sorted newest first on their own, then the pinned block is put in
            // front. Pinned chats stay above unpinned ones whatever their times.
            sortChats(filteredChats);
            sortChats(pinnedChats);
            filteredChats.addAll(0, pinnedChats);

            if (pinnedKeys == null) {
                pinnedKeys = new ArrayList<>();
            }
            // The shared list is emptied and refilled rather than replaced, so pinnedKeys always
            // holds the keys from the latest load.
            pinnedKeys.clear();
            pinnedKeys.addAll(pinnedKeysList);
        }

        return filteredChats;
    }


    /**
     * True only for a non-null chat whose belonging is non-null and non-empty. Static, so other
     * screens can use the same order-chat test.
     */
    public static boolean hasBelonging(PTChat chat) {
        boolean r = false;
        if (chat != null) {
            String belonging = chat.getBelonging();
            if (belonging != null && belonging.length() > 0) {
                r = true;
            }
        }
        return r;
    }


    /**
     * Each call makes a new Handler on the calling thread and replaces the stored handler and
     * runnable, so onPause can only cancel the most recent posting.
     */
    public void refreshChats() {

        final Activity activity = (Activity) new WeakReference<Activity>(this).get();
        handler = new Handler();

        refreshRunnable = new Runnable() {
            @Override
            public void run() {
                if (!activity.isFinishing()) { //如果界面也关闭，则不执行刷新消息列表
                    // Settings are read before loading. A null here means they are not available
                    // yet, which triggers the fetch below.
                    final PTSettings settings = PTSettings.getInstance();
                    final List<PTChat> filteredChats = loadChats();
                    Log.e(logTag, "refreshChat list = " + filteredChats);
                    activity.runOnUiThread(new Runnable() { //运行在UI线程
                        @Override
                        public void run() {
                            // The shared chats list is cleared and refilled on the UI thread,
                            // where the adapter reads it.
                            if (MessageListAcitivty.this.chats != null) {
                                MessageListAcitivty.this.chats.clear();
                            }

                            if (filteredChats != null) {
                                // 添加普通 chat
                                for (final PTChat chat : filteredChats) {
                                    // A chat whose opposite equals its own username is left off
                                    // the list.
                                    if (!chat.getOpposite().equals(chat.getUsername())) {
                                        MessageListAcitivty.this.chats.add(chat);
                                    }
                                }
                            }

                            if (adapter != null) {
                                adapter.setUnreadData(systemUnreadCount, orderUnreadCount, strangerUnreadCount,
                                        pinnedKeys);

                                Handler handler = new Handler();
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        // The empty layout's type is changed 500 ms after the
                                        // adapter gets new data.
                                        emptyLayout.setErrorType(4);
                                    }
                                }, 500);
                            }

                            if (settings == null) {
                                // Once settings arrive, and only if they were not just created,
                                // the list is reloaded so pin states can apply.
                                PTSettings.fetchSettings(new PTSettings.GetCallback() {
                                    @Override
                                    public void onSettingsLoaded(PTSettings settings) {
                                        if (settings != null && !settings.isJustCreated()) {
                                            refreshChats();
                                        }
                                    }
                                });
                            }
                        }
                    });
                }
            }
        };

        if (activity != null && !activity.isFinishing()) {
            handler.post(refreshRunnable);
        }
    }

    final String buildChatKey(PTChat chat) {
        String key = "";
        if (chat != null) {
            key = chat.getOpposite() + "%$#@" + chat.getBelonging();
        }
        return key;
    }

    /**
     * Sorts in place so that a chat whose last message is newer comes first, and a chat whose last
     * message is null goes ahead of any chat that has one.
     */
    private void sortChats(List<PTChat> chats) {
        Collections.sort(chats, new Comparator() {

            @Override
            public int compare(Object lhs, Object o2) {
                return compareByLastMessage((PTChat) lhs, (PTChat) o2);
            }

            public int compareByLastMessage(PTChat lhs, PTChat rhs) {
                int r = -1;

                // The names are swapped on purpose: left is the second chat's message. With lhs at
                // time 100 and rhs at 200, left is newer, the result is 1 and rhs goes first.
                PTChatMessage left = rhs.getLastMessage();
                PTChatMessage right = lhs.getLastMessage();

                if (right != null) {
                    if (left == null) {
                        r = 1;
                    } else if (left.getTime() == right.getTime()) {
                        r = 0;
                    } else if (left.getTime() > right.getTime()) {
                        r = 1;
                    }
                }

                return r;
            }
        });
    }

    /**
     * Keys from buildChatKey for the chats shown as pinned, rebuilt by loadChats and used by
     * onStickClick and the adapter.
     */
    List<String> pinnedKeys = new ArrayList<>();

    @Override
    protected void onPause() {
        super.onPause();

        // Drops a refresh that was posted but has not run yet. onResume posts a new one.
        if (handler != null && refreshRunnable != null) {
            handler.removeCallbacks(refreshRunnable);
        }
    }


    /**
     * 结束Activity
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (updateReceiver != null) {
            unregisterReceiver(updateReceiver);
        }
    }

    private UpdateDataBroadCast updateReceiver;

    /**
     * 推送更新数据广播接收者
     *
     */
    private class UpdateDataBroadCast extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            refreshChats();
        }

    }
}
