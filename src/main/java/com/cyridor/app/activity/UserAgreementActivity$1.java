package com.cyridor.app.activity;

import android.view.View;

class UserAgreementActivity$1 implements View.OnClickListener {
    final UserAgreementActivity activity;

    UserAgreementActivity$1(UserAgreementActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        this.activity.finish();
    }
}
