package com.cyridor.app.fragment;

import android.content.Intent;
import android.view.View;

import com.cyridor.app.model.PTContactsGroup;

import java.util.ArrayList;

class FragmentPubConditionFriend$4 implements View.OnClickListener {
    final  FragmentPubConditionFriend fragment;

    FragmentPubConditionFriend$4( FragmentPubConditionFriend fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        // 列表为空或选中项已被删除时不做处理
        if (FragmentPubConditionFriend.selectedIndex >= this.fragment.groups.size()) {
            return;
        }
        Intent intent = new Intent();
        // The result goes out as a broadcast with flag 4, sent before the host activity finishes.
        intent.setAction("PublishTaskPosiActivity_action_tag");
        intent.putExtra("flag", 4);
        // Always a one-element list, since only one group can be selected.
        ArrayList<String> select_list = new ArrayList<String>();
        select_list.add(((PTContactsGroup)this.fragment.groups.get(FragmentPubConditionFriend.selectedIndex)).getId());
        intent.putStringArrayListExtra("group", select_list);
        intent.putExtra("name", ((PTContactsGroup)this.fragment.groups.get(FragmentPubConditionFriend.selectedIndex)).getTag_name());
        this.fragment.getActivity().sendBroadcast(intent);
        this.fragment.getActivity().finish();
        // Reset so a later screen starts at the first item.
        FragmentPubConditionFriend.selectedIndex = 0;
    }
}
