/*
 * Handles the buttons of the low-balance popup shown during a fee check. Only confirm acts: it
 * opens RechargeActivity from the chat screen reached through the balance check. Cancel and the
 * text callback do nothing, so the fee stays unapplied.
 */
package com.cyridor.app.activity.message;

import android.content.Intent;

import com.cyridor.app.activity.wallet.RechargeActivity;
import com.cyridor.app.widget.PopWindowUtil;

class RechargeDialogClickListener implements PopWindowUtil.OnCenterClickListener {
    final BalanceCheckCallback balanceCheck;

    RechargeDialogClickListener(BalanceCheckCallback balanceCheckCallback) {
        this.balanceCheck = balanceCheckCallback;
    }

    @Override
    public void onCancelClick() {
    }

    @Override
    public void onOkClick() {
        Intent intent = new Intent(this.balanceCheck.outer.chatActivity, RechargeActivity.class);
        this.balanceCheck.outer.chatActivity.startActivity(intent);
    }

    @Override
    public void onOkClickText(String s) {
    }
}
