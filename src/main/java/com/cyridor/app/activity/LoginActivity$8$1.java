package com.cyridor.app.activity;

import com.zenmeza.baas.android.HubHandler;
import com.zenmeza.baas.android.HubResult;
import com.zenmeza.baas.android.HubUser;
import com.cyridor.app.R;
import com.cyridor.app.utils.ToastUtil;

class LoginActivity$8$1 implements HubHandler<HubUser> {
    final LoginActivity$8 clickListener;

    LoginActivity$8$1(LoginActivity$8 clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public void handle(HubResult<HubUser> result) {
        if (!result.isSuccess()) {
            ToastUtil.show(this.clickListener.activity.getApplicationContext(), this.clickListener.activity.getResources().getString(R.string.failed_to_obtain_verification_code));
            this.clickListener.activity.countButton.stopCount();
            this.clickListener.activity.countButton.setTextBefore(this.clickListener.activity.getResources().getString(R.string.btn_register_send_vcode));
        }
    }
}
