/*
 * Hands the selection back by calling the activity's returnResult whenever the view it is attached
 * to is tapped.
 */
package com.cyridor.app.activity.personinfo;

import android.view.View;

class ReturnResultClickListener implements View.OnClickListener {
    final SelectPositionActivity activity;

    ReturnResultClickListener(SelectPositionActivity activity) {
        this.activity = activity;
    }

    @Override // android.view.View.OnClickListener
    public void onClick(View view) {
        this.activity.returnResult();
    }
}
