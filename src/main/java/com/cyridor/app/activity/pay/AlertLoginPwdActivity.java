/*
 * Changes the login password in two steps on one screen. Step one shows the account phone,
 * requests a verification code for it and checks the code with the server. Step two takes the new
 * password and sends it with the same code, hashed with md5, to the password change call. Which
 * step is active is held only in the visibility of step1Layout and step2Layout, and both the back
 * button and the back key read it. From step two they return to step one; from step one they leave
 * the screen, either by finishing or, when ChatMessageService.status is 2, by logging the user
 * out.
 */
package com.cyridor.app.activity.pay;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zenmeza.android.sdk.manager.PTChatManager;
import com.zenmeza.baas.android.Hub;
import com.zenmeza.baas.android.HubHandler;
import com.zenmeza.baas.android.HubResult;
import com.zenmeza.baas.android.HubUser;
import com.zenmeza.baas.android.Rest;
import com.zenmeza.baas.android.json.JsonObject;
import com.cyridor.app.R;
import com.cyridor.app.TimeApplication;
import com.cyridor.app.activity.BaseAcivity;
import com.cyridor.app.activity.LoginActivity;
import com.cyridor.app.model.PTProfile;
import com.cyridor.app.service.ChatMessageService;
import com.cyridor.app.utils.MqttLoginUtils;
import com.cyridor.app.utils.Pwdmd5Utils;
import com.cyridor.app.utils.SharedPrefsUtil;
import com.cyridor.app.widget.TimeButton;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 修改登录密码
 */

public class AlertLoginPwdActivity extends BaseAcivity implements View.OnClickListener
{
    /**
     * The visibility of these two layouts is the step state; step2Layout being VISIBLE means step
     * two is showing.
     */
    LinearLayout step1Layout,step2Layout;//每一步骤的布局
    TextView accountText;//账户    
    EditText codeEdit;//验证码
    private TextView titleText;
    TimeButton sendCodeButton;//发送验证码
    Button nextButton;//下一步
    /**
     * Filled from the local cache or an asynchronous fetch and null until then; requestCode
     * returns early while it is null, while verifyCode and changePassword read its phone without
     * checking.
     */
    PTProfile profile;//用户资料
    private ImageView backButton;//返回键
    private TextView subtitleText;
    private EditText passwordEdit;//密码输入框
    private LinearLayout inputLayout;
    private Button saveButton;//保存
    InputMethodManager inputMethodManager;
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_setpaypsw);
        inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        initViews();
        loadData();
    }

    private void initViews() {
        backButton = (ImageView) findViewById(R.id.act_setpaypsw_back);
        titleText = (TextView) findViewById(R.id.tv_act_setpaypsw_title_top);
        step1Layout = (LinearLayout) findViewById(R.id.ly_act_setpaypsw_1);
        accountText = (TextView) findViewById(R.id.tv_fragmentsetpaypsw_account);
        codeEdit = (EditText) findViewById(R.id.et_fragmentsetpaypsw_code);
        sendCodeButton = (TimeButton) findViewById(R.id.btn_fragmentsetpaypsw_code);
        nextButton = (Button) findViewById(R.id.btn_fragmentsetpaypsw_next);
        // Next stays unclickable until a code request succeeds in requestCode.
        nextButton.setClickable(false);
        step2Layout = (LinearLayout) findViewById(R.id.ly_act_setpaypsw_2);
        subtitleText = (TextView) findViewById(R.id.tv_act_setpaypsw_title);
        passwordEdit = (EditText) findViewById(R.id.act_setpwd_loginpwd_et);
        inputLayout = (LinearLayout) findViewById(R.id.input_setpaypsw_layout);
        saveButton = (Button) findViewById(R.id.bt_act_setpaypsw_next);
        
        // The shared layout is switched to a plain password field, with the other input layout
        // hidden.
        passwordEdit.setVisibility(View.VISIBLE);
        inputLayout.setVisibility(View.GONE);
        
        backButton.setOnClickListener(this);
        sendCodeButton.setOnClickListener(this);
        nextButton.setOnClickListener(this);
        // Repeated because Android's setOnClickListener makes a view clickable again, which undoes
        // the call made before the listener was set.
        nextButton.setClickable(false);
        saveButton.setOnClickListener(this);
        
        saveButton.setText("保存修改");
    }

    private void loadData() 
    {
        titleText.setText("设置登录密码");
        subtitleText.setText("输入新登录密码");
        // The cached profile is used when present; otherwise the account text is filled when the
        // fetch returns, and a null result leaves profile null so the code button does nothing.
        profile=PTProfile.getLocalCurrentUserProfile();
        if (profile== null)
        {
            PTProfile.getCurrentUserProfile(new PTProfile.GetProfileCallback() {
                @Override
                public void onProfile(PTProfile profile1) {
                    if (profile1!=null)
                    {
                        profile=profile1;
                        accountText.setText(profile.getPhone());
                    }
                }
            });
        }else
        {
            accountText.setText(profile.getPhone());
        }
    }


    /**
     * 请求验证码
     */
    private void requestCode()
    {
        if (profile == null)
        {
            return;
        }
        // The countdown starts before the reply arrives; on failure it is stopped, the label
        // restored and a toast shown so the user can ask again.
        sendCodeButton.startCount();
        HubUser.withUserPhone(profile.getPhone()).
                getLostpasswordAuthcode(new HubHandler<HubUser>() {
                    @Override
                    public void handle(HubResult<HubUser> result) {
                        if (result.isSuccess())
                        {
                            nextButton.setClickable(true);
                        }else
                        {
                            sendCodeButton.stopCount();
                            sendCodeButton.setTextBefore(getResources().getString(R.string.btn_register_send_vcode));
                            Toast.makeText(AlertLoginPwdActivity.this,getResources().getString(R.string.failed_to_obtain_verification_code),Toast.LENGTH_SHORT).show();
                        }
                    }
                });
    }

    /**
     * Posts the phone and entered code to "/message". Whether it moves to step two depends only on
     * result.isSuccess(): success swaps the layouts and closes the keyboard, failure shows a
     * toast.
     */
    private void verifyCode() {
        String code = codeEdit.getText().toString().trim();
        JsonObject jsonObject = new JsonObject();
        jsonObject.put("phone", profile.getPhone());
        jsonObject.put("code", code);
        Hub.rest().async(Rest.Method.POST, "/message", jsonObject,
                new HubHandler<JsonObject>() {

                    @Override
                    public void handle(HubResult<JsonObject> result) {
                        try {
                            // The catch branch repeats the same success test, so an exception
                            // while reading "result" from the reply value still leads to the same
                            // outcome.
                            String resultValue = (String) result.value().get("result");
                            if (result.isSuccess()) {
                                step2Layout.setVisibility(View.VISIBLE);
                                step1Layout.setVisibility(View.GONE);
                                inputMethodManager.hideSoftInputFromWindow(codeEdit.getWindowToken(), 0);
                            } else {
                                Toast.makeText(AlertLoginPwdActivity.this, getResources().getString(R.string.failed_to_check_verification_code), Toast.LENGTH_SHORT).show();
                            }


                        } catch (Exception e) {
                            if (result.isSuccess()) {
                                step2Layout.setVisibility(View.VISIBLE);
                                step1Layout.setVisibility(View.GONE);
                                inputMethodManager.hideSoftInputFromWindow(codeEdit.getWindowToken(), 0);
                            } else {
                                Toast.makeText(AlertLoginPwdActivity.this, getResources().getString(R.string.failed_to_check_verification_code), Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                });
        }

    /**
     * Sends the phone, the code from step one and the md5 of the new password. The request goes
     * out only when the password is non-empty, the code has at least two characters and the
     * password passes isValidPassword. Otherwise a toast explains the problem and nothing is sent.
     */
    private void changePassword() {
        final String password = passwordEdit.getText().toString().trim();
        String code = codeEdit.getText().toString().trim();
        if (password != null && password.length() > 0 && code != null && code.length() > 1) {
            if (isValidPassword(password)) {
                HubUser.withUserPhone(profile.getPhone()).changePasswordByPhone(code, Pwdmd5Utils.md5(password),
                        new HubHandler<Void>() {

                            @Override
                            public void handle(HubResult<Void> result) {
                                if (result.isSuccess()) {
                                    finish();
                                    // After the activity is told to finish, the same md5 hash is
                                    // used to log in again with the new password.
                                    MqttLoginUtils.loginWithPassword(Pwdmd5Utils.md5(password));
                                    Toast.makeText(AlertLoginPwdActivity.this, getResources().getString(R.string.password_change_success), Toast.LENGTH_SHORT).show();
                                } else {
                                    // Errors go to the application-wide handler before the failure
                                    // toast.
                                    TimeApplication.handleHubException(result.error());
                                    Toast.makeText(AlertLoginPwdActivity.this, getResources().getString(R.string.password_change_defeated), Toast.LENGTH_SHORT).show();
                                }

                            }
                        });
            } else {
                Toast.makeText(this, "请输入6至12位字母或数字哦!", Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(this, "验证码或密码不能为空哦!", Toast.LENGTH_SHORT).show();
        }
    }
    /**
     * 验证密码
     */
    public boolean isValidPassword(String password)
    {
        // Accepts only 6 to 12 ASCII letters or digits: "abc123" matches, "abc12" is too short and
        // "abc_123" fails on the underscore.
        String regPass="^[\\da-zA-Z]{6,12}$";
        Pattern mPattern = Pattern.compile(regPass);//定义正则局部变量
        Matcher mMatcher = mPattern.matcher(password);
        return mMatcher.matches();//验证密码
    }
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.act_setpaypsw_back:
                // In step two, back returns to step one and the activity stays open.
                if (step2Layout.getVisibility()==View.VISIBLE)
                {
                    step1Layout.setVisibility(View.VISIBLE);
                    step2Layout.setVisibility(View.GONE);
                    break;
                }
                else {
                    // When the shared chat status is 2, it is reset to 0 and the user is logged
                    // out rather than the screen simply closing.
                    if (ChatMessageService.status == 2) {
                        ChatMessageService.status = 0;
                        logout();
                    } else
                        finish();
                    break;
                }
            case R.id.btn_fragmentsetpaypsw_code:
                requestCode();
                break;
            case R.id.btn_fragmentsetpaypsw_next:
                verifyCode();
                break;
            case R.id.bt_act_setpaypsw_next:
                changePassword();
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Mirrors the back-button rules; from step two the key is consumed, while from step one it
        // still goes on to super.onKeyDown after logout or finish.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (step2Layout.getVisibility()==View.VISIBLE)
            {
                step1Layout.setVisibility(View.VISIBLE);
                step2Layout.setVisibility(View.GONE);
                return true;
            }
            else {
                if (ChatMessageService.status == 2) {
                    ChatMessageService.status = 0;
                    logout();
                } else
                    finish();
            }
        }
        return super.onKeyDown(keyCode, event);
    }
    /**
     * 注销
     */
    private void logout() {
        // Saves the current user name as "old_userID", prepares the application for logout, then
        // logs out on the server. The callback does not check hubResult, so the local cleanup runs
        // whether that call succeeded or failed. The cleanup clears "u_info", releases the app,
        // logs out of chat, sets "isLogined" to false and opens LoginActivity from the current
        // activity.
        HubUser hubUser = HubUser.current();
        if (hubUser.getName() != null)
            SharedPrefsUtil.putString(TimeApplication.getInstance()
                    .getApplicationContext(), "old_userID", hubUser.getName());
        try {
            TimeApplication.getInstance().prepareLogout();
            if (hubUser != null) {
                hubUser.logout(new HubHandler<Void>() {
                    @Override
                    public void handle(HubResult<Void> hubResult) {
                        getSharedPreferences("u_info", Context.MODE_PRIVATE).edit().clear().commit();
                        BaseAcivity.getCurrent().releaseApp();
                        PTChatManager.getInstance(getApplicationContext()).logout();
                        SharedPrefsUtil.putBoolean(TimeApplication.getInstance()
                                .getApplicationContext(), "isLogined", false);
                        Intent intent = new Intent(TimeApplication.getInstance()
                                .getApplicationContext(), LoginActivity.class);
                        BaseAcivity.getCurrent().startActivity(intent);
                    }
                });
            }
        } catch (Exception e) {
            // Any exception from preparing or starting logout is only printed, so the screen stays
            // open.
            e.printStackTrace();
        }

    }
}
