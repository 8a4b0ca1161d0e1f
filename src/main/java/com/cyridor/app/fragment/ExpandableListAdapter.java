/*
 * Feeds an expandable list from two structures: a list of group maps and a map from each group's
 * "tag" value to that group's child maps. Each row is a plain TextView built in code by row(), and
 * recycled rows are reused when they are TextViews. All child lookups go through children(). A
 * click on a child row either opens AddOtherServiceActivity, when the child's "id" equals
 * OTHER_ID, or hands the row's group and child positions to AddServiceActivity.addService.
 */
package com.cyridor.app.fragment;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.cyridor.app.activity.myself.AddOtherServiceActivity;
import com.cyridor.app.activity.myself.AddServiceActivity;

import java.util.ArrayList;
import java.util.Map;

/**
 * 添加服务页的分组标签：组名取 groupList 各项的 "tag"，组下的标签取 childMap 里该组名的列表。
 * 点一个标签把它加入已选（AddServiceActivity.addService），点“其他”（id 为 "xxxxxx"）去输入新的服务名。
 */
public class ExpandableListAdapter extends BaseExpandableListAdapter {

    /**
     * Marker value compared with each child's "id" by equals, so a child with a null id never
     * matches and takes the addService path.
     */
    private static final String OTHER_ID = "xxxxxx";

    private final Context context;
    private final ArrayList<Map<String, String>> groupList;
    /**
     * Keyed by group tag string, not by group position, and kept as passed rather than copied.
     */
    private final Map<String, ArrayList<Map<String, String>>> childMap;

    public ExpandableListAdapter(Context context, ArrayList<Map<String, String>> groupList,
                                 Map<String, ArrayList<Map<String, String>>> childMap) {
        this.context = context;
        this.groupList = groupList;
        this.childMap = childMap;
    }

    /**
     * A tag with no entry yields a new empty list, so getChildrenCount reports 0 for that group
     * instead of throwing on a null list.
     */
    private ArrayList<Map<String, String>> children(int groupPosition) {
        ArrayList<Map<String, String>> list = childMap.get(groupList.get(groupPosition).get("tag"));
        return list != null ? list : new ArrayList<Map<String, String>>();
    }

    @Override
    public int getGroupCount() {
        return groupList.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return children(groupPosition).size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return groupList.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return children(groupPosition).get(childPosition);
    }

    /**
     * Ids are plain positions, and hasStableIds returns false, so the list does not use them to
     * follow items across data changes.
     */
    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    /**
     * Child ids repeat across groups: the first child of every group is 0. This only works because
     * ids are declared unstable.
     */
    @Override
    public long getChildId(int groupPosition, int childPosition) {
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
        // The background and text are set on every bind, because a recycled row still carries the
        // previous group's values. New group rows are 16sp and darker than child rows.
        TextView view = convertView instanceof TextView ? (TextView) convertView : row(16, Color.parseColor("#333333"));
        view.setBackgroundColor(Color.parseColor("#F2F2F2"));
        view.setText(groupList.get(groupPosition).get("tag"));
        return view;
    }

    @Override
    public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild,
                             View convertView, ViewGroup parent) {
        // Child rows are 14sp grey. No background is set here.
        TextView view = convertView instanceof TextView ? (TextView) convertView : row(14, Color.parseColor("#666666"));
        final Map<String, String> child = children(groupPosition).get(childPosition);
        view.setText(child.get("tag"));
        // A fresh listener replaces the old one on each bind, so a recycled row never keeps the
        // positions of the item it showed before. The final groupPosition and childPosition
        // captured here are what addService receives.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (OTHER_ID.equals(child.get("id"))) {
                    // Started from the adapter's context with no extras, so the new screen gets no
                    // group or child information.
                    Intent intent = new Intent(context, AddOtherServiceActivity.class);
                    context.startActivity(intent);
                } else {
                    AddServiceActivity.addService(groupPosition, childPosition);
                }
            }
        });
        return view;
    }

    /**
     * Padding is 12dp on all sides, converted by multiplying by screen density. On a density 2.0
     * screen it becomes 24 px. AbsListView.LayoutParams are used because these views are placed as
     * list rows.
     */
    private TextView row(int textSizeSp, int color) {
        TextView view = new TextView(context);
        int pad = (int) (12 * context.getResources().getDisplayMetrics().density);
        view.setPadding(pad, pad, pad, pad);
        view.setGravity(Gravity.CENTER_VERTICAL);
        view.setTextSize(textSizeSp);
        view.setTextColor(color);
        view.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
                AbsListView.LayoutParams.WRAP_CONTENT));
        return view;
    }
}
