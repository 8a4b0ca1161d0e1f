/*
 * Click handler that opens ChatSingleSettingActivity for the current chat peer, passing the peer's
 * id, avatar and name as intent extras.
 */
package com.cyridor.app.activity.message;

import android.content.Intent;
import android.view.View;

class ChatSettingClickListener implements View.OnClickListener {
    final ChatActivity activity;

    ChatSettingClickListener(ChatActivity activity) {
       this.activity = activity;
    }

    @Override
    public void onClick(View view) {
       Intent intent = new Intent(this.activity, ChatSingleSettingActivity.class);
       // The peer id and name come from static ChatActivity fields, while the avatar is read from
       // this activity instance.
       intent.putExtra("chat_setting_userID", ChatActivity.peerUserId);
       intent.putExtra("chat_setting_user_avator", this.activity.peerAvatar);
       intent.putExtra("chat_setting_username", ChatActivity.peerName);
       this.activity.startActivity(intent);
    }
}
