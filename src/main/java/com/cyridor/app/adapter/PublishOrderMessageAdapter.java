package com.cyridor.app.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyridor.app.R;
import com.cyridor.app.fx.others.ConversationAdapter;
import com.cyridor.app.model.PTReleaseOrder;
import com.cyridor.app.utils.LongToDate;
import com.cyridor.app.utils.SetImgUtil;
import com.zenmeza.android.sdk.manager.PTChatManager;
import com.zenmeza.android.sdk.model.PTChat;
import com.zenmeza.android.sdk.model.message.PTChatMessage;

import java.text.DecimalFormat;
import java.util.Hashtable;
import java.util.List;

/**
 * 我发布的订单的消息列表：每行是订单名、状态、发布时间、金额，以及归属于该订单的会话里最新的一条消息
 * 和未读总数（没有会话时写“暂无消息”）。
 */
public class PublishOrderMessageAdapter extends BaseAdapter {

    private final Context context;
    private final List<PTReleaseOrder> orders;

    public PublishOrderMessageAdapter(Context context, List<PTReleaseOrder> orders) {
        this.context = context;
        this.orders = orders;
    }

    @Override
    public int getCount() {
        return orders == null ? 0 : orders.size();
    }

    @Override
    public Object getItem(int position) {
        return orders.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_receive_order_msg, parent, false);
            holder = new ViewHolder();
            holder.titleView = (TextView) convertView.findViewById(R.id.tv_order_title);
            holder.statusView = (TextView) convertView.findViewById(R.id.tv_order_on_off_line);
            holder.timeView = (TextView) convertView.findViewById(R.id.tv_order_time);
            holder.feeView = (TextView) convertView.findViewById(R.id.tv_order_fee);
            holder.newsTitleView = (TextView) convertView.findViewById(R.id.tv_order_news_title);
            holder.newsMessageView = (TextView) convertView.findViewById(R.id.tv_order_news_message);
            holder.newsTimeView = (TextView) convertView.findViewById(R.id.tv_order_news_time);
            holder.unreadLayout = (RelativeLayout) convertView.findViewById(R.id.rl_unread_msg_count);
            holder.unreadCountView = (TextView) convertView.findViewById(R.id.tv_unread_msg_count);
            holder.avatarView = (ImageView) convertView.findViewById(R.id.iv_receive_order_avator);
            holder.chatView = (LinearLayout) convertView.findViewById(R.id.ll_chat_view);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        PTReleaseOrder order = orders.get(position);
        holder.titleView.setText(order.getTaskName());
        holder.statusView.setText(PTReleaseOrder.getStringState(order.getOrderStatus()));
        holder.timeView.setText(LongToDate.formatDateTime(order.getCreateTime()));
        String money = new DecimalFormat("￥#0.00").format(order.getTotal_fee());
        holder.feeView.setText(String.format(context.getString(R.string.order_fee), money));
        if (!TextUtils.isEmpty(order.getAvator())) {
            SetImgUtil.loadImage(context, order.getAvator(), holder.avatarView, R.mipmap.my_personal_img_default);
        } else {
            holder.avatarView.setImageResource(R.mipmap.my_personal_img_default);
        }

        // 归属于此订单的会话：取最新的消息，未读数相加
        PTChat latestChat = null;
        int unread = 0;
        Hashtable<String, PTChat> chats = PTChatManager.getInstance(context).getAllChatTable();
        if (chats != null && order.getId() != null) {
            for (PTChat chat : chats.values()) {
                if (!order.getId().equals(chat.getBelonging()) || chat.getLastMessage() == null) {
                    continue;
                }
                unread += chat.getUnreadMsgCount();
                if (latestChat == null || chat.getLastMessage().getTime() > latestChat.getLastMessage().getTime()) {
                    latestChat = chat;
                }
            }
        }
        if (latestChat != null) {
            PTChatMessage last = latestChat.getLastMessage();
            holder.newsTitleView.setText(latestChat.getOpposite());
            holder.newsMessageView.setText(ConversationAdapter.getMessageDigest(last, context));
            holder.newsTimeView.setVisibility(View.VISIBLE);
            holder.newsTimeView.setText(LongToDate.formatTime(last.getTime()));
        } else {
            holder.newsTitleView.setText("");
            holder.newsMessageView.setText("暂无消息");
            holder.newsTimeView.setVisibility(View.INVISIBLE);
        }
        if (unread > 0) {
            holder.unreadLayout.setVisibility(View.VISIBLE);
            holder.unreadCountView.setVisibility(View.VISIBLE);
            holder.unreadCountView.setText(unread > 99 ? unread + "+" : String.valueOf(unread));
        } else {
            holder.unreadLayout.setVisibility(View.GONE);
            holder.unreadCountView.setVisibility(View.GONE);
        }
        return convertView;
    }

    static class ViewHolder {
        TextView titleView;
        TextView statusView;
        TextView timeView;
        TextView feeView;
        TextView newsTitleView;
        TextView newsMessageView;
        TextView newsTimeView;
        RelativeLayout unreadLayout;
        TextView unreadCountView;
        ImageView avatarView;
        LinearLayout chatView;
    }
}
