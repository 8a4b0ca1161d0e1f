/*
 * Opens the order screen that matches who owns the campaigner record. Every handled status leads
 * to the same choice: if the campaigner's user id is the peer's, JoinDetailsActivity gets the
 * whole campaigner as "order"; otherwise TaskCtrActivity gets only its order id as "id". Any
 * status not listed does nothing.
 */
package com.cyridor.app.activity.message;

import android.content.Intent;
import android.view.View;

import com.cyridor.app.activity.order.JoinDetailsActivity;
import com.cyridor.app.activity.order.TaskCtrActivity;
import com.cyridor.app.model.PTCampaigner;

class OrderClickListener implements View.OnClickListener {
    final ChatActivity chatActivity;
    /**
     * The order status is fixed when the listener is built, so a later status change needs a new
     * listener.
     */
    final int orderStatus;
    /**
     * Must be non-null, since every handled status calls getUserId on it.
     */
    final PTCampaigner campaigner;

    OrderClickListener(ChatActivity activity, int orderStatus, PTCampaigner pTCampaigner) {
        this.chatActivity = activity;
        this.orderStatus = orderStatus;
        this.campaigner = pTCampaigner;
    }

    @Override
    public void onClick(View view) {
        // The three case groups run identical code, so adding a status to a group, or removing
        // one, only decides whether a click opens a screen at all.
        switch (this.orderStatus) {
            case -1:
            case -2:
            case -4:
            case 2:
                // Example: status 3 with a campaigner user id equal to peerUserId opens
                // JoinDetailsActivity; with any other id it opens TaskCtrActivity.
                if (this.campaigner.getUserId().equals(ChatActivity.peerUserId)) {
                    Intent intent = new Intent(this.chatActivity.getApplicationContext(), JoinDetailsActivity.class);
                    intent.putExtra("order", this.campaigner);
                    this.chatActivity.startActivity(intent);
                    return;
                } else {
                    Intent intent1 = new Intent(this.chatActivity.getApplicationContext(), TaskCtrActivity.class);
                    intent1.putExtra("id", this.campaigner.getOrderId());
                    this.chatActivity.startActivity(intent1);
                    return;
                }

            case 1:
                if (this.campaigner.getUserId().equals(ChatActivity.peerUserId)) {
                    Intent intent2 = new Intent(this.chatActivity.getApplicationContext(), JoinDetailsActivity.class);
                    intent2.putExtra("order", this.campaigner);
                    this.chatActivity.startActivity(intent2);
                    return;
                } else {
                    Intent intent3 = new Intent(this.chatActivity.getApplicationContext(), TaskCtrActivity.class);
                    intent3.putExtra("id", this.campaigner.getOrderId());
                    this.chatActivity.startActivity(intent3);
                    return;
                }
            case 3:
            case 4:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case -9:
                if (this.campaigner.getUserId().equals(ChatActivity.peerUserId)) {
                    Intent intent4 = new Intent(this.chatActivity.getApplicationContext(), JoinDetailsActivity.class);
                    intent4.putExtra("order", this.campaigner);
                    this.chatActivity.startActivity(intent4);
                    return;
                } else {
                    Intent intent5 = new Intent(this.chatActivity.getApplicationContext(), TaskCtrActivity.class);
                    intent5.putExtra("id", this.campaigner.getOrderId());
                    this.chatActivity.startActivity(intent5);
                    return;
                }
            // Statuses such as 0, 5 or 6 end up here, and the click is ignored.
            default:
                return;
        }
    }
}
