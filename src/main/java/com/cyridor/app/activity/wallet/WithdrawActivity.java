/*
 * Collects withdrawal details (holder name, account, amount and a verification code), checks them
 * in order and submits a PTWithdraw through saveToServer, opening WithdrawSucActivity on success.
 * onCreate must run initViews before loadSavedAccount, because initViews creates the prefs and
 * prefsEditor that the loader reads and writes. The "Database" preferences carry the last account
 * and name between visits, tied to the username stored under "userId". The confirm control is
 * enabled only on the day whose name equals WEEK_DAYS[1], and the other control requests a
 * verification code while running its countdown.
 */
package com.cyridor.app.activity.wallet;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.zenmeza.baas.android.HubHandler;
import com.zenmeza.baas.android.HubResult;
import com.zenmeza.baas.android.HubUser;
import com.cyridor.app.R;
import com.cyridor.app.activity.BaseAcivity;
import com.cyridor.app.model.PTProfile;
import com.cyridor.app.model.PTWithdraw;
import com.cyridor.app.utils.ToastUtil;
import com.cyridor.app.widget.TimeButton;

import java.util.Calendar;
import java.util.Date;

/**
 * 描述:提现
 * 类型:Activity
 */
public class WithdrawActivity extends BaseAcivity implements View.OnClickListener {

    private EditText usernameEdit;//提现用户名
    private EditText accountEdit;//提现账号
    private EditText valueEdit;//提现金额
    private TextView confirmButton;//确认按钮
    private SharedPreferences prefs;
    public static final String PREFS_NAME = "Database";
    /**
     * One editor is reused for every write on this screen, and each batch of puts ends with
     * commit, which writes synchronously.
     */
    private SharedPreferences.Editor prefsEditor;

    private EditText codeEdit;//验证码
    TimeButton getAllButton;

    /**
     * Indexed by Calendar.DAY_OF_WEEK minus one: Calendar.SUNDAY is 1 and maps to index 0, and
     * Calendar.MONDAY is 2 and maps to index 1.
     */
    public static String[] WEEK_DAYS = {"星期天", "星期一", "星期二", "星期三", "星期四", "星期五", "星期六"};
    private static int weekDayCount = 7; // 一周中的天数

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTheme(R.style.theme_publish_pt);
        setContentView(R.layout.act_withdraw);
        initViews();
        loadSavedAccount();
    }

    /**
     * 描述:读取上次保存的提现账号与用户名
     * 类型:void
     */
    private void loadSavedAccount() {
        //取出上次保存的提现账号，用户名
        if (PTProfile.getLocalCurrentUserProfile() != null && prefs.getString("userId", "xxx") != null && prefs.getString("userId", "xxx").equals(PTProfile.getLocalCurrentUserProfile().getUsername())) {
            // Fields are prefilled only when the stored userId equals the current profile's
            // username, so another user's saved details are not shown. With no stored userId, the
            // default "xxx" is compared instead.
            accountEdit.setText(prefs.getString("number", ""));
            usernameEdit.setText(prefs.getString("name", ""));
        }

        // Records the current username after the check, so the next visit compares against this
        // user. With no local profile this is skipped and the previous owner stays stored.
        if(PTProfile.getLocalCurrentUserProfile() != null){
            prefsEditor.putString("userId", PTProfile.getLocalCurrentUserProfile().getUsername());
            prefsEditor.commit();
        }
    }

    /**
     * 描述:获取视图
     * 类型:void
     */
    private void initViews() {
        //获取saved info SharedPreferences中的该对象
        prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        //获取SharedPreferences更新对象
        prefsEditor = prefs.edit();
        ImageView btn_back = (ImageView) findViewById(R.id.btn_back);
        TextView textView = (TextView) findViewById(R.id.title_text);
        textView.setText(getResources().getString(R.string.withdrew));
        btn_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                finish();
            }
        });
        usernameEdit = (EditText) findViewById(R.id.et_withdraw_username);
        accountEdit = (EditText) findViewById(R.id.et_withdraw_account);
        valueEdit = (EditText) findViewById(R.id.et_withdraw_value);
        confirmButton = (TextView) findViewById(R.id.tv_ensure_recharge);
        getAllButton = (TimeButton) findViewById(R.id.tv_all_withdraw);
        codeEdit = (EditText) findViewById(R.id.et_withdraw_code);

        confirmButton.setOnClickListener(this);
        getAllButton.setOnClickListener(this);

        // Clickable, with the active background, only when today's name equals WEEK_DAYS[1], which
        // getWeekDayName returns for Calendar.MONDAY. On every other day it is unclickable and
        // uses the inactive background.
        if (getWeekDayName(new Date(System.currentTimeMillis())).equals(WEEK_DAYS[1])) {
            confirmButton.setClickable(true);
            confirmButton.setBackgroundResource(R.mipmap.btn_xiayibu_s);
        } else {
            confirmButton.setClickable(false);
            confirmButton.setBackgroundResource(R.mipmap.btn_xiayibu_us);
        }
    }

    /**
     * Uses the default time zone of Calendar.getInstance. For example, a date on
     * Calendar.WEDNESDAY (4) gives WEEK_DAYS[3]. It returns null only if DAY_OF_WEEK falls outside
     * 1 to 7.
     */
    public static String getWeekDayName(Date date) {
        Calendar cal = Calendar.getInstance();
        String name = null;
        cal.setTime(date);
        int weekId = cal.get(Calendar.DAY_OF_WEEK);
        if ((weekId >= 1) && (weekId <= weekDayCount)) {
            name = WEEK_DAYS[weekId - 1];
        }
        return name;
    }


    @Override
    public void onClick(View v) {
        // Each failed check shows a toast and breaks out of the switch, so no request is sent.
        switch (v.getId()) {
            case R.id.tv_ensure_recharge:
                PTWithdraw withdraw = new PTWithdraw();
                //提现账号
                if (accountEdit.getText().toString().trim().isEmpty()) {
                    ToastUtil.show(this, getString(R.string.input_withdraw_account));
                    break;
                } else {
                    //保存提现账号、用户名到SharedPreferences
                    prefsEditor.putString("number", accountEdit.getText().toString().trim());
                    // Account and name are saved as soon as the account is non-blank and before
                    // the remaining checks, so they are kept even if a later field fails.
                    prefsEditor.putString("name", usernameEdit.getText().toString().trim());
                    prefsEditor.commit();
                }
                //用户名
                if (usernameEdit.getText().toString().isEmpty()) {
                    ToastUtil.show(this, getString(R.string.input_your_withdraw_username));
                    break;
                }
                //提现金额
                if (valueEdit.getText().toString().trim().isEmpty()) {
                    ToastUtil.show(this, getString(R.string.input_withdraw_value));
                    break;
                } else {
                    // Double.parseDouble accepts surrounding whitespace, so " 12.5 " sets a fee of
                    // 12.5. Text such as "12a" throws and shows the same prompt as an empty field.
                    try {
                        withdraw.setFee(Double.parseDouble(valueEdit.getText().toString()));
                    } catch (NumberFormatException e) {
                        ToastUtil.show(this, getString(R.string.input_withdraw_value));
                        break;
                    }
                }
                //验证码
                if (codeEdit.getText().toString().trim().isEmpty()) {
                    ToastUtil.show(this, getString(R.string.hint_register_vcode));
                    break;
                }
                // The record's user ID stays unset when there is no current HubUser.
                if (HubUser.current() != null) {
                    withdraw.setUserID(HubUser.current().getName());
                }
                withdraw.setAccount(accountEdit.getText().toString());
                withdraw.setName(usernameEdit.getText().toString());
                withdraw.setType(0);
                withdraw.setStatus(0);
                withdraw.setCode(codeEdit.getText().toString());
                // Creation and update share one time: the local clock plus the profile's offset.
                // For example, 1,000,000 ms plus an offset of 500 gives 1,000,500. Without a
                // profile the raw clock is used.
                long val = System.currentTimeMillis();
                PTProfile prof = PTProfile.getLocalCurrentUserProfile();
                if (prof != null) {
                    val += prof.getSystemTimeOffset();
                }
                withdraw.setCreateTime(val);
                withdraw.setUpdateTime(val);

                // On success the success screen is started and this activity finished, so
                // returning from it skips the form. On failure a toast appears and the entered
                // values stay.
                withdraw.saveToServer(new PTWithdraw.SaveCallback() {
                    @Override
                    public void onSaveResult(boolean isSuccess) {
                        if (isSuccess) {
                            Intent intent = new Intent(WithdrawActivity.this, WithdrawSucActivity.class);
                            startActivity(intent);
                            finish();
                        } else {
                            ToastUtil.show(WithdrawActivity.this, "提现失败");
                        }
                    }
                });
                break;
            case R.id.tv_all_withdraw:
                // The countdown starts before the request. Only a failed result stops it and
                // restores the send label; a successful result leaves it running.
                getAllButton.startCount();

                //发送获取验证码的信息接口
                HubUser.withUserPhone(PTProfile.getLocalCurrentUserProfile().getPhone()).getAuthCode(3, new HubHandler<HubUser>() {
                    @Override
                    public void handle(HubResult<HubUser> result) {
                        if (!result.isSuccess()) {
                            getAllButton.stopCount();
                            getAllButton.setTextBefore(getResources().getString(R.string.btn_register_send_vcode));
                            Toast.makeText(WithdrawActivity.this, getResources().getString(R.string.failed_to_obtain_verification_code), Toast.LENGTH_SHORT).show();
                        }
                    }
                });
                break;
            default:
                break;
        }
    }
}
