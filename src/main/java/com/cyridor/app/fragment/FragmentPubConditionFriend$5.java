package com.cyridor.app.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class FragmentPubConditionFriend$5 extends BroadcastReceiver {
    final  FragmentPubConditionFriend fragment;

    FragmentPubConditionFriend$5( FragmentPubConditionFriend fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // 刷新列表
        this.fragment.loadContacts();
    }
}
