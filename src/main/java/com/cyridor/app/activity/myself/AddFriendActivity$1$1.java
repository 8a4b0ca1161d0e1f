package com.cyridor.app.activity.myself;

import android.content.Intent;
import android.view.View;

import com.cyridor.app.activity.personinfo.MyselfInfoActivity;
import com.cyridor.app.adapter.AddFriendAdapter;

/**
 * Opens the tapped user's profile, passing that row's "uid" as the "userId" extra.
 */
class AddFriendActivity$1$1 implements AddFriendAdapter.OnRecyclerViewItemClickListener {
    final AddFriendActivity$1 outer;

    AddFriendActivity$1$1(AddFriendActivity$1 outer) {
        this.outer = outer;
    }

    @Override
    public void onItemClick(View view, int position) {
        Intent i = new Intent();
        i.setClass(outer.activity, MyselfInfoActivity.class);
        i.putExtra("userId", outer.activity.nearbyUsers.get(position).get("uid"));
        outer.activity.startActivity(i);
    }
}
