/*
 * Click handler that closes the chat screen by finishing the ChatActivity it was given.
 */
package com.cyridor.app.activity.message;

import android.view.View;

class BackClickListener implements View.OnClickListener {
    final ChatActivity activity;

    BackClickListener(ChatActivity activity) {
       this.activity = activity;
    }

    @Override
    public void onClick(View view) {
       this.activity.finish();
    }
}
