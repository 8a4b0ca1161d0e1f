/*
 * Handler-posted task that redraws the static message adapter after an image upload fails and its
 * message is marked failed.
 */
package com.cyridor.app.activity.message;

class NotifyAdapterRunnable implements Runnable {
    final ImageUploadCallback uploadCallback;

    NotifyAdapterRunnable(ImageUploadCallback imageUploadCallback) {
        this.uploadCallback = imageUploadCallback;
    }

    @Override
    public void run() {
        ChatActivity.messageAdapter.notifyDataSetChanged();
    }
}
