/*
 * Second step of opening paid heart mode for a fee choice: given the current balance, it either
 * asks the server to apply the fee or offers a recharge prompt. The fee parameters and the chosen
 * list position come from the click that started the check, and are handed on to the next
 * callback.
 */
package com.cyridor.app.activity.message;

import com.zenmeza.baas.android.Rest;
import com.zenmeza.baas.android.json.JsonObject;
import com.cyridor.app.R;
import com.cyridor.app.model.PTProfile;
import com.cyridor.app.widget.PopWindowUtil;

class BalanceCheckCallback implements PTProfile.GetAccountBalanceCallback {
    final FeeOptionClickListener outer;
    final JsonObject feeParams;
    final int position;

    BalanceCheckCallback(FeeOptionClickListener feeOptionClickListener, JsonObject jsonObject, int i) {
        this.outer = feeOptionClickListener;
        this.feeParams = jsonObject;
        this.position = i;
    }

    @Override
    public void onUnavailable() {
    }

    @Override
    public void onBalance(double v) {
        // Any positive balance passes. A zero or negative balance shows the recharge popup
        // instead, and no fee request is sent.
        if (v > 0.0d) {
            ChatActivity.balance = v;
            this.outer.chatActivity.favoriteChat(Rest.Method.POST, ChatActivity.peerUserId, feeParams, new OpenHeartModeCallback(this));
        } else {
            PopWindowUtil.showCenterPop(
                    this.outer.chatActivity.getWindow().getDecorView(), null,
                    this.outer.chatActivity.getString(R.string.balance_not_enough),
                    this.outer.chatActivity.getString(R.string.cancel),
                    this.outer.chatActivity.getString(R.string.recharge),
                    1, new RechargeDialogClickListener(this)
            );
        }
    }
}
