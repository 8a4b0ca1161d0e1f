/*
 * Final step of enabling paid heart mode: on a successful server reply it switches the chat
 * toolbar to show the chosen fee, saves the mode per peer and closes the fee popup. The list
 * position from the balance check indexes both heartFeeLabels and heartFeeValues, so those two
 * lists must line up.
 */
package com.cyridor.app.activity.message;

import android.view.View;

import com.zenmeza.baas.android.HubResult;
import com.zenmeza.baas.android.json.JsonObject;
import com.cyridor.app.utils.SharedPrefsUtil;
import com.cyridor.app.utils.ToastUtil;

class OpenHeartModeCallback implements ChatActivity.DealChatHeartCallBack {
    final BalanceCheckCallback balanceCheck;

    OpenHeartModeCallback(BalanceCheckCallback balanceCheckCallback) {
        this.balanceCheck = balanceCheckCallback;
    }

    @Override
    public void onResult(HubResult<JsonObject> hubResult) {
        // On failure only a toast is shown; the popup stays open and nothing is saved.
        if (!hubResult.isSuccess()) {
            ToastUtil.showToast(this.balanceCheck.outer.chatActivity.getApplicationContext(), "开启带心意模式失败");
            return;
        }
        ToastUtil.showToast(this.balanceCheck.outer.chatActivity.getApplicationContext(), "成功开启带心意模式");
        this.balanceCheck.outer.chatActivity.optionsVisible = true;
        this.balanceCheck.outer.chatActivity.heartChatIcon.setVisibility(View.GONE);
        this.balanceCheck.outer.chatActivity.feeTextView.setVisibility(View.VISIBLE);
        this.balanceCheck.outer.chatActivity.feeTextView.setText(ChatActivity.heartFeeLabels.get(this.balanceCheck.position));
        // Each key joins the peer id and a suffix, e.g. peer "42" gives "42is_open_chat_fee".
        SharedPrefsUtil.putBoolean(
                this.balanceCheck.outer.chatActivity.getApplicationContext(),
                ChatActivity.peerUserId + "is_open_chat_fee",
                true
        );
        SharedPrefsUtil.putBoolean(
                this.balanceCheck.outer.chatActivity.getApplicationContext(),
                ChatActivity.peerUserId + "is_opener",
                true
        );
        // The unrounded list value is saved as text, e.g. 10.0 becomes "10.0".
        SharedPrefsUtil.putString(
                this.balanceCheck.outer.chatActivity.getApplicationContext(),
                ChatActivity.peerUserId + "chat_heart_fee",
                String.valueOf(ChatActivity.heartFeeValues.get(this.balanceCheck.position))
        );
        this.balanceCheck.outer.chatActivity.feePopup.dismiss();
    }
}
