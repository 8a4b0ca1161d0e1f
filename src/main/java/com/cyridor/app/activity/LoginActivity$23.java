package com.cyridor.app.activity;

import com.zenmeza.baas.android.HubHandler;
import com.zenmeza.baas.android.HubResult;
import com.zenmeza.baas.android.HubUser;
import com.cyridor.app.R;
import com.cyridor.app.utils.ToastUtil;

class LoginActivity$23 implements HubHandler<HubUser> {
    final LoginActivity activity;
    final String phone;
    final String password;

    LoginActivity$23(LoginActivity activity, String phone, String password) {
        this.activity = activity;
        this.phone = phone;
        this.password = password;
    }

    @Override
    public void handle(HubResult<HubUser> result) {
        if (result.isSuccess()) {
            LoginActivity.performLogin(this.activity, phone, password, true);
            return;
        }
        this.activity.progressDialog.dismiss();
        String msg;
        if (result.error().getMessage().contains("Read timed out")) {
            msg = this.activity.getResources().getString(R.string.server_read_timed_out2);
        } else if (result.error().getMessage().contains("No address associated with hostname")) {
            msg = this.activity.getResources().getString(R.string.server_on_net2);
        } else if (result.error().getMessage().contains("Could not parse server response")) {
            msg = this.activity.getResources().getString(R.string.server_not_response2);
        } else {
            msg = this.activity.getResources().getString(R.string.register_fail);
        }
        ToastUtil.show(this.activity.getApplicationContext(), msg);
    }
}
