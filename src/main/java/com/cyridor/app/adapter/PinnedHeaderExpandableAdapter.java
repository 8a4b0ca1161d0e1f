/*
 * Backs an expandable contact list with a pinned group header. groups is a list of contact lists
 * indexed by group position. Group rows and the floating pinned header are both filled by
 * configureHeader, and child rows show each contact's avatar and name. setContacters swaps in a
 * whole new data set.
 */
package com.cyridor.app.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyridor.app.R;
import com.cyridor.app.bean.Contacter;
import com.cyridor.app.utils.SetImgUtil;
import com.cyridor.app.widget.PinnedHeaderExpandableListView;

import java.util.List;

/**
 * 联系人分组：第 0 组我关注的、第 1 组关注我的、第 2 组好友，组头写组名和人数，每行是头像和名字。
 * chooseMode 为选人模式，此时组头不变，点击由列表的监听处理。
 */
public class PinnedHeaderExpandableAdapter extends BaseExpandableListAdapter
        implements PinnedHeaderExpandableListView.HeaderAdapter {

    /**
     * Names by group index; a group at index 3 or later gets no name from configureHeader and
     * keeps whatever text its view already had.
     */
    private static final int[] GROUP_NAMES = {R.string.contact_group_following,
            R.string.contact_group_follower, R.string.contact_group_friend};

    /**
     * The outer index is the group position; a null inner list is treated as an empty group.
     */
    private List<List<Contacter>> groups;
    private final Context context;
    private final PinnedHeaderExpandableListView listView;
    private final boolean chooseMode;
    private final LayoutInflater inflater;

    public PinnedHeaderExpandableAdapter(List<List<Contacter>> groups, Context context,
                                         PinnedHeaderExpandableListView listView, boolean chooseMode) {
        this.groups = groups;
        this.context = context;
        this.listView = listView;
        this.chooseMode = chooseMode;
        this.inflater = LayoutInflater.from(context);
    }

    /** 换成新的三组联系人并重画。 */
    public void setContacters(List<List<Contacter>> groups) {
        // The caller's list is held by reference, so the caller's later changes to it appear on
        // the next redraw.
        this.groups = groups;
        notifyDataSetChanged();
    }

    @Override
    public int getGroupCount() {
        return groups == null ? 0 : groups.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // A null inner list counts as zero children, so its header shows 0.
        List<Contacter> group = groups.get(groupPosition);
        return group == null ? 0 : group.size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return groups.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return groups.get(groupPosition).get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Ids are unique only within a group; with hasStableIds false the list does not rely on
        // them across data changes.
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.expendlist_group_head, parent, false);
        }
        // The pinned header uses this same method, so group rows and the pinned header show
        // identical name and count.
        configureHeader(convertView, groupPosition);
        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_contact_child, parent, false);
        }
        Contacter contacter = groups.get(groupPosition).get(childPosition);
        ImageView avatar = (ImageView) convertView.findViewById(R.id.iv_contact_child_avatar);
        TextView name = (TextView) convertView.findViewById(R.id.tv_contact_child_name);
        // Falls back to the user id when the name is null or empty.
        name.setText(TextUtils.isEmpty(contacter.getUserName()) ? contacter.getUserId() : contacter.getUserName());
        if (!TextUtils.isEmpty(contacter.getUserImg())) {
            // The default image also serves as the loading placeholder; without a URL it is set
            // directly, so a recycled row drops the previous contact's picture.
            SetImgUtil.loadImage(context, contacter.getUserImg(), avatar, R.mipmap.my_personal_img_default);
        } else {
            avatar.setImageResource(R.mipmap.my_personal_img_default);
        }
        return convertView;
    }

    @Override
    public void configureHeader(View header, int groupPosition) {
        TextView name = (TextView) header.findViewById(R.id.tv_group_head_name);
        TextView count = (TextView) header.findViewById(R.id.tv_group_head_count);
        // Keeps GROUP_NAMES from being indexed past its last entry.
        if (groupPosition < GROUP_NAMES.length) {
            name.setText(GROUP_NAMES[groupPosition]);
        }
        // E.g. a follower group of 12 contacts shows "12".
        count.setText(String.valueOf(getChildrenCount(groupPosition)));
    }
}
