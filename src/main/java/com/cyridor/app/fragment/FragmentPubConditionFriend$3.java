package com.cyridor.app.fragment;

import android.view.View;
import android.widget.AdapterView;

class FragmentPubConditionFriend$3 implements AdapterView.OnItemClickListener {
    final  FragmentPubConditionFriend fragment;

    FragmentPubConditionFriend$3( FragmentPubConditionFriend fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Only one selection exists; it goes in the static field and every row is redrawn.
        FragmentPubConditionFriend.selectedIndex = position;
        this.fragment.adapter.notifyDataSetChanged();
    }
}
