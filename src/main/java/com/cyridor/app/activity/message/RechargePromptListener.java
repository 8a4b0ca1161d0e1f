/*
 * Handles the buttons of a recharge popup tied directly to ChatActivity. Confirm starts
 * RechargeActivity from that activity, while cancel and the text callback do nothing.
 */
package com.cyridor.app.activity.message;

import android.content.Intent;

import com.cyridor.app.activity.wallet.RechargeActivity;
import com.cyridor.app.widget.PopWindowUtil;

class RechargePromptListener implements PopWindowUtil.OnCenterClickListener {
    final ChatActivity chatActivity;

    RechargePromptListener(ChatActivity activity) {
        this.chatActivity = activity;
    }

    @Override
    public void onCancelClick() {
    }

    @Override
    public void onOkClick() {
        Intent intent = new Intent(this.chatActivity, RechargeActivity.class);
        this.chatActivity.startActivity(intent);
    }

    @Override
    public void onOkClickText(String s) {
    }
}
