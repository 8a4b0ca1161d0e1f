package com.cyridor.app.fragment;

import android.content.Intent;
import android.view.View;

import com.zenmeza.baas.android.HubDocument;
import com.cyridor.app.activity.publish.AlertGroupActivity;
import com.cyridor.app.adapter.GroupListAdapter;
import com.cyridor.app.model.PTContactsGroup;

import java.io.Serializable;

class FragmentPubConditionFriend$2 implements GroupListAdapter.OnDelOrStickClickListener {
    final  FragmentPubConditionFriend fragment;

    FragmentPubConditionFriend$2( FragmentPubConditionFriend fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onEditClick(View view, int pos) {
        Intent intent = new Intent();
        intent.setClass(this.fragment.getActivity(), AlertGroupActivity.class);
        // The cast needs PTContactsGroup to be Serializable, or it throws ClassCastException.
        intent.putExtra("group", (Serializable) this.fragment.groups.get(pos));
        this.fragment.startActivity(intent);
    }

    @Override
    public void onDeleteClick(View view, final int pos) {
        // The row leaves the local list only after the server delete succeeds.
        HubDocument.delete("group", ((PTContactsGroup)this.fragment.groups.get(pos)).getId(), new  FragmentPubConditionFriend$2$1(this, pos));
    }
}
