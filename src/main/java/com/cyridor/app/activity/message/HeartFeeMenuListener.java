/*
 * Handles the bottom menu from HeartFeeClickListener: OK sends a DELETE favourite-chat request for
 * the peer, No reopens the fee picker, and cancel does nothing.
 */
package com.cyridor.app.activity.message;

import com.zenmeza.baas.android.Rest;
import com.cyridor.app.widget.PopWindowUtil;

class HeartFeeMenuListener implements PopWindowUtil.OnBottomClickListener {
    final HeartFeeClickListener parent;

    HeartFeeMenuListener(HeartFeeClickListener parent) {
       this.parent = parent;
    }

    @Override
    public void onOkClick() {
       this.parent.activity.favoriteChat(Rest.Method.DELETE, ChatActivity.peerUserId, null, new CloseHeartModeCallback(this));
    }

    @Override
    public void onNoClick() {
       this.parent.activity.showFeePicker();
    }

    @Override
    public void onCancelClick() {
    }
}
