/*
 * Copies filter choices from an incoming broadcast into the fragment's fields, then posts a
 * message with arg1 = 1 so FilterMessageHandler runs the filtered query.
 */
package com.cyridor.app.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Message;

class FilterReceiver extends BroadcastReceiver {
    final FragmentPubConditionNearBy fragment;

    FilterReceiver(FragmentPubConditionNearBy fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent != null && intent.getExtras() != null) {
            // A missing gender extra reads as 0 and missing ages or lists as null; intents without
            // extras are ignored entirely.
            fragment.gender = intent.getExtras().getInt("gender");
            fragment.minAge = intent.getExtras().getString("age0");
            fragment.maxAge = intent.getExtras().getString("age1");
            fragment.majors = intent.getExtras().getStringArrayList("major");
            fragment.professions = intent.getExtras().getStringArrayList("pro");

            Message message = new Message();
            message.arg1 = 1;
            fragment.filterHandler.sendMessage(message);
        }
    }
}
