package com.cyridor.app.activity;

import com.cyridor.app.db.ContacterDao;
import com.cyridor.app.model.ContactListBean;

class LoginActivity$26 implements Runnable {
    final LoginActivity activity;

    LoginActivity$26(LoginActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        if (!ContacterDao.getInstance(this.activity.getApplicationContext()).hasContacts()) {
            ContactListBean.loadContacts(new LoginActivity$26$1(this));
        }
    }
}
