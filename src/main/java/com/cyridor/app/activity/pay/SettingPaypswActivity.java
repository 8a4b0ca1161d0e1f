/*
 * Sets or changes the six-digit payment password in up to two steps: step 1 sends and checks an
 * SMS code for the user's phone, and step 2 takes the new password twice. A change with no code
 * starts at step 1, while a first set, or a reset whose code was already checked, starts at step
 * 2. When a code is held, the matched password is saved only after a payment_auth document saves
 * successfully; without a code it is saved at once. Every save outcome opens the result screen
 * with flag 1 or 2 and closes this one.
 */
package com.cyridor.app.activity.pay;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zenmeza.baas.android.Hub;
import com.zenmeza.baas.android.HubDocument;
import com.zenmeza.baas.android.HubHandler;
import com.zenmeza.baas.android.HubResult;
import com.zenmeza.baas.android.HubUser;
import com.zenmeza.baas.android.Rest;
import com.zenmeza.baas.android.json.JsonObject;
import com.cyridor.app.R;
import com.cyridor.app.activity.BaseAcivity;
import com.cyridor.app.model.PTProfile;
import com.cyridor.app.widget.TimeButton;

/**
 * 设置支付密码：修改时先校验短信验证码，再两次输入6位数字密码；
 * 忘记密码时验证码已在上一页校验过，保存时连同身份证号交给服务器再核对。
 */
public class SettingPaypswActivity extends BaseAcivity implements View.OnClickListener {
    /**
     * Extra key under which showResult passes 1 for success or 2 for failure to the result screen.
     */
    public static final String RESULT_FLAG = "result_flag";

    private LinearLayout step1Layout, step2Layout;
    private TextView titleText, subtitleText, accountText;
    private EditText codeEdit, passwordEdit;
    private TimeButton codeButton;

    private boolean forget; // 首次设置或忘记密码
    /**
     * Starts as the fragmentcode extra and is replaced by the typed code once /message accepts it.
     * A non-null value sends saving through the payment_auth check.
     */
    private String code; // 已校验的验证码
    private String idNumber;
    private String phone;
    /**
     * Null while the first entry is awaited, and reset to null on a mismatch so that entry starts
     * over.
     */
    private String firstPassword; // 第一次输入的密码

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTheme(R.style.theme_publish_pt);
        setContentView(R.layout.act_setpaypsw);
        forget = getIntent().getBooleanExtra("forgetpaypsw", false);
        code = getIntent().getStringExtra("fragmentcode");
        idNumber = getIntent().getStringExtra("ID");

        ImageView backButton = (ImageView) findViewById(R.id.act_setpaypsw_back);
        titleText = (TextView) findViewById(R.id.tv_act_setpaypsw_title_top);
        step1Layout = (LinearLayout) findViewById(R.id.ly_act_setpaypsw_1);
        accountText = (TextView) findViewById(R.id.tv_fragmentsetpaypsw_account);
        codeEdit = (EditText) findViewById(R.id.et_fragmentsetpaypsw_code);
        codeButton = (TimeButton) findViewById(R.id.btn_fragmentsetpaypsw_code);
        Button nextButton = (Button) findViewById(R.id.btn_fragmentsetpaypsw_next);
        step2Layout = (LinearLayout) findViewById(R.id.ly_act_setpaypsw_2);
        subtitleText = (TextView) findViewById(R.id.tv_act_setpaypsw_title);
        findViewById(R.id.act_setpwd_loginpwd_et).setVisibility(View.GONE);
        findViewById(R.id.input_setpaypsw_layout).setVisibility(View.VISIBLE);
        passwordEdit = (EditText) findViewById(R.id.et_setpaypsw_pwd);
        // Combining the number class with the password variation gives a digit keypad with masked
        // characters.
        passwordEdit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        Button saveButton = (Button) findViewById(R.id.bt_act_setpaypsw_next);

        codeButton.onCreate(savedInstanceState);
        codeButton.setTextAfter(getResources().getString(R.string.again_obtain_vcode))
                .setTextBefore(getResources().getString(R.string.obtain_auth_code)).setLenght(30 * 1000);
        backButton.setOnClickListener(this);
        codeButton.setOnClickListener(this);
        nextButton.setOnClickListener(this);
        saveButton.setOnClickListener(this);

        // The title is chosen in this order: a passed code means reset, otherwise forget means
        // first set, otherwise it is a change. So forget together with a code still shows the
        // reset title.
        titleText.setText(getResources().getString(code != null ? R.string.reset_pay_password
                : forget ? R.string.set_pay_password : R.string.change_pay_password));
        subtitleText.setText(R.string.fill_new_password);
        // 修改密码先校验验证码，首次设置和已校验过验证码的直接输入新密码
        boolean needCode = !forget && code == null;
        step1Layout.setVisibility(needCode ? View.VISIBLE : View.GONE);
        step2Layout.setVisibility(needCode ? View.GONE : View.VISIBLE);

        // A cached profile fills in the phone at once. Otherwise the profile is fetched, and until
        // it arrives phone is null, so requestCode returns without doing anything.
        PTProfile profile = PTProfile.getLocalCurrentUserProfile();
        if (profile != null) {
            phone = profile.getPhone();
            accountText.setText(phone);
        } else {
            PTProfile.getCurrentUserProfile(new PTProfile.GetProfileCallback() {
                @Override
                public void onProfile(PTProfile p) {
                    if (p != null) {
                        phone = p.getPhone();
                        accountText.setText(phone);
                    }
                }
            });
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.act_setpaypsw_back:
                finish();
                break;
            case R.id.btn_fragmentsetpaypsw_code:
                requestCode();
                break;
            case R.id.btn_fragmentsetpaypsw_next:
                verifyCode();
                break;
            case R.id.bt_act_setpaypsw_next:
                inputPassword();
                break;
        }
    }

    /** 请求验证码（类型2：支付密码） */
    private void requestCode() {
        if (phone == null) {
            return;
        }
        // The countdown starts before the request is sent and is stopped only if the request
        // fails.
        codeButton.startCount();
        HubUser.withUserPhone(phone).getAuthCode(2, new HubHandler<HubUser>() {
            @Override
            public void handle(HubResult<HubUser> result) {
                if (!result.isSuccess()) {
                    codeButton.stopCount();
                    codeButton.setTextBefore(getResources().getString(R.string.btn_register_send_vcode));
                    Toast.makeText(SettingPaypswActivity.this,
                            getResources().getString(R.string.failed_to_obtain_verification_code), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * The typed code is posted together with the phone. Only a success response stores it in code
     * and swaps to step 2, so this method sets code only after the server accepts it.
     */
    private void verifyCode() {
        final String input = codeEdit.getText().toString().trim();
        JsonObject object = new JsonObject();
        object.put("phone", phone);
        object.put("code", input);
        Hub.rest().async(Rest.Method.POST, "/message", object, new HubHandler<JsonObject>() {
            @Override
            public void handle(HubResult<JsonObject> result) {
                if (result.isSuccess()) {
                    code = input;
                    step1Layout.setVisibility(View.GONE);
                    step2Layout.setVisibility(View.VISIBLE);
                } else {
                    Toast.makeText(SettingPaypswActivity.this,
                            getResources().getString(R.string.failed_to_check_verification_code), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /** 两次输入同一个6位数字密码 */
    private void inputPassword() {
        String password = passwordEdit.getText().toString().trim();
        // The trimmed text must be exactly six digits: 012345 passes, while 12345 or 12a456 is
        // refused. A refusal keeps any first entry already stored.
        if (!password.matches("\\d{6}")) {
            Toast.makeText(this, getResources().getString(R.string.fill_new_password_2), Toast.LENGTH_SHORT).show();
            return;
        }
        // Cleared after every accepted six-digit entry, so the next entry starts blank.
        passwordEdit.setText("");
        // The first valid entry is only remembered, and the second must equal it. For example,
        // 123456 then 123465 goes back to the first prompt, while 123456 twice moves on to saving.
        if (firstPassword == null) {
            firstPassword = password;
            subtitleText.setText(R.string.fill_new_password_again);
        } else if (!firstPassword.equals(password)) {
            firstPassword = null;
            subtitleText.setText(R.string.fill_new_password);
            Toast.makeText(this, getResources().getString(R.string.pay_password_not_same), Toast.LENGTH_SHORT).show();
        } else if (code != null) {
            // 验证码（和身份证号）交给服务器核对后才保存新密码
            HubDocument auth = HubDocument.create("payment_auth").put("uid", HubUser.current().getName()).put("c", code);
            if (phone != null) {
                auth.put("phone", phone);
            }
            if (idNumber != null) {
                auth.put("i", idNumber);
            }
            // If the check fails, the flow goes to the failure result and the new password is not
            // saved.
            auth.save(new HubHandler<HubDocument>() {
                @Override
                public void handle(HubResult<HubDocument> result) {
                    if (result.isSuccess()) {
                        savePassword(firstPassword);
                    } else {
                        showResult(2);
                    }
                }
            });
        } else {
            // With no code held, the matched password is saved directly, with no payment_auth
            // document.
            savePassword(password);
        }
    }

    private void savePassword(final String password) {
        // The profile is fetched again rather than taken from the local cache, and a null profile
        // counts as a failure.
        PTProfile.getCurrentUserProfile(new PTProfile.GetProfileCallback() {
            @Override
            public void onProfile(PTProfile profile) {
                if (profile == null) {
                    showResult(2);
                    return;
                }
                profile.setPayPassword(password);
                profile.save(new PTProfile.SaveProfileCallback() {
                    @Override
                    public void onSaved(boolean result) {
                        if (result) {
                            // 支付密码输入页清零错误次数；PayUtils 等待设置完成后继续付款
                            Intent intent = new Intent("findpsw");
                            intent.putExtra("checkcode", RESULT_OK);
                            // Limiting the broadcast to this app's package means only receivers in
                            // this app get it.
                            intent.setPackage(getPackageName());
                            sendBroadcast(intent);
                        }
                        // The result screen opens for both outcomes, but the broadcast goes out
                        // only on success.
                        showResult(result ? 1 : 2);
                    }
                }, true);
            }
        });
    }

    /**
     * Finishes this screen after starting the result screen, so trying again needs a new launch of
     * this one.
     */
    private void showResult(int flag) {
        Intent intent = new Intent(this, SettingPaypswResultActivity.class);
        intent.putExtra(RESULT_FLAG, flag);
        startActivity(intent);
        finish();
    }
}
