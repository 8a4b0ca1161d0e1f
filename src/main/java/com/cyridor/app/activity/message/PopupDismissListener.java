/*
 * Dismiss listener that sets the activity window alpha back to 1.0, fully opaque, whenever its
 * popup closes.
 */
package com.cyridor.app.activity.message;

import android.widget.PopupWindow;

class PopupDismissListener implements PopupWindow.OnDismissListener {
    final ChatActivity chatActivity;

    PopupDismissListener(ChatActivity activity) {
        this.chatActivity = activity;
    }

    @Override
    public void onDismiss() {
        this.chatActivity.setWindowAlpha(1.0f);
    }
}
