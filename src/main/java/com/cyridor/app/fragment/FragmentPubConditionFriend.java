package com.cyridor.app.fragment;

import android.content.BroadcastReceiver;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.cyridor.app.R;
import com.cyridor.app.adapter.GroupListAdapter;
import com.cyridor.app.model.PTContactsGroup;
import com.cyridor.app.widget.SlideListView;

import java.util.ArrayList;

/**
 * Picks one friend group and sends its id and tag name back by broadcast. The choice is an index
 * into groups held in a static field, shared by all instances and reset to 0 on each view
 * creation.
 */
public class FragmentPubConditionFriend extends Fragment {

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

        // Any broadcast with this action reloads the list; the receiver is unregistered in
        // onDestroy.
        IntentFilter filter = new IntentFilter("FragmentPubConditionFriend_action_refresh");
        getActivity().registerReceiver(refreshReceiver, filter);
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
        // groups stays empty until the callback replaces it, so tapping confirm in the meantime
        // does nothing.
        groups.clear();
        PTContactsGroup.getContacts(new FragmentPubConditionFriend$1(this));
    }

    /***
     * 初始化列表
     */
    final void initListView() {
        // Rebuilt on every load so the adapter wraps the current groups list.
        adapter = new GroupListAdapter(getActivity(), groups);
        listView.setAdapter(adapter);

        adapter.setOnDelOrStickClickListener(new FragmentPubConditionFriend$2(this));
        listView.setOnItemClickListener(new FragmentPubConditionFriend$3(this));

    }
    // 确定按钮点击事件
    private View.OnClickListener confirmClickListener = new FragmentPubConditionFriend$4(this);


    private BroadcastReceiver refreshReceiver = new FragmentPubConditionFriend$5(this);
    //销毁广播
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (refreshReceiver != null) {
            getActivity().unregisterReceiver(refreshReceiver);
        }
    }

}
