package com.cyridor.app.fragment;

import android.content.Intent;

import com.cyridor.app.TimeApplication;
import com.cyridor.app.activity.publish.SelectContactsActivity;
import com.cyridor.app.widget.BlankPageView;

/**
 * Used only when the load returned null. Tapping records the host activity in pendingActivities,
 * then opens SelectContactsActivity.
 */
class FragmentPubConditionFriend$1$1 implements BlankPageView.OnBlankListener {
    final  FragmentPubConditionFriend$1 callback;

    FragmentPubConditionFriend$1$1( FragmentPubConditionFriend$1 callback) {
        this.callback = callback;
    }

    @Override
    public void onClick() {
        TimeApplication.getInstance().pendingActivities.add(this.callback.fragment.getActivity());
        Intent intent = new Intent();
        intent.setClass(this.callback.fragment.getActivity(), SelectContactsActivity.class);
        this.callback.fragment.startActivity(intent);
    }
}
