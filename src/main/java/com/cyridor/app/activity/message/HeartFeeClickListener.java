/*
 * Click handler for the heart-fee control. When options are hidden it opens the fee picker. When
 * they are shown, it either requests the peer's favourite-chat state or offers a bottom menu
 * handled by HeartFeeMenuListener.
 */
package com.cyridor.app.activity.message;

import android.text.TextUtils;
import android.view.View;

import com.zenmeza.baas.android.Rest;
import com.cyridor.app.R;
import com.cyridor.app.utils.SharedPrefsUtil;
import com.cyridor.app.widget.PopWindowUtil;

class HeartFeeClickListener implements View.OnClickListener {
    final ChatActivity activity;

    HeartFeeClickListener(ChatActivity activity) {
       this.activity = activity;
    }

    @Override
    public void onClick(View view) {
       if(this.activity.optionsVisible) {
          // The per-peer flag and fee are read from shared preferences, under keys formed by
          // appending "is_opener" or "chat_heart_fee" to the peer id.
          if(!SharedPrefsUtil.getBoolean(this.activity.getApplicationContext(), ChatActivity.peerUserId + "is_opener",false)) {
             String content = SharedPrefsUtil.getString(this.activity.getApplicationContext(),ChatActivity.peerUserId + "chat_heart_fee", null);
             // The GET request is made only if a fee is stored for this peer and the peer id is
             // set; otherwise the click does nothing.
             if(!TextUtils.isEmpty(content) && ChatActivity.peerUserId != null) {
                this.activity.favoriteChat(Rest.Method.GET, ChatActivity.peerUserId, null, new ShowHeartFeeCallback(this));
             }
          } else {
             // Shown when the is_opener flag is true.
             PopWindowUtil.showBottomPop(this.activity.getWindow().getDecorView().getRootView(), this.activity.getString(R.string.cancel_heart_chat), this.activity.getString(R.string.change_heart_fee), new HeartFeeMenuListener(this));
          }
       } else {
          this.activity.showFeePicker();
       }

    }
}
