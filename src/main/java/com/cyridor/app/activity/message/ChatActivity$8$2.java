package com.cyridor.app.activity.message;

import com.zenmeza.baas.android.Rest;
import com.cyridor.app.widget.PopWindowUtil;

class ChatActivity$8$2 implements PopWindowUtil.OnBottomClickListener {
    final ChatActivity$8 parent;

    ChatActivity$8$2(ChatActivity$8 parent) {
       this.parent = parent;
    }

    @Override
    public void onOkClick() {
       // Confirm cancels the mode with a DELETE, the second button opens the fee picker, and
       // cancel does nothing.
       this.parent.activity.favoriteChat(Rest.Method.DELETE, ChatActivity.peerUserId, null, new ChatActivity$8$2$1(this));
    }

    @Override
    public void onNoClick() {
       this.parent.activity.showFeePicker();
    }

    @Override
    public void onCancelClick() {
    }
}
