package com.cyridor.app.activity;

import android.view.View;

import com.zenmeza.baas.android.HubUser;
import com.cyridor.app.R;
import com.cyridor.app.utils.ToastUtil;

class LoginActivity$8 implements View.OnClickListener {
    final LoginActivity activity;
    final boolean isForgetPwd;

    LoginActivity$8(LoginActivity activity, boolean isForgetPwd) {
        this.activity = activity;
        this.isForgetPwd = isForgetPwd;
    }

    @Override
    public void onClick(View v) {
        String phone = this.activity.accountEdit.getText().toString().trim();
        if (!phone.isEmpty()) {
            if (this.activity.isValidPhone(phone)) {
                this.activity.countButton.startCount();
                if (isForgetPwd) {
                    HubUser.withUserPhone(phone).getLostpasswordAuthcode(new LoginActivity$8$1(this));
                    return;
                } else {
                    HubUser.withUserPhone(phone).getSignupAuthcode(new LoginActivity$8$2(this));
                    return;
                }
            }
            ToastUtil.show(this.activity.getApplicationContext(), this.activity.getResources().getString(R.string.please_input_phone_hint));
            return;
        }
        ToastUtil.show(this.activity.getApplicationContext(), this.activity.getResources().getString(R.string.input_your_account));
    }
}
