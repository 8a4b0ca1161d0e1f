/*
 * Collects optional profile details after registration and then opens the main screen. onCreate
 * reads a fee from the launching intent, registers a chat listener that can replace that fee from
 * a push message, and fetches the current user's profile asynchronously. Submit copies the five
 * text fields into that profile and saves it, moving on only when the save succeeds. Skip moves on
 * at once. Both routes end in startMainActivity, which forwards a nonzero fee to MainActivity and
 * finishes this screen.
 */
package com.cyridor.app.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.zenmeza.android.sdk.manager.PTChatManager;
import com.zenmeza.android.sdk.model.message.PTChatMessage;
import com.cyridor.app.DemoApplication;
import com.cyridor.app.R;
import com.cyridor.app.activity.MainActivity;
import com.cyridor.app.model.PTProfile;
import com.cyridor.app.utils.ToastUtil;

public class PTOptionalActivity extends Activity implements View.OnClickListener {

    private String TAG = "PTOptionalActivity";

    // 注册暖币
    private String NewRewardKey = "reg_bonus";
    private String friendInvitationRewardKey = "bonus";
    /**
     * Starts from the intent extra, may be overwritten by the listener, and is forwarded to
     * MainActivity only when nonzero.
     */
    private double fee;

    //用户信息
    private EditText et_nickname;
    private EditText et_school;
    private EditText et_major;
    private EditText et_company;
    private EditText et_job;
    private View ll_view;

    private PTProfile myProfile;

    /**
     * Each instance builds and registers its own listener, whose fee updates go to that instance,
     * and removes it again in onDestroy.
     */
    private PTChatManager.OnChatMessageChangeListener msgReceivedListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_pt_optional);

        init();

        initChatMessageChangeListener();

        initProfile();
    }

    private void initProfile() {
        PTProfile.getCurrentUserProfile(new PTProfile.GetProfileCallback() {
            @Override
            public void getProfileCallback(PTProfile profile) {
                Log.e(TAG, "getProfileCallback " + profile);
                if (profile != null) {
                    myProfile = profile;
                }
            }
        });
    }

    private void init() {

        //从注册界面页面获取是否有奖励
        Intent intent = getIntent();
        // Defaults to 0 when the extra is absent, which means no fee is forwarded later.
        fee = intent.getDoubleExtra(NewRewardKey, 0);

        et_nickname = (EditText) findViewById(R.id.et_nickname);
        et_school = (EditText) findViewById(R.id.et_school);
        et_major = (EditText) findViewById(R.id.et_major);
        et_company = (EditText) findViewById(R.id.et_company);
        et_job = (EditText) findViewById(R.id.et_job);

        ll_view = findViewById(R.id.ll_view);

        Button btn_submit = (Button) findViewById(R.id.btn_submit);
        btn_submit.setOnClickListener(this);

        Button btn_skip = (Button) findViewById(R.id.btn_skip);
        btn_skip.setOnClickListener(this);
    }

    private void initChatMessageChangeListener() {

        PTChatManager chatManager = PTChatManager.getInstance(getApplicationContext());
        // The null check means the listener object is built once per instance, even if this method
        // were called again.
        if (msgReceivedListener == null) {
            msgReceivedListener = new PTChatManager.OnChatMessageChangeListener() {
                @Override
                public void OnChatMessageChanged(PTChatMessage msg, boolean isReceived) {
                    Log.i(TAG, "OnChatMessageChanged msg=  " + msg);
                    PTChatManager chatManager = PTChatManager.getInstance(DemoApplication.getInstance());

                    //跳过 消息记录
                    if (msg != null && chatManager.isSkipDBPushMessage(msg)) {
                        if (msg != null && msg.getExtString() != null) {

                            String desc = msg.getExtendStringAttribute("desc");
                            // A "desc" equal to "reg_bonus" replaces the fee with the message's
                            // "fee" value; other push types leave it unchanged.
                            if (NewRewardKey.equals(desc)) {
                                Log.i(TAG, "新用户奖励  ");
                                // 新用户奖励
                                PTOptionalActivity.this.fee = msg.getExtendDoubleAttribute("fee");
                            }
                        }
                    }
                }
            };
        }
        chatManager.addChatMessageChangedListener(msgReceivedListener);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_submit:
                // myProfile is set only when the profile callback returns a non-null profile, so
                // submitting does nothing until that callback has completed.
                if (myProfile == null)
                    break;

                // Each field overwrites the profile value, so an empty box stores an empty string
                // rather than keeping the old value.
                if (et_nickname.getText() != null)
                    myProfile.setNickname(et_nickname.getText().toString());

                if (et_school.getText() != null)
                    myProfile.setSchool(et_school.getText().toString());

                if (et_major.getText() != null)
                    myProfile.setMajor(java.util.Arrays.asList(et_major.getText().toString()));

                if (et_company.getText() != null)
                    myProfile.setCompany(et_company.getText().toString());

                if (et_job.getText() != null)
                    myProfile.setJobTitle(et_job.getText().toString());

                // On a failed save nothing happens beyond the log, so the user stays here and can
                // submit again.
                myProfile.save(new PTProfile.SaveProfileCallback() {
                    @Override
                    public void onSaved(boolean success) {
                        Log.e(TAG, "是否保存成功" + success);
                        if (success) {
                            ToastUtil.showSnackbar(getString(R.string.submit_success), ll_view);
                            startMainActivity();
                        }
                    }
                }, false);

                break;

            case R.id.btn_skip:

                startMainActivity();
                break;

            default:
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate, so a destroyed instance no longer receives fee
        // updates.
        PTChatManager.getInstance(getApplicationContext()).removeChatMessageChangedListener(msgReceivedListener);
    }

    //启动Main
    private void startMainActivity() {
        // Result code 1025 tells the launching activity that this step finished, whether it was
        // submitted or skipped.
        setResult(1025);

        Intent intent = new Intent();
        intent.setClass(this, MainActivity.class);

        // A fee of 0 adds no extra, so MainActivity sees the key only when there is a nonzero fee.
        if (fee != 0) {
            Log.i(TAG, "startMainActivity    fee：" + fee);
            intent.putExtra(NewRewardKey, fee);
        }
        startActivity(intent);
        finish();
    }

}
