/*
 * Last step after an image delivery: it redraws the message adapter, then selects the final row so
 * the list shows the newest message.
 */
package com.cyridor.app.activity.message;

class ScrollToBottomRunnable implements Runnable {
    final ChatListRefreshRunnable refreshRunnable;

    ScrollToBottomRunnable(ChatListRefreshRunnable chatListRefreshRunnable) {
        this.refreshRunnable = chatListRefreshRunnable;
    }

    @Override
    public void run() {
        ChatActivity.messageAdapter.notifyDataSetChanged();
        ChatActivity.messageListView.setSelection(ChatActivity.messageListView.getCount() - 1);
    }
}
