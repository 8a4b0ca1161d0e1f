package com.cyridor.app.activity.personinfo;

import android.view.View;

class SelectPositionActivity$1 implements View.OnClickListener {
    final SelectPositionActivity activity;

    SelectPositionActivity$1(SelectPositionActivity activity) {
        this.activity = activity;
    }

    @Override // android.view.View.OnClickListener
    public void onClick(View view) {
        this.activity.confirmExit();
    }
}
