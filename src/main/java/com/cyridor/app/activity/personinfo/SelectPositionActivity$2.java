package com.cyridor.app.activity.personinfo;

import android.view.View;

class SelectPositionActivity$2 implements View.OnClickListener {
    final SelectPositionActivity activity;

    SelectPositionActivity$2(SelectPositionActivity activity) {
        this.activity = activity;
    }

    @Override // android.view.View.OnClickListener
    public void onClick(View view) {
        // Uses returnResult, the same call the OK choice of the center popup makes.
        this.activity.returnResult();
    }
}
