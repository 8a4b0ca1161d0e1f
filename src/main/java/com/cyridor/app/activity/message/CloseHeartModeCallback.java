/*
 * Handles the server's reply to a request to cancel heart mode in a chat, and reaches the chat
 * activity through two parent links. A successful reply removes the peer's stored fee settings and
 * resets the activity's fee state and views. A failed reply only shows a toast and leaves
 * everything unchanged.
 */
package com.cyridor.app.activity.message;

import android.view.View;

import com.zenmeza.baas.android.HubResult;
import com.zenmeza.baas.android.json.JsonObject;
import com.cyridor.app.utils.SharedPrefsUtil;
import com.cyridor.app.utils.ToastUtil;

class CloseHeartModeCallback implements ChatActivity.DealChatHeartCallBack {
    final HeartFeeMenuListener parent;

    CloseHeartModeCallback(HeartFeeMenuListener parent) {
       this.parent = parent;
    }

    @Override
    public void onResult(HubResult<JsonObject> result) {
       if(result.isSuccess()) {
          // On success, clears the three per-peer preference keys and resets the fee state.
          ToastUtil.showToast(this.parent.parent.activity.getApplicationContext(), "成功取消带心意模式");
          // Each key is the peer id followed by a fixed suffix, so only this peer's settings are
          // cleared.
          SharedPrefsUtil.remove(this.parent.parent.activity.getApplicationContext(), ChatActivity.peerUserId + "chat_heart_fee");
          SharedPrefsUtil.remove(this.parent.parent.activity.getApplicationContext(), ChatActivity.peerUserId + "is_opener");
          SharedPrefsUtil.remove(this.parent.parent.activity.getApplicationContext(), ChatActivity.peerUserId + "is_open_chat_fee");
          this.parent.parent.activity.optionsVisible = false;
          this.parent.parent.activity.feeIndex = 0;
          // The heart icon returns and the fee label hides.
          this.parent.parent.activity.heartChatIcon.setVisibility(View.VISIBLE);
          this.parent.parent.activity.feeTextView.setVisibility(View.GONE);
       } else {
          ToastUtil.showToast(this.parent.parent.activity.getApplicationContext(), "取消带心意模式失败");
       }

    }
}
