package com.cyridor.app.activity;

import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.cyridor.app.R;
import com.cyridor.app.utils.Pwdmd5Utils;

class LoginActivity$9 implements View.OnClickListener {
    final LoginActivity activity;
    final boolean isChangePwd;

    LoginActivity$9(LoginActivity activity, boolean isChangePwd) {
        this.activity = activity;
        this.isChangePwd = isChangePwd;
    }

    @Override
    public void onClick(View v) {
        String password = this.activity.confirmPasswordEdit.getText().toString().trim();
        String phoneNumber = this.activity.accountEdit.getText().toString().trim();
        String password2 = this.activity.passwordEdit.getText().toString().trim();
        if (this.activity.isValidRegistration(phoneNumber, password2, password)) {
            String confirmText;
            if (isChangePwd) {
                confirmText = this.activity.getResources().getString(R.string.psd_changing);
            } else {
                confirmText = this.activity.getResources().getString(R.string.registering);
            }
            this.activity.submitButton.setText(confirmText);
            Window window = this.activity.progressDialog.getWindow();
            WindowManager.LayoutParams params = window.getAttributes();
            params.alpha = 0.9f;
            params.dimAmount = 0.8f;
            window.setAttributes(params);
            this.activity.progressDialog.show();
            if (isChangePwd) {
                this.activity.changePassword(phoneNumber, Pwdmd5Utils.md5(password2), password);
            } else {
                LoginActivity.register(this.activity, phoneNumber, Pwdmd5Utils.md5(password2), password);
            }
        }
    }
}
