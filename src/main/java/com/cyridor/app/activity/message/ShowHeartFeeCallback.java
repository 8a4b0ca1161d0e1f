/*
 * Handles the GET result fetched when a non-opener taps the heart-fee control, and turns the
 * returned fee into a dialog on the activity reached through the click listener.
 */
package com.cyridor.app.activity.message;

import com.zenmeza.baas.android.HubDocument;
import com.zenmeza.baas.android.HubResult;
import com.zenmeza.baas.android.json.JsonObject;

class ShowHeartFeeCallback implements ChatActivity.DealChatHeartCallBack {
    final HeartFeeClickListener parent;

    ShowHeartFeeCallback(HeartFeeClickListener parent) {
       this.parent = parent;
    }

    @Override
    public void onResult(HubResult<JsonObject> result) {
       // A failed request shows nothing to the user, and neither does a success whose data lacks
       // the fee.
       if(result.isSuccess()) {
          HubDocument data = HubDocument.from(result.value().getObject("data"));
          // Shows a dialog only when the data carries total_fee; e.g. 5 becomes the text "5.0"
          // through String.valueOf.
          if(data.contains("total_fee")) {
             double fee = data.getDouble("total_fee");
             this.parent.activity.showFeeDialog(String.valueOf(fee));
          }
       }

    }
}
