/*
 * Shows the conversation named by the launching intent as a selectable message list and returns
 * the messages the user checks. setUpView() finds the conversation through PTChatManager, attaches
 * a MessageAdapter in picker mode and scrolls to the last item. ListScrollListener loads older
 * messages in pages when scrolling stops at the top. The done button turns each selected message
 * into a string with generateMessage() and returns them under KeyMessages with RESULT_OK, or
 * returns RESULT_CANCELED when nothing is selected. When there is no current chat user, no views
 * are set up.
 */
package com.cyridor.app.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.zenmeza.android.sdk.manager.PTChatManager;
import com.zenmeza.android.sdk.model.PTChat;
import com.zenmeza.android.sdk.model.message.PTChatMessage;
import com.cyridor.app.DemoApplication;
import com.cyridor.app.R;
import com.cyridor.app.adapter.MessageAdapter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ChatMessagePickerActivity extends BaseActivity {

    public static final String Tag = "ChatMessagePickerActivity";

    /**
     * chatType comes from the "chatType" extra and defaults to CHATTYPE_SINGLE.
     */
    public static final int CHATTYPE_SINGLE = 1;
    public static final int CHATTYPE_GROUP = 2;

    /**
     * These values differ from ChatComplainActivity's keys of the same names, so callers must use
     * these constants when building the intent.
     */
    public static final String KeyBelonging = "belonging";
    public static final String KeyOppositeID = "oppositeID";
    public static final String KeyMessages = "KeyMessages";

    private String toChatUsername;
    private String belonging;
    private int chatType;
    private PTChat conversation;
    private MessageAdapter adapter;

    private ListView listView;
    private ProgressBar loadmorePB;
    private boolean isloading;
    /**
     * Page size for loading older messages; a page with fewer than 20 messages ends paging.
     */
    private final int pagesize = 20;
    private boolean haveMoreData = true;
    public static final int ChatThumbnailImageSize = 150;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat_message_picker);

        // The result stays canceled unless the done button returns a non-empty selection.
        this.setResult(RESULT_CANCELED);

        PTChatManager chatManager = PTChatManager.getInstance(DemoApplication.getInstance());
        // Without a current user ID neither the done button nor the list is set up.
        if (chatManager.getCurrentUserID() != null) {
            View btn_done = this.findViewById(R.id.btn_done);
            btn_done.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The adapter is null when no conversation was found, and the done button then
                    // does nothing.
                    if (adapter != null) {
                        List<PTChatMessage> msgs = adapter.getSelectedMsgList();
                        if (msgs != null && msgs.size() != 0) {
                            ArrayList<String> result = new ArrayList<String>();
                            Iterator<PTChatMessage> itor = msgs.iterator();
                            while (itor.hasNext()) {
                                PTChatMessage msg = itor.next();
                                result.add(msg.generateMessage());
                            }

                            // The launching intent is reused as the result, so the caller also
                            // gets back the extras it sent.
                            Intent intent = ChatMessagePickerActivity.this.getIntent();
                            intent.putStringArrayListExtra(KeyMessages, result);
                            ChatMessagePickerActivity.this.setResult(RESULT_OK, intent);
                            ChatMessagePickerActivity.this.finish();
                        } else {
                            ChatMessagePickerActivity.this.setResult(RESULT_CANCELED);
                            ChatMessagePickerActivity.this.finish();
                        }
                    }
                }
            });

            this.initView();
            this.setUpView();
        }
    }

    protected void initView() {
        listView = (ListView) findViewById(R.id.list);
        loadmorePB = (ProgressBar) findViewById(R.id.pb_load_more);
    }

    private void setUpView() {
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        // 判断单聊还是群聊
        chatType = getIntent().getIntExtra("chatType", CHATTYPE_SINGLE);
        if (chatType == CHATTYPE_SINGLE) { // 单聊
            toChatUsername = getIntent().getStringExtra(KeyOppositeID);
            belonging = getIntent().getStringExtra(KeyBelonging);
        } else { // 群聊
            toChatUsername = getIntent().getStringExtra("groupId");
            belonging = getIntent().getStringExtra(KeyBelonging);
        }

        PTChatManager chatManager = PTChatManager.getInstance(getApplicationContext());
        // A null conversation leaves the list without an adapter.
        conversation = chatManager.getchat(toChatUsername, belonging);
        Log.e(Tag, "chatManager.userid=" + chatManager.getCurrentUserID());
        Log.e(Tag, "toChatUsername=" + toChatUsername);
        Log.e(Tag, "belonging=" + belonging);
        if (conversation != null) {
            adapter = new MessageAdapter(ChatMessagePickerActivity.this, null,
                    toChatUsername, null, null, belonging);
            adapter.setPickerEnabled(true);
            listView.setAdapter(adapter);
            listView.setOnScrollListener(new ListScrollListener());
            // Jumps to the last item when the list already has rows.
            int count = listView.getCount();
            if (count > 0) {
                Log.e(Tag, "listView.setSelection 2 count=" + count);
                listView.setSelection(count - 1);
            }
        }
    }

    /**
     * 监听listview
     *
     */
    private class ListScrollListener implements AbsListView.OnScrollListener {

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            switch (scrollState) {
                case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
                    // Paging starts only when scrolling stops with the first row visible, no load
                    // is marked as running and the previous page was full.
                    if (view.getFirstVisiblePosition() == 0 && !isloading && haveMoreData) {
                        loadmorePB.setVisibility(View.VISIBLE);
                        List<PTChatMessage> messages = null;
                        try {
                            // The first adapter item's time is the anchor for the older page; any
                            // exception, such as an empty adapter, hides the progress bar and
                            // abandons the load.
                            PTChatMessage message = adapter.getItem(0);
                            // 获取更多messages
                            if (chatType == CHATTYPE_SINGLE) {
                                messages = conversation.loadMoreMessages(message.getTime(), pagesize);
                            } else {
                                messages = conversation.loadMoreMessages(message.getTime(), pagesize);
                            }
                        } catch (Exception e1) {
                            loadmorePB.setVisibility(View.GONE);
                            return;
                        }
                        try {
                            // Sleeps 300 ms on the calling thread before refreshing the list.
                            Thread.sleep(300);
                        } catch (InterruptedException e) {
                        }
                        // For example, a page of 20 keeps paging enabled and a page of 7 disables
                        // it; in both cases the list jumps to index size-1.
                        if (messages != null && messages.size() != 0) {
                            adapter.notifyDataSetChanged();
                            Log.e(Tag, "listView.setSelection 1 size=" + messages.size());
                            listView.setSelection(messages.size() - 1);
                            if (messages.size() != pagesize) {
                                haveMoreData = false;
                            }
                        } else {
                            haveMoreData = false;
                        }
                        loadmorePB.setVisibility(View.GONE);
                        isloading = false;

                    }
                case AbsListView.OnScrollListener.SCROLL_STATE_FLING: {
                    break;
                }
                case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
                    break;
                default:
                    break;
            }
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Finishes without setting a result, so the caller receives RESULT_CANCELED.
     */
    @Override
    public void back(View view) {
        finish();
    }
}
