package com.cyridor.app.activity;

import android.text.Editable;
import android.text.TextWatcher;

class LoginActivity$6 implements TextWatcher {
    final LoginActivity activity;

    LoginActivity$6(LoginActivity activity) {
        this.activity = activity;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int i, int i1, int i2) {
    }

    @Override
    public void onTextChanged(CharSequence s, int i, int i1, int i2) {
        String passwordText = this.activity.passwordEdit.getText().toString();
        String filterText = this.activity.filterInput(passwordText);
        if (!passwordText.equals(filterText)) {
            this.activity.passwordEdit.setText(filterText);
            this.activity.passwordEdit.setSelection(filterText.length());
        }
    }

    @Override
    public void afterTextChanged(Editable editable) {
    }
}
