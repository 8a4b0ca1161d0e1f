/*
 * Shows the messages of the chat named "$#order" as a list of order-status rows, with the last
 * message index in the first row. onCreate gets or creates that chat, may load more of its
 * messages, and registers a listener that marks received "$#order" messages read, saves them and
 * broadcasts a chat-list change. updateList then binds the adapter. The adapter and the click
 * handler both map list rows in reverse onto message indices, and they share orderMap: getView
 * fills it from async order lookups, and clicks read it to choose the seller or buyer detail
 * screen. onDestroy removes the listener.
 */
package com.cyridor.app.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zenmeza.android.sdk.db.PTChatMessageDao;
import com.zenmeza.android.sdk.manager.PTChatManager;
import com.zenmeza.android.sdk.model.PTChat;
import com.zenmeza.android.sdk.model.message.PTChatMessage;
import com.zenmeza.baas.android.HubUser;
import com.cyridor.app.DemoApplication;
import com.cyridor.app.R;
import com.cyridor.app.model.PTOrders;
import com.cyridor.app.model.PTProfile;
import com.cyridor.app.utils.DateUtils;
import com.cyridor.app.utils.PTAsyncImageLoader;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OrderMessageListActivity extends BaseActivity
{
    private static final String Tag = "OrderMessageListActivity";

    /**
     * The single chat behind the whole list; it is set in onCreate before updateList attaches the
     * adapter, because getCount and getView read it directly.
     */
    private PTChat conversation;
    private ListView listVew;

    private PTChatManager.OnChatMessageChangeListener onChatMessageChangeListener;

    /**
     * Maps order id to order; getView fills it from async lookups and the click handler reads it,
     * so a row clicked before its lookup returns has no entry here.
     */
    private Map<String, PTOrders> orderMap = new HashMap<String, PTOrders>();

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_order_message_list);

        Button btnBack = (Button) findViewById(R.id.btn_back);
        btnBack.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                finish();
            }
        });

        // Reuses the stored "$#order" chat if there is one, otherwise creates it, so conversation
        // is non-null from here on.
        PTChatManager chatManager = PTChatManager.getInstance(DemoApplication.getInstance());
        conversation = chatManager.getchat("$#order", null);
        if (conversation == null) {
            conversation = chatManager.createChat("$#order", null);
        }

        // Only when the chat holds 1 to 59 messages is message 0's time passed to loadMoreMessages
        // with 100; a count of 0 skips this, since there is no message 0 to read, and 60 or more
        // also skips it.
        int count = conversation.getMsgCount();
        if(count < 60 && count > 0) {
            PTChatMessage msg = conversation.getMessage(0);
            conversation.loadMoreMessages(msg.getTime(), 100);
        }

        onChatMessageChangeListener = new PTChatManager.OnChatMessageChangeListener() {
            @Override
            public void OnChatMessageChanged(PTChatMessage msg, boolean isReceived) {

                // A null message carries no content, only a signal to redraw the list.
                if (msg == null) {
                    adapter.notifyDataSetChanged();
                    return;
                }

                // Sent messages and messages from any sender other than "$#order" are left
                // untouched.
                if (!isReceived || msg.getFrom() == null || !msg.getFrom().equals("$#order")) {
                    return;
                }

                // The read flag is written through the DAO, which must be opened before the update
                // and closed after it.
                msg.setRead(true);
                PTChatMessageDao dao = new PTChatMessageDao(getApplicationContext());
                dao.open();
                dao.updateMessage(msg);
                // 关闭数据库
                dao.close();

                // 消息状态改变广播出去
                PTChatManager chatManager = PTChatManager.getInstance(DemoApplication.getInstance());
                // Tells chat-list listeners that read state changed, so unread counts elsewhere
                // can refresh.
                chatManager.OnChatListChanged();
            }
        };

        // Registered on the shared manager, which is why onDestroy must remove it again.
        chatManager.addChatMessageChangedListener(onChatMessageChangeListener);
        updateList();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Unread counts are cleared when the screen appears.
        if(conversation != null) {
            conversation.resetAllUnreadMessage();
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // Cleared again on leaving, so messages that arrived while the list was visible do not
        // stay unread.
        if(conversation != null) {
            conversation.resetAllUnreadMessage();
        }
    }

    @Override
    protected void onDestroy()
    {
        if(onChatMessageChangeListener!=null){
            PTChatManager chatManager = PTChatManager.getInstance(DemoApplication.getInstance());
            chatManager.removeChatMessageChangedListener(onChatMessageChangeListener);
        }
        super.onDestroy();
    }

    /**
     * Finds the list and installs its click listener only on the first call; every call rebinds
     * the adapter and refreshes the rows.
     */
    private void updateList() {
        if(listVew == null) {
            listVew = (ListView) findViewById(R.id.list);

            listVew.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                    // Rows are shown in reverse message order: with 5 messages, row 0 maps to
                    // index 4 and row 4 maps to index 0.
                    position = conversation.getMsgCount() - position - 1;

                    PTChatMessage msg = conversation.getMessage(position);
                    final String orderID = msg.getExtendStringAttribute("%$#ServiceID");

                    // A message without a "%$#ServiceID" attribute opens nothing.
                    if(orderID != null)
                    {
                        PTOrders order = orderMap.get(orderID);
                        // If the order has not been loaded into orderMap yet, the seller detail
                        // screen is opened by default.
                        if(order == null)
                        {
                            Intent intent = new Intent(OrderMessageListActivity.this, SOrderDetailsActivity.class);
                            intent.putExtra("id", orderID);
                            startActivity(intent);
                        }
                        else
                        {
                            // The buyer screen opens only when the current user's name equals the
                            // order's buyer id; with no current user or no name, the seller screen
                            // opens.
                            boolean isSeller = true;
                            HubUser hubUser = HubUser.current();
                            if (hubUser != null && hubUser.getName() != null && hubUser.getName().equals(order.getBuyerId()))
                                isSeller = false;

                            if (isSeller) {
                                Intent intent = new Intent(OrderMessageListActivity.this, SOrderDetailsActivity.class);
                                intent.putExtra("id", orderID);
                                startActivity(intent);
                            } else{
                                Intent intent = new Intent(OrderMessageListActivity.this, POrderDetailsActivity.class);
                                intent.putExtra("id", orderID);
                                startActivity(intent);
                            }
                        }
                    }
                }
            });
        }

        listVew.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }

    /**
     * One row per chat message; getItem and getItemId return null and 0 because rows are built
     * straight from conversation.
     */
    private BaseAdapter adapter = new BaseAdapter() {

        private PTAsyncImageLoader asyncImageLoader = new PTAsyncImageLoader();
        private Map<String, ImageView> mapUserAvatarView = new HashMap<String, ImageView>();

        public int getCount()
        {
            return conversation.getMsgCount();
        }

        public Object getItem(int position)
        {
            return null;
        }

        public long getItemId(int position)
        {
            return 0;
        }

        public View getView(int position, View convertView, ViewGroup arg2)
        {
            ViewHolder holder;
            // Same reversal as the click handler, so a row and its click always refer to the same
            // message.
            position = conversation.getMsgCount() - position - 1;

            // Rows are inflated once and recycled; the holder kept in the view's tag saves
            // repeated findViewById calls.
            if (convertView == null) {
                convertView = View.inflate(OrderMessageListActivity.this, R.layout.item_order, null);
                holder = new ViewHolder(convertView);
                holder.tv_news_title = (TextView) convertView.findViewById(R.id.tv_news_title);
                holder.tv_news_timenum = (TextView) convertView.findViewById(R.id.tv_news_timenum);
                holder.tv_news_message = (TextView) convertView.findViewById(R.id.tv_news_message);
                holder.tv_news_message_num = (TextView) convertView.findViewById(R.id.tv_news_message_num);
                holder.iv_news_portrait = (ImageView) convertView.findViewById(R.id.iv_news_portrait);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            Log.e(Tag, "getView position=" + position);
            PTChatMessage msg = conversation.getMessage(position);

            final String orderID = msg.getExtendStringAttribute("%$#ServiceID");
            // An order is fetched only when its id is absent from orderMap; the callback only
            // stores the results and does not redraw the list.
            if(orderID != null && !orderMap.containsKey(orderID)) {
                PTOrders.getOrdersByID(orderID, new PTOrders.GetCallback() {
                    @Override
                    public void getCallback(List<PTOrders> listPTOrders) {
                        if (listPTOrders != null) {
                            for (PTOrders order : listPTOrders) {
                                orderMap.put(order.getId(), order);
                            }
                        }
                    }
                });
            }

            final String oppositeID = msg.getExtendStringAttribute("%$#PushFrom");

            // The unread-count badge is hidden on every order row.
            holder.tv_news_message_num.setVisibility(View.INVISIBLE);

            // 加载头像
            mapUserAvatarView.put(oppositeID, holder.iv_news_portrait);
            final ImageView rowAvatarView = holder.iv_news_portrait;
            // Tagging the image with the sender id and resetting it to the default stops a
            // recycled row from showing the previous sender's avatar while a new one loads.
            rowAvatarView.setTag(oppositeID);
            holder.iv_news_portrait.setImageResource(R.drawable.my_personal_img_default);

            PTProfile buddyProfile = PTProfile.getProfileFromLocalCache(oppositeID);
            // With no cached profile the title is blanked, and when the profile arrives
            // notifyDataSetChanged rebuilds the rows so this check runs again.
            if(buddyProfile == null) {
                holder.tv_news_title.setText(null);
                PTProfile.getUserProfile(oppositeID, new PTProfile.GetProfileCallback() {
                    @Override
                    public void onProfile(PTProfile profile) {
                        notifyDataSetChanged();
                    }
                });
            }
            else
            {
                holder.tv_news_title.setText(buddyProfile.getNickname());

                String avatarURl = buddyProfile.getAvator();
                // An avatar is loaded only for a non-empty URL; otherwise the default image set
                // above remains.
                if (avatarURl != null && avatarURl.length() > 0) {
                    asyncImageLoader.loadBitmap(avatarURl, new PTAsyncImageLoader.ImageCallback() {
                        @Override
                        public void imageLoaded(Bitmap imageBitmap, String imageUrl, String tag) {
                            if (imageBitmap != null) {
                                // The row's view is checked when the bitmap arrives, so the image
                                // is set only if that view is still bound to this sender.
                                if (oppositeID == null ? rowAvatarView.getTag() == null : oppositeID.equals(rowAvatarView.getTag())) {
                                    rowAvatarView.setImageBitmap(imageBitmap);
                                }
                            }
                        }
                    }, null);
                }
            }

            // The integer under "s" is the order status, turned into display text through
            // PTOrders' status-to-string mapping.
            final int status = msg.getExtendIntAttribute("s");
            final int strRes = PTOrders.getStatusStringResource(status);
            final String ticker = OrderMessageListActivity.this.getString(strRes);

            // 显示消息时间和订单状态
            holder.tv_news_timenum.setText(DateUtils.getTimestampString2(new Date(msg
                    .getTime())));
            holder.tv_news_message.setText(ticker);

            return convertView;
        }

        // Holds one row's views; the constructor also stores the holder in the row's tag.
        final class ViewHolder {
            public TextView tv_news_title; // 聊天用户名
            public TextView tv_news_timenum; // 消息时间
            public TextView tv_news_message; // 订单状态
            public TextView tv_news_message_num; // 聊天新消息数目
            public ImageView iv_news_portrait; // 聊天用户头像
            View convertView;

            public ViewHolder(View convertView) {
                this.convertView = convertView;
                convertView.setTag(this);
            }
        }
    };
}
