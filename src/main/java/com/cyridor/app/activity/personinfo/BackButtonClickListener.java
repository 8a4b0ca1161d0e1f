/*
 * Forwards a back-button click to the owning SelectPositionActivity by calling its confirmExit;
 * the listener keeps that activity in a final field.
 */
package com.cyridor.app.activity.personinfo;

import android.view.View;

class BackButtonClickListener implements View.OnClickListener {
    final SelectPositionActivity activity;

    BackButtonClickListener(SelectPositionActivity activity) {
        this.activity = activity;
    }

    @Override // android.view.View.OnClickListener
    public void onClick(View view) {
        this.activity.confirmExit();
    }
}
