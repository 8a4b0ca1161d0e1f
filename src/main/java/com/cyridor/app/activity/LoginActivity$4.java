package com.cyridor.app.activity;

import android.content.Intent;
import android.view.View;

class LoginActivity$4 implements View.OnClickListener {
    final LoginActivity activity;

    LoginActivity$4(LoginActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        this.activity.startActivity(new Intent(this.activity, UserProtocolActivity.class));
    }
}
