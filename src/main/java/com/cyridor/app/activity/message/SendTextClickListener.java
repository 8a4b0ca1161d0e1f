/*
 * Send-button handler that stores the input field on the activity and sends the field's current
 * text.
 */
package com.cyridor.app.activity.message;

import android.widget.Button;
import android.widget.EditText;

import com.cyridor.app.fragment.inputoptionsfragment.InputOptionsFragment;

class SendTextClickListener implements InputOptionsFragment.SendClickLitener {
    final ChatActivity activity;

    SendTextClickListener(ChatActivity activity) {
       this.activity = activity;
    }

    @Override
    public void onSend(Button sendButton, EditText inputEditText) {
       // The field reference is saved on the activity on every send, replacing any earlier one,
       // before the text reaches sendText.
       this.activity.inputEditText = inputEditText;
       String messageBody = inputEditText.getText().toString();
       this.activity.sendText(messageBody);
    }
}
