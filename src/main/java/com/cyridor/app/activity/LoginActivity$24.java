package com.cyridor.app.activity;

import android.content.Intent;

import com.zenmeza.android.sdk.manager.PTChatManager;
import com.zenmeza.android.sdk.network.ActionCallBack;
import com.cyridor.app.R;
import com.cyridor.app.TimeApplication;
import com.cyridor.app.manager.PTAuthManager;
import com.cyridor.app.manager.PTContactGroupManager;
import com.cyridor.app.manager.PTContactManager;
import com.cyridor.app.manager.PTServerTagManager;
import com.cyridor.app.manager.PTTwoTagManager;
import com.cyridor.app.model.PTSettings;
import com.cyridor.app.utils.SharedPrefsUtil;
import com.cyridor.app.utils.ToastUtil;

class LoginActivity$24 extends ActionCallBack {
    final LoginActivity activity;
    final boolean isShowLoadingDialog;

    LoginActivity$24(LoginActivity activity, boolean isShowLoadingDialog) {
        this.activity = activity;
        this.isShowLoadingDialog = isShowLoadingDialog;
    }

    @Override
    public void onActionPerformed(boolean isSuccess, Object reason) {
        if (isSuccess) {
            SharedPrefsUtil.putBoolean(this.activity.getApplicationContext(), "isLogined", true);
            if (isShowLoadingDialog) {
                this.activity.progressDialog.dismiss();
                this.activity.startActivity(new Intent(this.activity.getApplicationContext(), PersonalEditActivity.class));
                this.activity.finish();
                return;
            }
            this.activity.progressDialog.dismiss();
            PTTwoTagManager.getInstance().refresh();
            PTContactGroupManager.getInstance().refresh();
            PTServerTagManager.getInstance().refresh();
            PTAuthManager.getInstance().refresh();
            PTSettings.getInstance(); // 用户的设置（会话置顶等）
            PTContactManager.getInstance().refresh(new LoginActivity$24$1(this));
            this.activity.startActivity(new Intent(this.activity, MainActivity.class));
            this.activity.finish();
            return;
        }
        this.activity.captchaLayout.setVisibility(8);
        this.activity.progressDialog.dismiss();
        this.activity.formLayout.setVisibility(0);
        if (this.activity.messageContainer.getChildCount() > 0) {
            this.activity.messageContainer.removeAllViews();
        }
        // Map the server's error code to a message
        String errMsg;
        if (reason.toString().equals("410")) {
            errMsg = this.activity.getResources().getString(R.string.error_time_out);
        } else if (reason.toString().equals("411")) {
            errMsg = this.activity.getResources().getString(R.string.error_empty_userInfo);
        } else if (reason.toString().equals("416")) {
            errMsg = this.activity.getResources().getString(R.string.error_server_unreachable);
            TimeApplication.getInstance().clearLoginInfo();
            PTChatManager.getInstance(this.activity.getApplicationContext()).logout();
        } else if (reason.toString().equals("417")) {
            errMsg = this.activity.getResources().getString(R.string.error_netwrok_unreachable);
        } else {
            errMsg = this.activity.getResources().getString(R.string.server_busy);
        }
        ToastUtil.show(this.activity.getApplicationContext(), errMsg);
    }
}
