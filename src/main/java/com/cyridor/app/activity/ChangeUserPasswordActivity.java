/*
 * Lets the signed-in user reset their password with an SMS verification code sent to the phone
 * number stored in their profile. At start a background thread asks PTProfile for the current
 * user's profile. When a phone number longer than 10 characters arrives, the callback posts a
 * message to myHandler, which hides the waiting view, shows the number and enables the code
 * button. The get-code button asks HubUser to send a code to that number. Submit checks the code
 * and the new password locally, then sends the code together with the hashed password.
 */
package com.cyridor.app.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.zenmeza.baas.android.HubHandler;
import com.zenmeza.baas.android.HubResult;
import com.zenmeza.baas.android.HubUser;
import com.cyridor.app.DemoApplication;
import com.cyridor.app.R;
import com.cyridor.app.model.PTProfile;
import com.cyridor.app.utils.Pwdmd5Utils;
import com.cyridor.app.widget.TimeButton;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ChangeUserPasswordActivity extends SwipeBackActivity implements View.OnClickListener {
    private EditText et_newpassword;
    private Button btn_return;
    private EditText et_verification_code;
    /**
     * Its onCreate and onDestroy are forwarded from this activity's own lifecycle, and it is set
     * up in init.
     */
    private TimeButton btn_get_verification_code;
    private View waiting;
    private TextView tv_phonenumber;

    private static final String TAG = "ChangeUserPasswordActivity";
    // 界面 Handler 的标志
    protected static final int GUIUPDATEIDENTIFIER = 0x106;

    /**
     * Written from the profile callback and read by the handler and both HubUser requests; it
     * stays null until a profile with a phone number has arrived.
     */
    private String phoneNumber;

    private String newpassword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_user_password);
        init( savedInstanceState);
    }

    private void init( Bundle savedInstanceState) {
        waiting = findViewById(R.id.waiting);
        // Stays visible until myHandler receives GUIUPDATEIDENTIFIER, so a profile with no phone
        // number, or a short one, leaves it shown.
        waiting.setVisibility(View.VISIBLE);

        btn_return = (Button) findViewById(R.id.btn_return);
        btn_return.setOnClickListener(this);

        tv_phonenumber = (TextView) findViewById(R.id.tv_phonenumber);

        et_verification_code = (EditText) findViewById(R.id.et_verification_code);

        btn_get_verification_code = (TimeButton) findViewById(R.id.btn_get_verification_code);
        // Gets the saved state here; the matching onDestroy call is made in this activity's
        // onDestroy.
        btn_get_verification_code.onCreate(savedInstanceState);
        // The value passed to setLenght is 30 * 1000L = 30000, a thirty-second length if read as
        // milliseconds.
        btn_get_verification_code.setTextAfter(getResources().getString(R.string.again_obtain)).setTextBefore(getResources().getString(R.string.obtain_auth_code)).setLenght(30 * 1000L);
        btn_get_verification_code.setOnClickListener(this);

        Button btn_submit = (Button) findViewById(R.id.btn_submit);
        btn_submit.setOnClickListener(this);

        et_newpassword = (EditText) findViewById(R.id.et_newpassword);
        // The 12-character cap matches the upper bound of the isNumeric pattern, so at submit time
        // only too-short or non-alphanumeric passwords can fail.
        et_newpassword.setFilters(new InputFilter[]{new InputFilter.LengthFilter(12)});
        et_newpassword.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Keeps the field in step with every edit; onClick declares its own trimmed local
                // of the same name and reads the EditText directly.
                newpassword = et_newpassword.getText().toString();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // The profile callback never touches views itself; it hands the update to myHandler, whose
        // handleMessage runs on the main thread's Looper.
        new Thread(new Runnable() {
            @Override
            public void run() {
                PTProfile.getCurrentUserProfile(new PTProfile.GetProfileCallback() {
                    @Override
                    public void getProfileCallback(PTProfile profile) {
                        if (profile != null) {
                            phoneNumber = profile.getPhone();
                            Log.i( TAG, "phone=" +  phoneNumber);
                            // An 11-digit number has length 11 and passes. A null or shorter value
                            // sends no message, so the waiting view and the code button are left
                            // as they were.
                            if (phoneNumber != null && phoneNumber.length() > 10) {
                                Message message = new Message();
                                message.what = GUIUPDATEIDENTIFIER;
                                myHandler.sendMessage(message);
                            }
                        }
                    }
                });
            }
        }).start();

    }


    @Override
    public void onClick(View v) {

        int id = v.getId();

        switch (id) {
            // 返回
            case R.id.btn_return:
                finish();
                break;

            // 提交
            case R.id.btn_submit:

                String newpassword = et_newpassword.getText().toString().trim();
                String verification_code = et_verification_code.getText().toString().trim();

                // The password must be non-empty and the code at least 2 characters. For example,
                // code "7" with any password shows the verification_code_and_password_is_null
                // toast; the full password rule is checked next.
                if (newpassword != null && newpassword.length() > 0 && verification_code != null && verification_code.length() > 1 ) {

                    // For example, "abc123" passes, "abc12" fails for being 5 characters, and
                    // "abc_123" fails because of the underscore; a failure shows the
                    // password-format hint.
                    boolean way=isNumeric(newpassword);
                    if(way ==true){
                        // The plain password is never sent; it goes through Pwdmd5Utils.md5 first.
                        // The number is whatever phoneNumber holds at that moment.
                        HubUser.withUserPhone(phoneNumber).changePasswordByPhone(verification_code,Pwdmd5Utils.md5(newpassword),new HubHandler<Void>(){
                            @Override
                            public void handle(HubResult<Void> result) {
                                Log.d( TAG, result.toString());
                                if (result.isSuccess()){
                                    // finish() runs before the toast is shown; the toast is still
                                    // built with this activity as its context.
                                    finish();
                                    Toast.makeText(ChangeUserPasswordActivity.this, getResources().getString(R.string.password_change_success), Toast.LENGTH_SHORT).show();
                                }else {
                                    // The error goes to DemoApplication.handleHubException before
                                    // the user sees the generic failure toast.
                                    DemoApplication.handleHubException(result.error());
                                    Toast.makeText(ChangeUserPasswordActivity.this, getResources().getString(R.string.password_change_defeated), Toast.LENGTH_SHORT).show();
                                }

                            }
                        });
                    }else {
                        Toast.makeText(this,getResources().getString(R.string.change_password_input_password_hint), Toast.LENGTH_SHORT).show();
                    }

                } else {
                    Toast.makeText(this, getResources().getString(R.string.verification_code_and_password_is_null), Toast.LENGTH_SHORT).show();
                }

                break;

            case R.id.btn_get_verification_code:

                // A successful request is only logged; the user sees a toast only on failure.
                HubUser.withUserPhone( phoneNumber).getLostpasswordAuthcode(new HubHandler<HubUser>() {
                    @Override
                    public void handle(HubResult<HubUser> result) {

                        Log.d( TAG, result.toString());
                        if (result.isSuccess()){
                            Log.i( TAG, "、获取短信成功" );
                        }else {
                            DemoApplication.handleHubException(result.error());
                            Toast.makeText(ChangeUserPasswordActivity.this, getResources().getString(R.string.failed_to_obtain_verification_code), Toast.LENGTH_SHORT).show();
                        }
                    }
                });
                break;

            default:
                break;
        }
    }

    /**
     * Despite its name, this accepts ASCII letters as well as digits. matches() must consume the
     * whole string, which must be 6 to 12 characters long. The pattern is compiled again on each
     * call.
     */
    public boolean isNumeric(String str) {
        Pattern pattern = Pattern.compile("^[\\da-zA-Z]{6,12}$");
        Matcher isNum = pattern.matcher(str);
        return isNum.matches();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Lets the code button release whatever it set up in its own onCreate.
        btn_get_verification_code.onDestroy();
    }

    /**
     * The no-argument Handler binds to the Looper of the thread that builds this activity, so
     * handleMessage runs on the UI thread and may touch views.
     */
    private Handler myHandler = new Handler() {
        // 收到手机号后更新界面
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case GUIUPDATEIDENTIFIER: {
                    waiting.setVisibility(View.GONE);
                    // phoneNumber is read again here, after the background callback set it and
                    // before the message was sent.
                    tv_phonenumber.setText(phoneNumber);
                    btn_get_verification_code.setEnabled(true);
                    break;
                }
                default:
                    break;
            }
            super.handleMessage(msg);
        }
    };
}
