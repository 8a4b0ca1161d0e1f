package com.cyridor.app.activity.myself;

import com.zenmeza.baas.android.HubUser;
import com.cyridor.app.adapter.AddFriendAdapter;

class AddFriendActivity$1$2 implements AddFriendAdapter.OnGuanzhuClickListener {
    final AddFriendActivity$1 outer;

    AddFriendActivity$1$2(AddFriendActivity$1 outer) {
        this.outer = outer;
    }

    @Override
    public void onGuanzhuClick(int position) {
        // Follows by the row's "uid" and passes the position on, so the result handler removes
        // that same row.
        HubUser.withUserName(outer.activity.nearbyUsers.get(position).get("uid")).follow(new AddFriendActivity$1$2$1(this, position));
    }
}
