/*
 * Receives a finished voice recording from the input panel and sends it through
 * ChatActivity.sendVoice, with the activity, the file path and the length in whole seconds.
 */
package com.cyridor.app.activity.message;

import android.text.TextUtils;

import com.cyridor.app.fragment.inputoptionsfragment.InputOptionsFragment;

class VoiceRecordedListener implements InputOptionsFragment.RecordVoiceClickLitener {
    final ChatActivity activity;

    VoiceRecordedListener(ChatActivity activity) {
       this.activity = activity;
    }

    @Override
    public void onVoiceRecorded(float seconds, String filePath) {
       // Null or empty paths are dropped. Seconds are truncated, e.g. 3.9 becomes 3.
       if(!TextUtils.isEmpty(filePath)) {
          ChatActivity.sendVoice(this.activity, filePath, (int)seconds);
       }

    }
}
