/*
 * Lists invite messages in the platform's one-line layout, where ArrayAdapter shows each message's
 * toString() as the row text.
 */
package com.cyridor.app.fx.others;

import android.content.Context;

import com.cyridor.app.domain.InviteMessage;

import java.util.List;

/**
 * 新朋友（好友邀请）列表，每行一条邀请消息。
 */
public class NewFriendsAdapter extends android.widget.ArrayAdapter<InviteMessage> {

    public NewFriendsAdapter(Context context, List<InviteMessage> msgs) {
        super(context, android.R.layout.simple_list_item_1, msgs);
    }
}
