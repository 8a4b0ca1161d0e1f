/*
 * Drives one screen with three states, login, registration and password reset, by toggling two
 * layouts and by swapping the send-code and submit listeners in switchMode. Listeners and server
 * callbacks are static nested classes that hold the activity and reach its fields directly. Login
 * and registration both end in performLogin, which signs the account in, stores the phone and
 * password value in preferences, starts a background contact import and then logs in to chat;
 * ChatLoginCallback then opens either the profile editor after registration or the main screen.
 * Passwords go through Pwdmd5Utils.md5 before every server call.
 */
package com.cyridor.app.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenmeza.android.sdk.manager.PTChatManager;
import com.zenmeza.android.sdk.network.ActionCallBack;
import com.zenmeza.baas.android.HubHandler;
import com.zenmeza.baas.android.HubResult;
import com.zenmeza.baas.android.HubUser;
import com.cyridor.app.R;
import com.cyridor.app.TimeApplication;
import com.cyridor.app.bean.Contacter;
import com.cyridor.app.bean.LocalUserInfo;
import com.cyridor.app.db.ContacterDao;
import com.cyridor.app.manager.PTAuthManager;
import com.cyridor.app.manager.PTContactGroupManager;
import com.cyridor.app.manager.PTContactManager;
import com.cyridor.app.manager.PTServerTagManager;
import com.cyridor.app.manager.PTTwoTagManager;
import com.cyridor.app.model.ContactListBean;
import com.cyridor.app.model.PTSettings;
import com.cyridor.app.utils.Pwdmd5Utils;
import com.cyridor.app.utils.SharedPrefsUtil;
import com.cyridor.app.utils.ToastUtil;
import com.cyridor.app.widget.TimeButton;

import java.util.List;
import java.util.regex.Pattern;

/**
 * 登录界面：同一界面有三种状态，登录、注册（手机号、验证码、密码、用户协议）、找回密码
 */
public class LoginActivity extends BaseAcivity {
    /**
     * Shared by login, registration and password change; the callback that ends each flow
     * dismisses it.
     */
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
    /**
     * True only in password-reset state; isValidRegistration reads it to skip the agreement check.
     */
    private boolean isForgetPwdMode;

    /**
     * Eleven digits starting with 1: 12345678901 matches, while the ten-digit 1234567890 does not.
     */
    private static final Pattern PHONE = Pattern.compile("^1\\d{10}$");
    /**
     * Six to twelve ASCII letters or digits: abc12 fails on length, abc123 passes.
     */
    private static final Pattern PASSWORD = Pattern.compile("^[\\da-zA-Z]{6,12}$");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_login);
        initViews();
    }

    /**
     * Wires views and listeners once; the send-code and submit buttons get no listener here, only
     * when switchMode is called.
     */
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
        accountEdit.addTextChangedListener(new PhoneValidityWatcher(this));
        passwordEdit.addTextChangedListener(new PasswordFilterWatcher(this));
        showPasswordCheck.setOnClickListener(new ShowPasswordClickListener(this, showPasswordCheck));
        findViewById(R.id.tv_login_protocol).setOnClickListener(new ProtocolClickListener(this));
        findViewById(R.id.tv_login_register).setOnClickListener(new RegisterClickListener(this));
        // Both the forgot-password and register entries show the captcha section before calling
        // switchMode, which only hides the form layout.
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
        // Starts in login state with the captcha section hidden.
        showLoginForm();
    }

    /**
     * 切换到注册(false)或找回密码(true)
     */
    void switchMode(boolean isForgetPwd) {
        // Clears both fields so text typed in one state does not carry into the other; the new
        // listeners replace the previous ones and carry the mode flag.
        isForgetPwdMode = isForgetPwd;
        formLayout.setVisibility(View.GONE);
        protocolLayout.setVisibility(isForgetPwd ? View.GONE : View.VISIBLE);
        passwordEdit.setText("");
        confirmPasswordEdit.setText("");
        passwordEdit.setHint(isForgetPwd ? R.string.login_new_password_hint : R.string.login_set_password_hint);
        submitButton.setText(isForgetPwd ? R.string.login_reset_password : R.string.login_register);
        countButton.setOnClickListener(new SendCodeClickListener(this, isForgetPwd));
        submitButton.setOnClickListener(new SubmitClickListener(this, isForgetPwd));
        showMessage(getString(isForgetPwd ? R.string.login_forget_title : R.string.login_register_title));
    }

    /**
     * Resets the mode flag and hint but keeps the typed account and password text.
     */
    private void showLoginForm() {
        isForgetPwdMode = false;
        captchaLayout.setVisibility(View.GONE);
        formLayout.setVisibility(View.VISIBLE);
        messageContainer.removeAllViews();
        passwordEdit.setHint(R.string.login_password_hint);
    }

    /**
     * Replaces the single message line rather than appending another.
     */
    private void showMessage(String message) {
        messageContainer.removeAllViews();
        TextView text = new TextView(this);
        text.setText(message);
        messageContainer.addView(text);
    }

    @Override
    public void onBackPressed() {
        // While registering or resetting, Back returns to the login form instead of leaving the
        // activity.
        if (captchaLayout.getVisibility() == View.VISIBLE) {
            showLoginForm();
            return;
        }
        super.onBackPressed();
    }

    /**
     * Only checks that both fields are non-empty; phone and password format rules apply to
     * registration and reset only. The form is hidden and the dialog shown before the request, and
     * performLogin restores the form on failure.
     */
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
        // The typed password is passed through md5 first, and that value is what performLogin
        // sends and stores.
        performLogin(this, phone, Pwdmd5Utils.md5(password), false);
    }

    /**
     * 账号登录成功后登录聊天；isRegister 为 true（刚注册）时之后进入资料填写
     */
    static void performLogin(final LoginActivity activity, final String phone, final String password, final boolean isRegister) {
        HubUser.withUserPhone(phone).setPassword(password).login(new HubHandler<HubUser>() {
            @Override
            public void handle(HubResult<HubUser> result) {
                // A failed result or a null user restores the login form and stops before anything
                // is stored.
                if (!result.isSuccess() || result.value() == null) {
                    activity.progressDialog.dismiss();
                    activity.showLoginForm();
                    ToastUtil.show(activity.getApplicationContext(), activity.getString(R.string.login_failed));
                    return;
                }
                HubUser user = result.value();
                // 保存账号和密码，聊天断开时用来自动登录
                SharedPreferences.Editor editor = activity.getSharedPreferences("u_info", Context.MODE_PRIVATE).edit();
                // The stored password is the value the caller passed, already through md5, not the
                // typed text.
                editor.putString("n", phone).putString("p", password).commit();
                LocalUserInfo.getInstance(activity.getApplicationContext()).putString("hxid", user.getName());
                // The contact import runs on its own thread and is not awaited; chat login starts
                // right away.
                new Thread(new ContactSyncRunnable(activity)).start();
                // isRegister is forwarded to ChatLoginCallback, where it picks the next screen.
                PTChatManager.getInstance(activity.getApplicationContext())
                        .login(user.getName(), user.getToken(), new ChatLoginCallback(activity, isRegister));
            }
        });
    }

    /**
     * On success RegisterCallback logs in with the same phone and password value.
     */
    static void register(LoginActivity activity, String phone, String password, String authCode) {
        HubUser.withUserPhone(phone).signupWithPhone(phone, authCode, password,
                new RegisterCallback(activity, phone, password));
    }

    void changePassword(String phone, String password, String authCode) {
        // Sends the verification code and the md5 value of the new password;
        // ChangePasswordCallback handles the answer.
        HubUser.withUserPhone(phone).changePasswordByPhone(authCode, password, new ChangePasswordCallback(this));
    }

    boolean isValidPhone(String phone) {
        return PHONE.matcher(phone).matches();
    }

    /**
     * 密码只保留字母和数字
     */
    String filterInput(String text) {
        // Removes every character that is not an ASCII letter or digit, so "ab#1 " becomes "ab1".
        return text.replaceAll("[^\\da-zA-Z]", "");
    }

    /**
     * 依次检查手机号、密码、验证码和（注册时）用户协议，只提示第一个问题
     */
    boolean isValidRegistration(String phone, String password, String authCode) {
        // One else-if chain, so only the first failure is reported: a valid phone with password
        // abc reports the password rule even if the code is also empty.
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

    static class RegisterClickListener implements View.OnClickListener {
        final LoginActivity activity;

        RegisterClickListener(LoginActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(View v) {
            this.activity.captchaLayout.setVisibility(View.VISIBLE);
            this.activity.switchMode(false);
        }
    }

    static class ProtocolClickListener implements View.OnClickListener {
        final LoginActivity activity;

        ProtocolClickListener(LoginActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(View v) {
            this.activity.startActivity(new Intent(this.activity, UserProtocolActivity.class));
        }
    }

    static class ShowPasswordClickListener implements View.OnClickListener {
        final LoginActivity activity;
        final CheckBox checkBox;

        ShowPasswordClickListener(LoginActivity activity, CheckBox checkBox) {
            this.activity = activity;
            this.checkBox = checkBox;
        }

        @Override
        public void onClick(View v) {
            // Checked shows the text, unchecked masks it; only the display transformation changes,
            // not the content.
            if (checkBox.isChecked()) {
                this.activity.passwordEdit.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
            } else {
                this.activity.passwordEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
            }
        }
    }

    static class PasswordFilterWatcher implements TextWatcher {
        final LoginActivity activity;

        PasswordFilterWatcher(LoginActivity activity) {
            this.activity = activity;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int i, int i1, int i2) {
        }

        @Override
        public void onTextChanged(CharSequence s, int i, int i1, int i2) {
            // Reads from the field rather than s. Replacing the text fires this watcher again, but
            // that pass finds nothing to strip, so it stops; the cursor is moved to the end
            // because setText resets it.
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

    static class PhoneValidityWatcher implements TextWatcher {
        final LoginActivity activity;

        PhoneValidityWatcher(LoginActivity activity) {
            this.activity = activity;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int i, int i1, int i2) {
        }

        @Override
        public void onTextChanged(CharSequence s, int i, int i1, int i2) {
            // Only recolours the send-code button as a hint; SendCodeClickListener still checks
            // the number on click.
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

    static class SendCodeClickListener implements View.OnClickListener {
        final LoginActivity activity;
        final boolean isForgetPwd;

        SendCodeClickListener(LoginActivity activity, boolean isForgetPwd) {
            this.activity = activity;
            this.isForgetPwd = isForgetPwd;
        }

        @Override
        public void onClick(View v) {
            String phone = this.activity.accountEdit.getText().toString().trim();
            if (!phone.isEmpty()) {
                if (this.activity.isValidPhone(phone)) {
                    // The countdown starts before the request; the failure callbacks stop it and
                    // restore the button label.
                    this.activity.countButton.startCount();
                    if (isForgetPwd) {
                        HubUser.withUserPhone(phone).getLostpasswordAuthcode(new ResetCodeCallback(this));
                        return;
                    } else {
                        HubUser.withUserPhone(phone).getSignupAuthcode(new SignupCodeCallback(this));
                        return;
                    }
                }
                // Reached for a non-empty but invalid number; an empty one falls through to the
                // account toast below.
                ToastUtil.show(this.activity.getApplicationContext(), this.activity.getResources().getString(R.string.please_input_phone_hint));
                return;
            }
            ToastUtil.show(this.activity.getApplicationContext(), this.activity.getResources().getString(R.string.input_your_account));
        }
    }

    static class ResetCodeCallback implements HubHandler<HubUser> {
        final SendCodeClickListener clickListener;

        ResetCodeCallback(SendCodeClickListener clickListener) {
            this.clickListener = clickListener;
        }

        @Override
        public void handle(HubResult<HubUser> result) {
            // Success needs no action here because the countdown is already running.
            if (!result.isSuccess()) {
                ToastUtil.show(this.clickListener.activity.getApplicationContext(), this.clickListener.activity.getResources().getString(R.string.failed_to_obtain_verification_code));
                this.clickListener.activity.countButton.stopCount();
                this.clickListener.activity.countButton.setTextBefore(this.clickListener.activity.getResources().getString(R.string.btn_register_send_vcode));
            }
        }
    }

    static class SignupCodeCallback implements HubHandler<HubUser> {
        final SendCodeClickListener clickListener;

        SignupCodeCallback(SendCodeClickListener clickListener) {
            this.clickListener = clickListener;
        }

        @Override
        public void handle(HubResult<HubUser> result) {
            if (!result.isSuccess()) {
                // Only this exact server message maps to the already-sent text; any other failure
                // is reported as the number being already registered.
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

    static class SubmitClickListener implements View.OnClickListener {
        final LoginActivity activity;
        final boolean isChangePwd;

        SubmitClickListener(LoginActivity activity, boolean isChangePwd) {
            this.activity = activity;
            this.isChangePwd = isChangePwd;
        }

        @Override
        public void onClick(View v) {
            // The names are crossed: password holds the verification code field and password2 the
            // password field, and they reach the validator and server calls in that order.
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
                // Changes the shared dialog's window look before showing it; the change stays for
                // later uses of the same dialog.
                Window window = this.activity.progressDialog.getWindow();
                WindowManager.LayoutParams params = window.getAttributes();
                params.alpha = 0.9f;
                params.dimAmount = 0.8f;
                window.setAttributes(params);
                this.activity.progressDialog.show();
                // isChangePwd was fixed when switchMode built this listener, so the state at that
                // time decides which server call is made.
                if (isChangePwd) {
                    this.activity.changePassword(phoneNumber, Pwdmd5Utils.md5(password2), password);
                } else {
                    LoginActivity.register(this.activity, phoneNumber, Pwdmd5Utils.md5(password2), password);
                }
            }
        }
    }

    static class RegisterCallback implements HubHandler<HubUser> {
        final LoginActivity activity;
        final String phone;
        final String password;

        RegisterCallback(LoginActivity activity, String phone, String password) {
            this.activity = activity;
            this.phone = phone;
            this.password = password;
        }

        @Override
        public void handle(HubResult<HubUser> result) {
            // Success logs in straight away with the same phone and password value, flagged as a
            // new registration.
            if (result.isSuccess()) {
                LoginActivity.performLogin(this.activity, phone, password, true);
                return;
            }
            // Failure reasons are matched by substring in the error message; anything unmatched
            // gets the generic registration-failed text.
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

    /**
     * isShowLoadingDialog carries the isRegister flag from performLogin.
     */
    static class ChatLoginCallback extends ActionCallBack {
        final LoginActivity activity;
        final boolean isShowLoadingDialog;

        ChatLoginCallback(LoginActivity activity, boolean isShowLoadingDialog) {
            this.activity = activity;
            this.isShowLoadingDialog = isShowLoadingDialog;
        }

        @Override
        public void onActionPerformed(boolean isSuccess, Object reason) {
            if (isSuccess) {
                // The logged-in flag is stored in both branches, for new and returning users
                // alike.
                SharedPrefsUtil.putBoolean(this.activity.getApplicationContext(), "isLogined", true);
                // After registration it goes to the profile editor without refreshing the
                // managers.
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
                // ContactRefreshCallback does nothing with its result, so the main screen opens
                // without waiting for the refresh.
                PTContactManager.getInstance().refresh(new ContactRefreshCallback(this));
                this.activity.startActivity(new Intent(this.activity, MainActivity.class));
                this.activity.finish();
                return;
            }
            // On failure the captcha section is hidden and the login form shown, whatever state
            // the screen was in.
            this.activity.captchaLayout.setVisibility(View.GONE);
            this.activity.progressDialog.dismiss();
            this.activity.formLayout.setVisibility(View.VISIBLE);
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
                // Only 416 also clears the stored login and logs out of chat; the other reasons
                // just pick a message.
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

    static class ContactRefreshCallback implements PTContactManager.ActionCallback {
        final ChatLoginCallback loginCallback;

        ContactRefreshCallback(ChatLoginCallback loginCallback) {
            this.loginCallback = loginCallback;
        }

        @Override
        public void onResult(boolean isSuccess) {
        }
    }

    static class ChangePasswordCallback implements HubHandler<Void> {
        final LoginActivity activity;

        ChangePasswordCallback(LoginActivity activity) {
            this.activity = activity;
        }

        @Override
        public void handle(HubResult<Void> result) {
            // On success the login form is shown again with the typed account kept.
            if (result.isSuccess()) {
                this.activity.progressDialog.dismiss();
                this.activity.messageContainer.removeAllViews();
                this.activity.captchaLayout.setVisibility(View.GONE);
                this.activity.formLayout.setVisibility(View.VISIBLE);
                ToastUtil.show(this.activity.getApplicationContext(), this.activity.getResources().getString(R.string.password_change_success));
                return;
            }
            this.activity.progressDialog.dismiss();
            ToastUtil.show(this.activity.getApplicationContext(), this.activity.getResources().getString(R.string.password_change_defeated));
        }
    }

    static class ContactSyncRunnable implements Runnable {
        final LoginActivity activity;

        ContactSyncRunnable(LoginActivity activity) {
            this.activity = activity;
        }

        @Override
        public void run() {
            // Runs off the UI thread; the import only happens while the local contact table is
            // empty, so later logins skip it.
            if (!ContacterDao.getInstance(this.activity.getApplicationContext()).hasContacts()) {
                ContactListBean.loadContacts(new ContactSaveCallback(this));
            }
        }
    }

    static class ContactSaveCallback implements ContactListBean.ContactListCallback {
        final ContactSyncRunnable task;

        ContactSaveCallback(ContactSyncRunnable task) {
            this.task = task;
        }

        @Override
        public void onContactsLoaded(List<List<Contacter>> list) {
            // Saves every contact of every inner list one at a time through the DAO.
            ContacterDao dao = ContacterDao.getInstance(TimeApplication.getInstance().getApplicationContext());
            for (int i = 0; i < list.size(); i++) {
                int length = list.get(i).size();
                for (int j = 0; j < length; j++) {
                    dao.save(list.get(i).get(j));
                }
            }
        }
    }
}
