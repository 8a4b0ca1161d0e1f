/*
 * Receives the campaigner lookup for this chat, keeps the first result on the activity and shows
 * its order notice.
 */
package com.cyridor.app.activity.message;

import com.cyridor.app.model.PTCampaigner;

import java.util.ArrayList;

class CampaignerCallback implements PTCampaigner.GetCallback {
    final ChatActivity chatActivity;

    CampaignerCallback(ChatActivity activity) {
        this.chatActivity = activity;
    }

    @Override
    public void onFailure(int i) {

    }

    @Override
    public void onSuccess(ArrayList<PTCampaigner> objects) {
        // A null or empty list, or a null first element, leaves campaigner unchanged; failure
        // codes are ignored as well.
        if (objects != null && objects.size() > 0 && objects.get(0) != null) {
            this.chatActivity.campaigner = objects.get(0);
            if (this.chatActivity.campaigner != null) {
                this.chatActivity.showOrderNotify(this.chatActivity.campaigner);
            }
        }
    }
}
