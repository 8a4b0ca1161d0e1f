package com.cyridor.app.activity;

import com.cyridor.app.TimeApplication;
import com.cyridor.app.bean.Contacter;
import com.cyridor.app.db.ContacterDao;
import com.cyridor.app.model.ContactListBean;

import java.util.List;

class LoginActivity$26$1 implements ContactListBean.ContactListCallback {
    final LoginActivity$26 task;

    LoginActivity$26$1(LoginActivity$26 task) {
        this.task = task;
    }

    @Override
    public void onContactsLoaded(List<List<Contacter>> list) {
        ContacterDao dao = ContacterDao.getInstance(TimeApplication.getInstance().getApplicationContext());
        for (int i = 0; i < list.size(); i++) {
            int length = list.get(i).size();
            for (int j = 0; j < length; j++) {
                dao.save(list.get(i).get(j));
            }
        }
    }
}
