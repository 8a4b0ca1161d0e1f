/*
 * Click handler that dismisses the activity's fee popup without changing any fee setting or stored
 * preference.
 */
package com.cyridor.app.activity.message;

import android.view.View;

class FeePopupCloseListener implements View.OnClickListener {
    final ChatActivity chatActivity;

    FeePopupCloseListener(ChatActivity activity) {
        this.chatActivity = activity;
    }

    @Override
    public void onClick(View view) {
        this.chatActivity.feePopup.dismiss();
    }
}
