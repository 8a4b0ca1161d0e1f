/*
 * Click handler whose onClick is empty, so a tap on the view it is attached to triggers no action.
 */
package com.cyridor.app.activity.personinfo;

import android.view.View;

class PopupBackgroundClickListener implements View.OnClickListener {
    final SelectPositionActivity activity;

    PopupBackgroundClickListener(SelectPositionActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
    }
}
