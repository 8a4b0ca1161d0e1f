package com.cyridor.app.activity;

import android.view.View;

class LoginActivity$3 implements View.OnClickListener {
    final LoginActivity activity;

    LoginActivity$3(LoginActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        this.activity.captchaLayout.setVisibility(0);
        this.activity.switchMode(false);
    }
}
