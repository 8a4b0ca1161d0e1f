/*
 * Stores an account balance lookup result in the static ChatActivity.balance, which all chat
 * screens share. An unavailable balance leaves the previous value in place.
 */
package com.cyridor.app.activity.message;

import com.cyridor.app.model.PTProfile;

class BalanceCallback implements PTProfile.GetAccountBalanceCallback {
    final ChatActivity chatActivity;

    BalanceCallback(ChatActivity activity) {
        this.chatActivity = activity;
    }

    @Override
    public void onUnavailable() {
    }

    @Override
    public void onBalance(double v) {
        ChatActivity.balance = v;
    }
}
