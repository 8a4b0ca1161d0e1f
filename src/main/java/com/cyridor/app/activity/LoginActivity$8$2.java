package com.cyridor.app.activity;

import com.zenmeza.baas.android.HubHandler;
import com.zenmeza.baas.android.HubResult;
import com.zenmeza.baas.android.HubUser;
import com.cyridor.app.R;
import com.cyridor.app.utils.ToastUtil;

class LoginActivity$8$2 implements HubHandler<HubUser> {
    final LoginActivity$8 clickListener;

    LoginActivity$8$2(LoginActivity$8 clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public void handle(HubResult<HubUser> result) {
        if (!result.isSuccess()) {
            if (result.error().getMessage().equals("The authcode is sended,please try later!")) {
                ToastUtil.show(this.clickListener.activity.getApplicationContext(), this.clickListener.activity.getResources().getString(R.string.vcode_already_send));
            } else {
                ToastUtil.show(this.clickListener.activity.getApplicationContext(), this.clickListener.activity.getResources().getString(R.string.phone_number_already_register));
            }
            this.clickListener.activity.countButton.stopCount();
            this.clickListener.activity.countButton.setTextBefore(this.clickListener.activity.getResources().getString(R.string.btn_register_send_vcode));
        }
    }
}
