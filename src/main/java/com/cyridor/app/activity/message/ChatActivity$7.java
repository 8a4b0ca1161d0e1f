package com.cyridor.app.activity.message;

import android.view.View;

class ChatActivity$7 implements View.OnClickListener {
    final ChatActivity activity;

    ChatActivity$7(ChatActivity activity) {
       this.activity = activity;
    }

    @Override
    public void onClick(View view) {
       // Closes the chat screen as soon as the view is tapped.
       this.activity.finish();
    }
}
