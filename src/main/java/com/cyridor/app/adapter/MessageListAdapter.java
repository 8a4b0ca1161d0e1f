/*
 * Drives the slide-to-reveal conversation list. In normal mode rows 0–2 are summary rows for the
 * system, order and stranger conversations, looked up in chatMap by fixed keys, and they cannot
 * slide. Every later row is chats.get(position - 3) and slides right to show stick and delete
 * buttons. setUnreadData supplies the summary counts and pinned keys, then redraws. bindProfile
 * fills names and avatars from the in-memory map, then from the local cache, then from a single
 * network fetch that redraws on success. In stranger mode the offset is zero.
 */
package com.cyridor.app.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyridor.app.R;
import com.cyridor.app.fx.others.ConversationAdapter;
import com.cyridor.app.model.PTProfile;
import com.cyridor.app.utils.LongToDate;
import com.cyridor.app.utils.SetImgUtil;
import com.cyridor.app.widget.SlideBaseAdapter;
import com.cyridor.app.widget.SlideListView;
import com.zenmeza.android.sdk.model.PTChat;
import com.zenmeza.android.sdk.model.message.PTChatMessage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 会话列表。普通模式下前三行固定为消息中心、订单消息、陌生人消息（各取 chatMap 里最新的一个会话），
 * 其后是 chats；陌生人模式（isStranger）只列 chats。会话行可右滑出置顶、删除按钮，
 * 监听收到的位置是适配器里的行号。对方的昵称和头像按需取来存进 mapProfile。
 */
public class MessageListAdapter extends SlideBaseAdapter {

    /**
     * Offset applied to chats in normal mode; stranger mode uses zero instead.
     */
    private static final int FIXED_ROWS = 3;

    /**
     * Read only for the three summary rows; if it is null those rows show no message or time.
     */
    private final Map<String, PTChat> chatMap;
    private final List<PTChat> chats;
    private final boolean isStranger;
    /**
     * Public cache keyed by the other user's id; bindProfile fills it from the local cache and
     * from network results.
     */
    public Map<String, PTProfile> mapProfile = new HashMap<String, PTProfile>();
    /**
     * Ids with a profile request in flight, so repeated getView calls while scrolling do not start
     * duplicate fetches.
     */
    private final List<String> fetching = new ArrayList<String>();
    private int systemUnreadCount;
    private int orderUnreadCount;
    private int strangerUnreadCount;
    /**
     * Never null: setUnreadData turns a null argument into an empty list.
     */
    private List<String> pinnedKeys = new ArrayList<String>();
    private OnDelOrStickClickListener listener;

    public MessageListAdapter(Context context, Map<String, PTChat> chatMap, List<PTChat> chats, boolean isStranger) {
        super(context);
        this.chatMap = chatMap;
        this.chats = chats;
        this.isStranger = isStranger;
    }

    /** 三个固定行的未读数和置顶会话的键（对方 id + "%$#@" + 归属），然后重画。 */
    public void setUnreadData(int systemUnreadCount, int orderUnreadCount, int strangerUnreadCount,
                              List<String> pinnedKeys) {
        this.systemUnreadCount = systemUnreadCount;
        this.orderUnreadCount = orderUnreadCount;
        this.strangerUnreadCount = strangerUnreadCount;
        this.pinnedKeys = pinnedKeys != null ? pinnedKeys : new ArrayList<String>();
        notifyDataSetChanged();
    }

    public void setOnDelOrStickClickListener(OnDelOrStickClickListener listener) {
        this.listener = listener;
    }

    private int fixedRows() {
        return isStranger ? 0 : FIXED_ROWS;
    }

    @Override
    public int getCount() {
        // E.g. 5 chats give 8 rows in normal mode and 5 in stranger mode.
        return fixedRows() + (chats == null ? 0 : chats.size());
    }

    @Override
    public Object getItem(int position) {
        if (position < fixedRows()) {
            return fixedChat(position);
        }
        // E.g. in normal mode position 4 returns chats.get(1).
        return chats.get(position - fixedRows());
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        // Summary rows and chat rows count as separate types, so the list never recycles one into
        // the other despite their different back views.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return position < fixedRows() ? 0 : 1;
    }

    @Override
    public SlideListView.SlideMode getSlideModeInPosition(int position) {
        // Summary rows cannot slide; chat rows slide to reveal their back view on the right.
        return position < fixedRows() ? SlideListView.SlideMode.NONE : SlideListView.SlideMode.RIGHT;
    }

    @Override
    public int getFrontViewId(int position) {
        return R.layout.item_message_list;
    }

    @Override
    public int getLeftBackViewId(int position) {
        return 0;
    }

    @Override
    public int getRightBackViewId(int position) {
        // 0 means no back view; chat rows get the stick/delete layout.
        return position < fixedRows() ? 0 : R.layout.row_right_back_view;
    }

    private PTChat fixedChat(int position) {
        if (chatMap == null) {
            return null;
        }
        switch (position) {
            case 0:
                // A missing key returns null, and the row then shows empty message and time.
                return chatMap.get("$#system");
            case 1:
                return chatMap.get("order_chat");
            default:
                // Position 2, like any position other than 0 and 1, falls through to the stranger
                // key.
                return chatMap.get("stranger_chat");
        }
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        ViewHolder holder;
        if (view == null) {
            view = createConvertView(position);
            holder = new ViewHolder();
            holder.avatar = (ImageView) view.findViewById(R.id.iv_message_list_avatar);
            holder.name = (TextView) view.findViewById(R.id.tv_message_list_name);
            holder.message = (TextView) view.findViewById(R.id.tv_message_list_message);
            holder.time = (TextView) view.findViewById(R.id.tv_message_list_time);
            holder.unread = (TextView) view.findViewById(R.id.tv_message_list_unread);
            // The button lookups can return null on rows without a back view, which is why the
            // buttons are null-checked below.
            holder.stickButton = (Button) view.findViewById(R.id.btn_stick);
            holder.deleteButton = (Button) view.findViewById(R.id.btn_delete);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        PTChat chat = (PTChat) getItem(position);
        int unread;
        if (position < fixedRows()) {
            // Array order matches the rows: 0 message center, 1 order message, 2 stranger.
            int[] names = {R.string.message_center, R.string.order_message, R.string.stranger};
            holder.name.setText(names[position]);
            holder.avatar.setImageResource(R.mipmap.my_personal_img_default);
            // Summary counts come from setUnreadData, not from the chat objects.
            unread = position == 0 ? systemUnreadCount : position == 1 ? orderUnreadCount : strangerUnreadCount;
        } else {
            // Past the summary rows the chat comes from chats and is used without a null check.
            bindProfile(holder, chat.getOpposite());
            unread = chat.getUnreadMsgCount();
            if (holder.stickButton != null) {
                // E.g. opposite "u1" with belonging "b" is looked up as "u1%$#@b"; a match
                // switches the button to cancel-stick.
                boolean pinned = pinnedKeys.contains(chat.getOpposite() + "%$#@" + chat.getBelonging());
                holder.stickButton.setText(pinned ? R.string.cancel_stick : R.string.stick);
                // Listeners are set again on every bind; otherwise a recycled view would report
                // the position it was first bound to.
                holder.stickButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener != null) {
                            // The position passed on includes the summary offset, so in normal
                            // mode the chat index is position - 3.
                            listener.onStickClick(v, position);
                        }
                    }
                });
            }
            if (holder.deleteButton != null) {
                holder.deleteButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener != null) {
                            listener.onDeleteClick(v, position);
                        }
                    }
                });
            }
        }

        // A summary row can have a null chat, which clears the message and time text.
        PTChatMessage last = chat != null ? chat.getLastMessage() : null;
        if (last != null) {
            holder.message.setText(ConversationAdapter.getMessageDigest(last, mContext));
            holder.time.setText(LongToDate.formatTime(last.getTime()));
        } else {
            holder.message.setText("");
            holder.time.setText("");
        }
        if (unread > 0) {
            holder.unread.setVisibility(View.VISIBLE);
            // Display is capped, e.g. 150 unread shows "99+".
            holder.unread.setText(unread > 99 ? "99+" : String.valueOf(unread));
        } else {
            holder.unread.setVisibility(View.GONE);
        }
        return view;
    }

    /** 有缓存的资料就显示；没有时显示对方 id，取一次资料后重画。 */
    private void bindProfile(ViewHolder holder, final String opposite) {
        // Lookup order: the in-memory map first, then the local cache, whose hit is kept in the
        // map.
        PTProfile profile = mapProfile.get(opposite);
        if (profile == null) {
            profile = PTProfile.getProfileFromLocalCache(opposite);
            if (profile != null) {
                mapProfile.put(opposite, profile);
            }
        }
        if (profile != null) {
            holder.name.setText(TextUtils.isEmpty(profile.getNickname()) ? opposite : profile.getNickname());
            if (!TextUtils.isEmpty(profile.getAvator())) {
                SetImgUtil.loadImage(mContext, profile.getAvator(), holder.avatar, R.mipmap.my_personal_img_default);
            } else {
                holder.avatar.setImageResource(R.mipmap.my_personal_img_default);
            }
            return;
        }
        // Shown as a placeholder until a fetched profile triggers a redraw.
        holder.name.setText(opposite);
        holder.avatar.setImageResource(R.mipmap.my_personal_img_default);
        // A null id is never fetched, and an id already in fetching is skipped.
        if (opposite != null && !fetching.contains(opposite)) {
            fetching.add(opposite);
            PTProfile.getUserProfile(opposite, new PTProfile.GetProfileCallback() {
                // 回调在有的地方叫 getProfileCallback，两个名字都接
                public void onProfile(PTProfile p) {
                    // Cleared even on a null result, so a later bind can try again.
                    fetching.remove(opposite);
                    if (p != null) {
                        mapProfile.put(opposite, p);
                        // Redraws the whole list; the row's next bind then finds the profile in
                        // mapProfile.
                        notifyDataSetChanged();
                    }
                }

                public void getProfileCallback(PTProfile p) {
                    onProfile(p);
                }
            });
        }
    }

    static class ViewHolder {
        ImageView avatar;
        TextView name;
        TextView message;
        TextView time;
        TextView unread;
        Button stickButton;
        Button deleteButton;
    }

    /**
     * position 是适配器里的行号。
     */
    public interface OnDelOrStickClickListener {
        void onStickClick(View view, int position);

        void onDeleteClick(View view, int position);
    }
}
