package com.cyridor.app.activity;

import com.cyridor.app.manager.PTContactManager;

class LoginActivity$24$1 implements PTContactManager.ActionCallback {
    final LoginActivity$24 loginCallback;

    LoginActivity$24$1(LoginActivity$24 loginCallback) {
        this.loginCallback = loginCallback;
    }

    @Override
    public void onResult(boolean isSuccess) {
    }
}
