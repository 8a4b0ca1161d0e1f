/*
 * Handles confirming a fee in the fee picker: it turns the selected roller position into a rounded
 * fee request and starts a balance check, whose callback carries that request onward.
 */
package com.cyridor.app.activity.message;

import android.text.TextUtils;
import android.view.View;

import com.zenmeza.baas.android.json.JsonObject;
import com.cyridor.app.model.PTProfile;
import com.cyridor.app.utils.ToastUtil;
import com.cyridor.app.widget.rollerview.LoopView;

import java.math.BigDecimal;

class FeeOptionClickListener implements View.OnClickListener {
    final ChatActivity chatActivity;
    final LoopView listView;
    final String text;

    FeeOptionClickListener(ChatActivity activity, LoopView loopView, String str) {
        this.chatActivity = activity;
        this.listView = loopView;
        this.text = str;
    }

    @Override
    public void onClick(View view) {
        int selectedItem = this.listView.getSelectedItem();
        // A non-empty text means a fee is already set, so picking the same index as feeIndex again
        // is rejected with a toast.
        if (!TextUtils.isEmpty(this.text) && this.chatActivity.feeIndex == selectedItem) {
            ToastUtil.showToast(this.chatActivity.getApplicationContext(), "请更改心意价格");
            return;
        }
        JsonObject jsonObject = new JsonObject();
        double doubleValue = ChatActivity.heartFeeValues.get(selectedItem);
        // The fee is rounded half-up to two decimal places, e.g. 9.999 becomes 10.0.
        jsonObject.put(
                "fee",
                new BigDecimal(doubleValue)
                        .setScale(2, BigDecimal.ROUND_HALF_UP)
                        .doubleValue()
        );
        PTProfile.getAccountBalanceByChat(new BalanceCheckCallback(this, jsonObject, selectedItem));
    }
}
