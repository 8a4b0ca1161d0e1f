/*
 * Global layout listener that hands each layout pass of the observed view tree to
 * ChatActivity.onLayoutChanged.
 */
package com.cyridor.app.activity.message;

import android.view.ViewTreeObserver;

class LayoutChangeListener implements ViewTreeObserver.OnGlobalLayoutListener {
    final ChatActivity activity;

    LayoutChangeListener(ChatActivity activity) {
       this.activity = activity;
    }

    @Override
    public void onGlobalLayout() {
       this.activity.onLayoutChanged();
    }
}
