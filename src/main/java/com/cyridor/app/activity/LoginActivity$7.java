package com.cyridor.app.activity;

import android.text.Editable;
import android.text.TextWatcher;

import com.cyridor.app.R;

class LoginActivity$7 implements TextWatcher {
    final LoginActivity activity;

    LoginActivity$7(LoginActivity activity) {
        this.activity = activity;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int i, int i1, int i2) {
    }

    @Override
    public void onTextChanged(CharSequence s, int i, int i1, int i2) {
        String account = this.activity.accountEdit.getText().toString().trim();
        if (!account.isEmpty()) {
            if (this.activity.isValidPhone(account)) {
                this.activity.countButton.setTextColor(this.activity.getResources().getColor(R.color.main_blue));
            } else {
                this.activity.countButton.setTextColor(this.activity.getResources().getColor(R.color.gray));
            }
        } else {
            this.activity.countButton.setTextColor(this.activity.getResources().getColor(R.color.gray));
        }
    }

    @Override
    public void afterTextChanged(Editable editable) {
    }
}
