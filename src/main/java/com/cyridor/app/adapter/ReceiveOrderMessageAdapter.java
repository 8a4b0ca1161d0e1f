package com.cyridor.app.adapter;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.support.v4.content.res.ResourcesCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.makeramen.roundedimageview.RoundedImageView;
import com.zenmeza.android.sdk.manager.PTChatManager;
import com.zenmeza.android.sdk.model.PTChat;
import com.zenmeza.android.sdk.model.message.PTChatMessage;
import com.zenmeza.android.sdk.model.msgbody.PTTextMessageBody;
import com.cyridor.app.R;
import com.cyridor.app.activity.message.ChatActivity;
import com.cyridor.app.model.PTCampaigner;
import com.cyridor.app.utils.DateUtils;
import com.cyridor.app.utils.LongToDate;
import com.cyridor.app.utils.SetImgUtil;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ReceiveOrderMessageAdapter extends BaseAdapter {
    private ArrayList<PTCampaigner> dataList;
    private List<PTChat> chatList;
    Context mContext;

    public ReceiveOrderMessageAdapter(Context mContext, ArrayList<PTCampaigner> dataList, List<PTChat> chatList) {
        this.mContext = mContext;
        this.dataList = dataList;
        this.chatList = chatList;
    }

    @Override
    public int getCount() {
        return dataList.size();
    }

    public void setData(ArrayList<PTCampaigner> dataList, List<PTChat> chatList) {
        this.dataList = dataList;
        this.chatList = chatList;
        notifyDataSetChanged();
    }

    @Override
    public Object getItem(int i) {
        return dataList.get(i);
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup viewGroup) {
        ViewHolder viewHolder = null;
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = LayoutInflater.from(mContext).inflate(R.layout.item_receive_order_msg, viewGroup, false);
            viewHolder.titleView = (TextView) convertView.findViewById(R.id.tv_order_title);
            viewHolder.onlineStatusView = (TextView) convertView.findViewById(R.id.tv_order_on_off_line);
            viewHolder.timeView = (TextView) convertView.findViewById(R.id.tv_order_time);
            viewHolder.feeView = (TextView) convertView.findViewById(R.id.tv_order_fee);
            viewHolder.newsTitleView = (TextView) convertView.findViewById(R.id.tv_order_news_title);
            viewHolder.newsMessageView = (TextView) convertView.findViewById(R.id.tv_order_news_message);
            viewHolder.newsTimeView = (TextView) convertView.findViewById(R.id.tv_order_news_time);
            viewHolder.unreadLayout = (RelativeLayout) convertView.findViewById(R.id.rl_unread_msg_count);
            viewHolder.unreadCountView = (TextView) convertView.findViewById(R.id.tv_unread_msg_count);
            viewHolder.avatarView = (RoundedImageView) convertView.findViewById(R.id.iv_receive_order_avator);
            viewHolder.chatView = (LinearLayout) convertView.findViewById(R.id.ll_chat_view);


            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        PTCampaigner ptCampaigner = dataList.get(position);
        final String status = ptCampaigner.getOnLine() == 0 ? mContext.getString(R.string.offline) : mContext.getString(R.string.online);
        final String userId = ptCampaigner.getUserId();
        final String username = ptCampaigner.getNickname();
        final String useravator = ptCampaigner.getUid();
        final String orderId = ptCampaigner.getId();

        PTChatManager.getInstance(mContext).setCurrentUserID(userId);
        viewHolder.onlineStatusView.setText(status);
        viewHolder.titleView.setText(ptCampaigner.getTaskTitle());
        String printDate = LongToDate.formatDateTime(ptCampaigner.getJoinTime());
        viewHolder.timeView.setText(printDate);
        DecimalFormat df = new DecimalFormat("￥#0.00");
        String preMoney = df.format(ptCampaigner.getTaskPrice());
        viewHolder.feeView.setText(String.format(mContext.getString(R.string.order_fee), preMoney));
        final String logo_url = ptCampaigner.getLogo_url();
        int sex = ptCampaigner.getSex();
        if (!TextUtils.isEmpty(logo_url)) {
            SetImgUtil.loadImage(mContext, logo_url, viewHolder.avatarView, R.mipmap.my_personal_img_default);
        } else {
            int defaultRes = sex == 0 ? R.mipmap.default_women_img : R.mipmap.default_men_img;
            Resources res = mContext.getResources();
            Drawable d = ResourcesCompat.getDrawable(res, defaultRes, null);
            viewHolder.avatarView.setImageDrawable(d);
        }

        String taskObjectNickName = ptCampaigner.getNickname();
        viewHolder.newsTitleView.setText(taskObjectNickName);
        PTChat chat = chatList.get(position);
        if (chat != null) {
            String digest = getMessageDigest(chat, "你", username);
            if (!TextUtils.isEmpty(digest)) {
                viewHolder.newsMessageView.setText(digest);
            } else {
                viewHolder.newsMessageView.setText("暂无消息");
            }
            int unreadMsgCount = chat.getUnreadMsgCount();
            if (unreadMsgCount > 0) {
                viewHolder.unreadLayout.setVisibility(View.VISIBLE);
                viewHolder.unreadCountView.setVisibility(View.VISIBLE);
                String unreadCount = unreadMsgCount > 99 ? String.format("%s+", String.valueOf(unreadMsgCount)) : String.valueOf(unreadMsgCount);
                viewHolder.unreadCountView.setText(unreadCount);
            } else {
                viewHolder.unreadLayout.setVisibility(View.GONE);
                viewHolder.unreadCountView.setVisibility(View.GONE);
            }

            // 最新信息
            PTChatMessage newMessage = chat.getLastMessage();
            if (newMessage != null) {
                viewHolder.newsTimeView.setVisibility(View.VISIBLE);
                String date = DateUtils.formatTime(new Date(newMessage.getTime()));
                viewHolder.newsTimeView.setText(date);
            } else {
                viewHolder.newsTimeView.setVisibility(View.INVISIBLE);
            }
        } else {
            viewHolder.unreadLayout.setVisibility(View.GONE);
            viewHolder.unreadCountView.setVisibility(View.GONE);
            viewHolder.newsTimeView.setVisibility(View.INVISIBLE);
            viewHolder.newsMessageView.setText("暂无消息");
        }
        viewHolder.chatView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(mContext,
                        ChatActivity.class);
                intent.putExtra("userId", useravator);
                intent.putExtra("useravator", logo_url);
                intent.putExtra("username", username);
                intent.putExtra("@#$Beloonging@#$", orderId);
                mContext.startActivity(intent);
            }
        });
        return convertView;
    }

    class ViewHolder {
        TextView titleView;
        TextView onlineStatusView;
        TextView timeView;
        TextView feeView;
        TextView newsTitleView;
        TextView newsMessageView;
        TextView newsTimeView;
        RoundedImageView avatarView;
        RelativeLayout unreadLayout;
        TextView unreadCountView;
        LinearLayout chatView;
    }

    /**
     * 获取消息摘要
     */
    public String getMessageDigest(PTChat chat, String name, String nickName) {

        String digest = null;
        PTChatMessage message = null;

        if (chat != null) {
            message = chat.getLastMessage();
        }

        if (message != null) {
            switch (message.getBodyType()) {
                case LOCATION:
                    digest = message.isReceived() ? getStrng(mContext, R.string.location_recv) : getStrng(mContext, R.string.location_prefix);
                    break;
                case IMAGE:
                    digest = getStrng(mContext, R.string.picture);
                    break;
                case VOICE:
                    digest = getStrng(mContext, R.string.chat_voice);
                    break;
                case VIDEO:
                    digest = getStrng(mContext, R.string.video);
                    break;
                case TXT:
                    PTTextMessageBody tb = (PTTextMessageBody) message.getBody();
                    digest = tb.getMessage();

                    if (TextUtils.isEmpty(digest)) {
                        int s = message.getExtendIntAttribute("s");
                        digest = PTCampaigner.getChatRecord(s, name, nickName);
                    }
                    break;
                case FILE:
                    digest = getStrng(mContext, R.string.file);
                    break;
                case SIP_AUDIO:
                    digest = getStrng(mContext, R.string.voice_call);
                    break;
                case SIP_VIDEO:
                    digest = getStrng(mContext, R.string.video_call);
                    break;
                case RedPacket:
                    digest = getStrng(mContext, R.string.red_packet);
                    break;
                case PEOPLE:
                    digest = getStrng(mContext, R.string.people_msg);
                    break;
                default:
                    digest = "";
            }
        }

        return digest;
    }

    /**
     * 获取字符串
     */
    private String getStrng(Context context, int resId) {
        return context.getResources().getString(resId);
    }

}
