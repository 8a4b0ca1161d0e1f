/*
 * Lets the user pick one contact group as a publishing condition. On view creation it loads groups
 * asynchronously through PTContactsGroup.getContacts, then either fills a SlideListView through
 * GroupListAdapter or shows a blank page inviting the user to add friends. A row click stores its
 * position in the static selectedIndex, and swipe actions either edit a group in
 * AlertGroupActivity or delete it on the Hub backend. The confirm button broadcasts the chosen
 * group's id and tag name, then finishes the host activity, while a refresh broadcast reloads the
 * list.
 */
package com.cyridor.app.fragment;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.zenmeza.baas.android.HubDocument;
import com.zenmeza.baas.android.HubHandler;
import com.zenmeza.baas.android.HubResult;
import com.cyridor.app.R;
import com.cyridor.app.TimeApplication;
import com.cyridor.app.activity.publish.AlertGroupActivity;
import com.cyridor.app.activity.publish.SelectContactsActivity;
import com.cyridor.app.adapter.GroupListAdapter;
import com.cyridor.app.model.PTContactsGroup;
import com.cyridor.app.utils.ToastUtil;
import com.cyridor.app.widget.BlankPageView;
import com.cyridor.app.widget.SlideListView;

import java.util.ArrayList;

public class FragmentPubConditionFriend extends Fragment {

    /**
     * Backing list for the adapter; the load callback swaps in a new list object rather than
     * filling this one, so a fresh adapter is built on each load.
     */
    ArrayList<PTContactsGroup> groups = new ArrayList<PTContactsGroup>();
    // 选中的好友或者群标签，默认为0，不支持多选
    public static int selectedIndex = 0;
    private Button confirmButton;
    private SlideListView listView;
    GroupListAdapter adapter;
    String TAG = "FragmentPubConditionFriend";
    RelativeLayout contentLayout;
    LinearLayout blankPageLayout;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_condition_friend, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Registering before loading means a refresh broadcast arriving during the first load
        // triggers another getContacts call; the receiver stays registered until onDestroy, not
        // onDestroyView.
        IntentFilter filter = new IntentFilter("FragmentPubConditionFriend_action_refresh");
        getActivity().registerReceiver(refreshReceiver, filter);
        // selectedIndex is static, so it is shared by every instance and outlives a single screen;
        // resetting it here makes a fresh view start with the first row selected.
        selectedIndex = 0;
        initViews(view);
        loadContacts();
    }

    private void initViews(View view) {
        contentLayout = (RelativeLayout) view.findViewById(R.id.fragment_condition_friend_content_rl);
        blankPageLayout = (LinearLayout) view.findViewById(R.id.fragment_condition_friend_blank_page_ll);
        listView = (SlideListView) view.findViewById(R.id.recyclerview_condition_friend);
        confirmButton = (Button) view.findViewById(R.id.btn_friends_condition_queding);
        confirmButton.setOnClickListener(confirmClickListener);

    }

    /***
     * 加载列表
     */
    final void loadContacts() {
        // Emptying the list first means that until the callback arrives, groups has size 0, so the
        // confirm guard ignores clicks.
        groups.clear();
        PTContactsGroup.getContacts(new ContactsLoadCallback(this));
    }

    /***
     * 初始化列表
     */
    final void initListView() {
        // Built anew on each load because groups may now point to a different list object handed
        // over by the callback.
        adapter = new GroupListAdapter(getActivity(), groups);
        listView.setAdapter(adapter);

        // Both listeners hold the fragment and read groups and adapter only when an event fires,
        // so they see whatever list the latest load installed.
        adapter.setOnDelOrStickClickListener(new GroupEditDeleteListener(this));
        listView.setOnItemClickListener(new GroupItemClickListener(this));

    }
    // 确定按钮点击事件
    private View.OnClickListener confirmClickListener = new ConfirmClickListener(this);


    private BroadcastReceiver refreshReceiver = new RefreshReceiver(this);
    //销毁广播
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (refreshReceiver != null) {
            getActivity().unregisterReceiver(refreshReceiver);
        }
    }

    /**
     * Receives the loaded groups. A null list is treated as having no contacts and switches to the
     * blank page, while a non-null list, even an empty one, shows the list view.
     */
    static class ContactsLoadCallback implements PTContactsGroup.GetCallback {
        final  FragmentPubConditionFriend fragment;

        ContactsLoadCallback(FragmentPubConditionFriend fragment) {
            this.fragment = fragment;
        }

        @Override
        @SuppressLint({"LongLogTag"})
        public void onResult(ArrayList<PTContactsGroup> list) {
            Log.i(this.fragment.TAG, "listComment    " + list);
            if(list != null) {
                this.fragment.contentLayout.setVisibility(View.VISIBLE);
                this.fragment.blankPageLayout.setVisibility(View.GONE);
                // Clearing the blank layout keeps repeated loads from stacking BlankPageView
                // instances; the else branch clears it before adding a new one for the same
                // reason.
                this.fragment.blankPageLayout.removeAllViews();
                this.fragment.groups = list;
                this.fragment.initListView();
            } else {
                this.fragment.contentLayout.setVisibility(View.GONE);
                this.fragment.blankPageLayout.setVisibility(View.VISIBLE);
                this.fragment.blankPageLayout.removeAllViews();
                BlankPageView blankPageView = new BlankPageView("生活中少不了朋友的陪伴，多交几个朋友吧", R.mipmap.icon_renwukong);
                blankPageView.setOnBlankClickListener(new AddFriendsBlankClickListener(this));
                this.fragment.blankPageLayout.setVisibility(View.VISIBLE);
                this.fragment.blankPageLayout.addView(blankPageView.getBlankView());
            }

        }
    }

    /**
     * Opens SelectContactsActivity from the blank page; it reaches the fragment through the
     * callback that created it.
     */
    static class AddFriendsBlankClickListener implements BlankPageView.OnBlankListener {
        final ContactsLoadCallback callback;

        AddFriendsBlankClickListener(ContactsLoadCallback callback) {
            this.callback = callback;
        }

        @Override
        public void onClick() {
            // The host activity is added to the application's pendingActivities list before the
            // contact picker starts.
            TimeApplication.getInstance().pendingActivities.add(this.callback.fragment.getActivity());
            Intent intent = new Intent();
            intent.setClass(this.callback.fragment.getActivity(), SelectContactsActivity.class);
            this.callback.fragment.startActivity(intent);
        }
    }

    /**
     * Handles the adapter's per-row edit and delete actions; pos is the row's index in groups.
     */
    static class GroupEditDeleteListener implements GroupListAdapter.OnDelOrStickClickListener {
        final  FragmentPubConditionFriend fragment;

        GroupEditDeleteListener(FragmentPubConditionFriend fragment) {
            this.fragment = fragment;
        }

        @Override
        public void onEditClick(View view, int pos) {
            Intent intent = new Intent();
            intent.setClass(this.fragment.getActivity(), AlertGroupActivity.class);
            // PTContactsGroup is Serializable, so the group goes in as a Serializable extra.
            intent.putExtra("group", this.fragment.groups.get(pos));
            this.fragment.startActivity(intent);
        }

        @Override
        public void onDeleteClick(View view, final int pos) {
            // Deletes the document in collection "group" whose id matches the row's group; the
            // local row is removed only after the handler reports success.
            HubDocument.delete("group", this.fragment.groups.get(pos).getId(), new GroupDeleteHandler(this, pos));
        }
    }

    /**
     * Keeps the row position captured when delete was clicked, so that index can be removed from
     * groups after the backend answers.
     */
    static class GroupDeleteHandler implements HubHandler<Void> {
        final GroupEditDeleteListener listener;
        final int position;

        GroupDeleteHandler(GroupEditDeleteListener listener, int position) {
            this.listener = listener;
            this.position = position;
        }

        @Override
        public void handle(HubResult<Void> result) {
            if(result.isSuccess()) {
                ToastUtil.showToast(this.listener.fragment.getActivity(), "删除成功");
                // Removing by index shifts later rows down. For example, deleting position 1 of
                // three groups leaves the former third group at index 1. selectedIndex is left
                // unchanged, and if it now equals or exceeds the size, confirm does nothing.
                this.listener.fragment.groups.remove(this.position);
                this.listener.fragment.adapter.notifyDataSetChanged();
            } else {
                ToastUtil.showToast(this.listener.fragment.getActivity(), "删除失败");
            }

        }
    }

    /**
     * Selection is single: clicking a row overwrites selectedIndex, and notifyDataSetChanged makes
     * the adapter redraw its rows.
     */
    static class GroupItemClickListener implements AdapterView.OnItemClickListener {
        final  FragmentPubConditionFriend fragment;

        GroupItemClickListener(FragmentPubConditionFriend fragment) {
            this.fragment = fragment;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            FragmentPubConditionFriend.selectedIndex = position;
            this.fragment.adapter.notifyDataSetChanged();
        }
    }

    /**
     * Sends the chosen group to the publishing screen and closes the host activity.
     */
    static class ConfirmClickListener implements View.OnClickListener {
        final  FragmentPubConditionFriend fragment;

        ConfirmClickListener(FragmentPubConditionFriend fragment) {
            this.fragment = fragment;
        }

        @Override
        public void onClick(View v) {
            // 列表为空或选中项已被删除时不做处理
            if (FragmentPubConditionFriend.selectedIndex >= this.fragment.groups.size()) {
                return;
            }
            Intent intent = new Intent();
            intent.setAction("PublishTaskPosiActivity_action_tag");
            intent.putExtra("flag", 4);
            // The id travels as a one-item string list under "group". For example, with
            // selectedIndex 1 the list holds groups.get(1).getId(), "name" carries that group's
            // tag name, and flag 4 goes alongside under "flag".
            ArrayList<String> select_list = new ArrayList<String>();
            select_list.add(this.fragment.groups.get(FragmentPubConditionFriend.selectedIndex).getId());
            intent.putStringArrayListExtra("group", select_list);
            intent.putExtra("name", this.fragment.groups.get(FragmentPubConditionFriend.selectedIndex).getTag_name());
            this.fragment.getActivity().sendBroadcast(intent);
            this.fragment.getActivity().finish();
            // Reset after sending so the next use of the static selection starts from the first
            // row again.
            FragmentPubConditionFriend.selectedIndex = 0;
        }
    }

    /**
     * Listens for the "FragmentPubConditionFriend_action_refresh" action registered in
     * onViewCreated; each broadcast reloads the groups through loadContacts.
     */
    static class RefreshReceiver extends BroadcastReceiver {
        final  FragmentPubConditionFriend fragment;

        RefreshReceiver(FragmentPubConditionFriend fragment) {
            this.fragment = fragment;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // 刷新列表
            this.fragment.loadContacts();
        }
    }
}
