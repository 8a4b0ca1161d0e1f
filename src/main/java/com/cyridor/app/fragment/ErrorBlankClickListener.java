/*
 * Retry for the blank page shown after a failed nearby-user fetch: reloads the list, then hides
 * and empties the blank container.
 */
package com.cyridor.app.fragment;

import android.view.View;

import com.cyridor.app.widget.BlankPageView;

class ErrorBlankClickListener implements BlankPageView.OnBlankListener {
    final UsersResultHandler handler;

    ErrorBlankClickListener(UsersResultHandler handler) {
        this.handler = handler;
    }

    @Override
    public void onClick() {
        handler.fragment.loadNearbyUsers();
        handler.fragment.blankLayout.setVisibility(View.GONE);
        handler.fragment.blankLayout.removeAllViews();
    }
}
