package com.cyridor.app.activity;

import com.zenmeza.baas.android.HubHandler;
import com.zenmeza.baas.android.HubResult;
import com.cyridor.app.R;
import com.cyridor.app.utils.ToastUtil;

class LoginActivity$25 implements HubHandler<Void> {
    final LoginActivity activity;

    LoginActivity$25(LoginActivity activity) {
        this.activity = activity;
    }

    @Override
    public void handle(HubResult<Void> result) {
        if (result.isSuccess()) {
            this.activity.progressDialog.dismiss();
            this.activity.messageContainer.removeAllViews();
            this.activity.captchaLayout.setVisibility(8);
            this.activity.formLayout.setVisibility(0);
            ToastUtil.show(this.activity.getApplicationContext(), this.activity.getResources().getString(R.string.password_change_success));
            return;
        }
        this.activity.progressDialog.dismiss();
        ToastUtil.show(this.activity.getApplicationContext(), this.activity.getResources().getString(R.string.password_change_defeated));
    }
}
