/*
 * Clicking the empty-result blank page reloads nearby users, then hides and empties the blank
 * container so blank pages don't pile up across reloads.
 */
package com.cyridor.app.fragment;

import android.view.View;

import com.cyridor.app.widget.BlankPageView;

class EmptyBlankClickListener implements BlankPageView.OnBlankListener {
    final UsersResultHandler handler;

    EmptyBlankClickListener(UsersResultHandler handler) {
        this.handler = handler;
    }

    @Override
    public void onClick() {
        handler.fragment.loadNearbyUsers();
        handler.fragment.blankLayout.setVisibility(View.GONE);
        handler.fragment.blankLayout.removeAllViews();
    }
}
