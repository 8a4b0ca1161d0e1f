package com.cyridor.app.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenmeza.android.sdk.manager.PTChatManager;
import com.zenmeza.baas.android.HubHandler;
import com.zenmeza.baas.android.HubResult;
import com.zenmeza.baas.android.HubUser;
import com.cyridor.app.R;
import com.cyridor.app.bean.LocalUserInfo;
import com.cyridor.app.utils.Pwdmd5Utils;
import com.cyridor.app.utils.ToastUtil;
import com.cyridor.app.widget.TimeButton;

import java.util.regex.Pattern;

/**
 * 登录界面：同一界面有三种状态，登录、注册（手机号、验证码、密码、用户协议）、找回密码
 */
public class LoginActivity extends BaseAcivity {
    ProgressDialog progressDialog;
    View captchaLayout;          // 验证码、提交按钮、协议（注册和找回密码时显示）
    View formLayout;             // 登录按钮和注册、忘记密码入口（登录时显示）
    LinearLayout messageContainer; // 界面提示信息
    EditText accountEdit;
    EditText passwordEdit;
    EditText confirmPasswordEdit; // 验证码输入框
    TimeButton countButton;
    Button submitButton;
    private View protocolLayout;
    private CheckBox protocolCheck;
    private boolean isForgetPwdMode;

    private static final Pattern PHONE = Pattern.compile("^1\\d{10}$");
    private static final Pattern PASSWORD = Pattern.compile("^[\\da-zA-Z]{6,12}$");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_login);
        initViews();
    }

    private void initViews() {
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.login_please_wait));
        progressDialog.setCancelable(false);
        captchaLayout = findViewById(R.id.ly_login_captcha);
        formLayout = findViewById(R.id.ly_login_form);
        messageContainer = (LinearLayout) findViewById(R.id.ly_login_message);
        accountEdit = (EditText) findViewById(R.id.et_login_account);
        passwordEdit = (EditText) findViewById(R.id.et_login_password);
        confirmPasswordEdit = (EditText) findViewById(R.id.et_login_code);
        countButton = (TimeButton) findViewById(R.id.btn_login_code);
        submitButton = (Button) findViewById(R.id.btn_login_submit);
        protocolLayout = findViewById(R.id.ly_login_protocol);
        protocolCheck = (CheckBox) findViewById(R.id.cb_login_protocol);
        CheckBox showPasswordCheck = (CheckBox) findViewById(R.id.cb_login_show_password);

        countButton.setTextBefore(getString(R.string.btn_register_send_vcode));
        accountEdit.addTextChangedListener(new LoginActivity$7(this));
        passwordEdit.addTextChangedListener(new LoginActivity$6(this));
        showPasswordCheck.setOnClickListener(new LoginActivity$5(this, showPasswordCheck));
        findViewById(R.id.tv_login_protocol).setOnClickListener(new LoginActivity$4(this));
        findViewById(R.id.tv_login_register).setOnClickListener(new LoginActivity$3(this));
        findViewById(R.id.tv_login_forget).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                captchaLayout.setVisibility(View.VISIBLE);
                switchMode(true);
            }
        });
        findViewById(R.id.tv_login_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showLoginForm();
            }
        });
        findViewById(R.id.btn_login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                login();
            }
        });
        showLoginForm();
    }

    /**
     * 切换到注册(false)或找回密码(true)
     */
    void switchMode(boolean isForgetPwd) {
        isForgetPwdMode = isForgetPwd;
        formLayout.setVisibility(View.GONE);
        protocolLayout.setVisibility(isForgetPwd ? View.GONE : View.VISIBLE);
        passwordEdit.setText("");
        confirmPasswordEdit.setText("");
        passwordEdit.setHint(isForgetPwd ? R.string.login_new_password_hint : R.string.login_set_password_hint);
        submitButton.setText(isForgetPwd ? R.string.login_reset_password : R.string.login_register);
        countButton.setOnClickListener(new LoginActivity$8(this, isForgetPwd));
        submitButton.setOnClickListener(new LoginActivity$9(this, isForgetPwd));
        showMessage(getString(isForgetPwd ? R.string.login_forget_title : R.string.login_register_title));
    }

    private void showLoginForm() {
        isForgetPwdMode = false;
        captchaLayout.setVisibility(View.GONE);
        formLayout.setVisibility(View.VISIBLE);
        messageContainer.removeAllViews();
        passwordEdit.setHint(R.string.login_password_hint);
    }

    private void showMessage(String message) {
        messageContainer.removeAllViews();
        TextView text = new TextView(this);
        text.setText(message);
        messageContainer.addView(text);
    }

    @Override
    public void onBackPressed() {
        if (captchaLayout.getVisibility() == View.VISIBLE) {
            showLoginForm();
            return;
        }
        super.onBackPressed();
    }

    private void login() {
        String phone = accountEdit.getText().toString().trim();
        String password = passwordEdit.getText().toString().trim();
        if (phone.isEmpty()) {
            ToastUtil.show(getApplicationContext(), getString(R.string.input_your_account));
            return;
        }
        if (password.isEmpty()) {
            ToastUtil.show(getApplicationContext(), getString(R.string.login_input_password));
            return;
        }
        formLayout.setVisibility(View.GONE);
        showMessage(getString(R.string.login_logging_in));
        progressDialog.show();
        performLogin(this, phone, Pwdmd5Utils.md5(password), false);
    }

    /**
     * 账号登录成功后登录聊天；isRegister 为 true（刚注册）时之后进入资料填写
     */
    static void performLogin(final LoginActivity activity, final String phone, final String password, final boolean isRegister) {
        HubUser.withUserPhone(phone).setPassword(password).login(new HubHandler<HubUser>() {
            @Override
            public void handle(HubResult<HubUser> result) {
                if (!result.isSuccess() || result.value() == null) {
                    activity.progressDialog.dismiss();
                    activity.showLoginForm();
                    ToastUtil.show(activity.getApplicationContext(), activity.getString(R.string.login_failed));
                    return;
                }
                HubUser user = result.value();
                // 保存账号和密码，聊天断开时用来自动登录
                SharedPreferences.Editor editor = activity.getSharedPreferences("u_info", Context.MODE_PRIVATE).edit();
                editor.putString("n", phone).putString("p", password).commit();
                LocalUserInfo.getInstance(activity.getApplicationContext()).putString("hxid", user.getName());
                new Thread(new LoginActivity$26(activity)).start();
                PTChatManager.getInstance(activity.getApplicationContext())
                        .login(user.getName(), user.getToken(), new LoginActivity$24(activity, isRegister));
            }
        });
    }

    static void register(LoginActivity activity, String phone, String password, String authCode) {
        HubUser.withUserPhone(phone).signupWithPhone(phone, authCode, password,
                new LoginActivity$23(activity, phone, password));
    }

    void changePassword(String phone, String password, String authCode) {
        HubUser.withUserPhone(phone).changePasswordByPhone(authCode, password, new LoginActivity$25(this));
    }

    boolean isValidPhone(String phone) {
        return PHONE.matcher(phone).matches();
    }

    /**
     * 密码只保留字母和数字
     */
    String filterInput(String text) {
        return text.replaceAll("[^\\da-zA-Z]", "");
    }

    /**
     * 依次检查手机号、密码、验证码和（注册时）用户协议，只提示第一个问题
     */
    boolean isValidRegistration(String phone, String password, String authCode) {
        String error = null;
        if (phone.isEmpty()) {
            error = getString(R.string.input_your_account);
        } else if (!isValidPhone(phone)) {
            error = getString(R.string.please_input_phone_hint);
        } else if (!PASSWORD.matcher(password).matches()) {
            error = getString(R.string.login_password_rule);
        } else if (authCode.isEmpty()) {
            error = getString(R.string.login_input_code);
        } else if (!isForgetPwdMode && !protocolCheck.isChecked()) {
            error = getString(R.string.login_agree_protocol);
        }
        if (error != null) {
            ToastUtil.show(getApplicationContext(), error);
            return false;
        }
        return true;
    }
}
