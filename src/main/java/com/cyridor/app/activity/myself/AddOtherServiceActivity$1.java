package com.cyridor.app.activity.myself;

import android.view.View;

/**
 * Back button: closes the screen without saving.
 */
class AddOtherServiceActivity$1 implements View.OnClickListener {
    final AddOtherServiceActivity activity;

    AddOtherServiceActivity$1(AddOtherServiceActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        activity.finish();
    }
}
