/*
 * Presents five notification switches (new messages, notification messages, sound, vibration, help
 * improvement) whose state lives in a PTSettings object fetched on create. init binds the rows and
 * makes this activity their click listener, and a waiting view stays up until fetchSettings
 * delivers settings. onClick flips the matching flag in mySettings and redraws that switch's
 * on/off pair; turning off the new-message switch also clears and disables the four dependent
 * switches. On destroy, three notification flags are copied to shared preferences and the settings
 * are saved on a background thread.
 */
package com.cyridor.app.fx;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyridor.app.R;
import com.cyridor.app.activity.SwipeBackActivity;
import com.cyridor.app.model.PTSettings;
import com.cyridor.app.utils.ConstLabel;
import com.cyridor.app.utils.SharedPrefsUtil;

public class MessageNotificationActivity extends SwipeBackActivity implements View.OnClickListener {

    public static final String TAG = "MessageNotificationActivity";
    /**
     * 设置中心
     */
    private PTSettings mySettings;
    /**
     * 接收新消息通知
     */
    private boolean isChecked;
    /**
     * 接收通知消息
     */
    private boolean isChecked2;
    /**
     * 声音
     */
    private boolean isChecked3;
    /**
     * 震动
     */
    private boolean isChecked4;
    /**
     * 帮助改进
     */
    private boolean isChecked5;
    /**
     * 接收新消息通知
     */
    private LinearLayout switch_receive_message;
    /**
     * 接收通知消息
     */
    private LinearLayout switch_inform_message;
    /**
     * 声音
     */
    private LinearLayout switch_voice;
    /**
     * 震动
     */
    private LinearLayout switch_shake;
    /**
     * 帮助改进
     */
    private LinearLayout switch_help_update;
    /**
     * 检查版本
     */
    private TextView tv_myself_inupdate;
    /**
     * 缓存数量
     */
    private TextView tv_myself_cachenum;

    /**
     * Loading indicator: made visible in init and hidden only when fetchSettings delivers non-null
     * settings.
     */
    private View waiting;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message_notification);

        // init must run before initSettings, because the settings callback hides waiting, which
        // init looks up.
        init();
        initSettings();
    }

    private void init() {
        RelativeLayout btn_msgenotifi_return = (RelativeLayout) findViewById(R.id.btn_msgenotifi_return);
        waiting = findViewById(R.id.waiting);
        waiting.setVisibility(View.VISIBLE);

        switch_receive_message = (LinearLayout) this.findViewById(R.id.switch_receive_message);
        // All five rows and the return button share this activity as click listener, and onClick
        // tells them apart by view id.
        switch_receive_message.setOnClickListener(this);
        switch_inform_message = (LinearLayout) this.findViewById(R.id.switch_inform_message);
        switch_inform_message.setOnClickListener(this);
        switch_voice = (LinearLayout) this.findViewById(R.id.switch_voice);
        switch_voice.setOnClickListener(this);
        switch_help_update = (LinearLayout) this.findViewById(R.id.switch_help_update);
        switch_help_update.setOnClickListener(this);
        switch_shake = (LinearLayout) this.findViewById(R.id.switch_shake);
        switch_shake.setOnClickListener(this);

        tv_myself_inupdate = (TextView) this.findViewById(R.id.tv_myself_inupdate);
        tv_myself_cachenum = (TextView) this.findViewById(R.id.tv_myself_cachenum);

        // 返回
        btn_msgenotifi_return.setOnClickListener(this);
    }

    private void initSettings() {
        // Settings arrive through this callback; until it delivers non-null settings, mySettings
        // stays null and onClick ignores every row except return. A null result leaves waiting
        // visible and the switches in their layout defaults.
        PTSettings.fetchSettings(new PTSettings.GetCallback() {
            @Override
            public void onSettingsLoaded(PTSettings settings) {
                Log.i(TAG, "getSettingsCallback " + settings);
                if(settings != null) {
                    mySettings = settings;
                    waiting.setVisibility(View.GONE);
                    // 更新状态
                    updateReceiveMessage();
                    updateInformMessage();
                    updateVoice();
                    updateShake();
                    updateHelp();
                }
            }
        });
    }

    /**
     * Shows exactly one view of an on/off pair to match one flag; INVISIBLE rather than GONE keeps
     * both views' layout space, so the row does not shift when toggled. For example, chat messages
     * enabled shows switch_on and hides switch_off.
     */
    private void updateReceiveMessage() {
        boolean isTopEnable = mySettings.isChatMsgEnabled();
        View switchOn = this.findViewById(R.id.switch_on);
        View switchOff = this.findViewById(R.id.switch_off);

        if (isTopEnable) {
            switchOn.setVisibility(View.VISIBLE);
            switchOff.setVisibility(View.INVISIBLE);
        } else {
            switchOn.setVisibility(View.INVISIBLE);
            switchOff.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Same pattern, driven by the notification flag and the switch_on2/switch_off2 pair.
     */
    private void updateInformMessage() {
        boolean isTopEnable = mySettings.isChatMsgNotificationEnabled();
        View switchOn = this.findViewById(R.id.switch_on2);
        View switchOff = this.findViewById(R.id.switch_off2);

        if (isTopEnable) {
            switchOn.setVisibility(View.VISIBLE);
            switchOff.setVisibility(View.INVISIBLE);
        } else {
            switchOn.setVisibility(View.INVISIBLE);
            switchOff.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Same pattern, driven by the sound flag and the third on/off pair.
     */
    private void updateVoice() {
        boolean isTopEnable = mySettings.isChatMsgNotificationSoundEnabled();
        View switchOn = this.findViewById(R.id.switch_on3);
        View switchOff = this.findViewById(R.id.switch_off3);

        if (isTopEnable) {
            switchOn.setVisibility(View.VISIBLE);
            switchOff.setVisibility(View.INVISIBLE);
        } else {
            switchOn.setVisibility(View.INVISIBLE);
            switchOff.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Same pattern, driven by the vibration flag and the fourth on/off pair.
     */
    private void updateShake() {
        boolean isTopEnable = mySettings.isChatMsgNotificationVibrateEnabled();
        View switchOn = this.findViewById(R.id.switch_on4);
        View switchOff = this.findViewById(R.id.switch_off4);

        if (isTopEnable) {
            switchOn.setVisibility(View.VISIBLE);
            switchOff.setVisibility(View.INVISIBLE);
        } else {
            switchOn.setVisibility(View.INVISIBLE);
            switchOff.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Same pattern, driven by the help flag and the fifth on/off pair.
     */
    private void updateHelp() {
        boolean isTopEnable = mySettings.isHelpUpdateEnabled();
        View switchOn = this.findViewById(R.id.switch_on5);
        View switchOff = this.findViewById(R.id.switch_off5);

        if (isTopEnable) {
            switchOn.setVisibility(View.VISIBLE);
            switchOff.setVisibility(View.INVISIBLE);
        } else {
            switchOn.setVisibility(View.INVISIBLE);
            switchOff.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Before settings load, only the return button acts; this guard keeps the toggles from
        // calling methods on a null mySettings.
        if (mySettings == null && id != R.id.btn_msgenotifi_return) {
            return;
        }

        switch (id) {
            //返回
            case R.id.btn_msgenotifi_return:
                finish();
                break;
            // 接收新消息通知
            case R.id.switch_receive_message:
                // The current value is read from mySettings rather than from the field, so the
                // field's earlier value never affects the toggle.
                isChecked = mySettings.isChatMsgEnabled();
                if (!isChecked) {
                    isChecked = true;
                    // Turning the master switch on re-enables the four sub-rows but leaves their
                    // flags as they are, so any cleared by an earlier off stay off until toggled
                    // one by one.
                    mySettings.setChatMsgEnabled(true);

                    switch_inform_message.setEnabled(true);
                    switch_voice.setEnabled(true);
                    switch_help_update.setEnabled(true);
                    switch_shake.setEnabled(true);
                } else {
                    isChecked = false;
                    mySettings.setChatMsgEnabled(false);
                    // 屏蔽推送消息时同时屏蔽掉其他子功能推送设置
                    mySettings.setChatMsgNotificationEnabled(false);
                    mySettings.setChatMsgNotificationSoundEnabled(false);
                    mySettings.setChatMsgNotificationVibrateEnabled(false);
                    mySettings.setHelpUpdateEnabled(false);

                    // Disabled rows stop delivering clicks, so the sub-flags cannot be turned back
                    // on while the master switch is off; the redraws below bring their displayed
                    // state in line with the cleared flags.
                    switch_inform_message.setEnabled(false);
                    switch_voice.setEnabled(false);
                    switch_help_update.setEnabled(false);
                    switch_shake.setEnabled(false);

                    updateInformMessage();
                    updateVoice();
                    updateShake();
                    updateHelp();
                }
                // Runs in both branches, after any sub-switch redraw, so the master pair always
                // matches its new flag.
                updateReceiveMessage();
                break;
            // 接收通知消息
            case R.id.switch_inform_message:
                // This case and the three after it each flip one flag and redraw only that switch,
                // without touching the master flag or any other row.
                isChecked2 = mySettings.isChatMsgNotificationEnabled();
                if (!isChecked2) {
                    mySettings.setChatMsgNotificationEnabled(true);
                    isChecked2 = true;
                } else {
                    mySettings.setChatMsgNotificationEnabled(false);
                    isChecked2 = false;
                }
                updateInformMessage();
                break;
            // 声音
            case R.id.switch_voice:
                isChecked3 = mySettings.isChatMsgNotificationSoundEnabled();
                if (!isChecked3) {
                    mySettings.setChatMsgNotificationSoundEnabled(true);
                    isChecked3 = true;
                } else {
                    mySettings.setChatMsgNotificationSoundEnabled(false);
                    isChecked3 = false;
                }
                updateVoice();
                break;
            // 震动
            case R.id.switch_shake:
                isChecked4 = mySettings.isChatMsgNotificationVibrateEnabled();
                if (!isChecked4) {
                    mySettings.setChatMsgNotificationVibrateEnabled(true);
                    isChecked4 = true;
                } else {
                    mySettings.setChatMsgNotificationVibrateEnabled(false);
                    isChecked4 = false;
                }
                updateShake();
                break;
            // 帮助改进
            case R.id.switch_help_update:
                isChecked5 = mySettings.isHelpUpdateEnabled();
                if (!isChecked5) {
                    mySettings.setHelpUpdateEnabled(true);
                    isChecked5 = true;
                } else {
                    mySettings.setHelpUpdateEnabled(false);
                    isChecked5 = false;
                }
                updateHelp();
                break;
        }
    }

    @Override
    protected void onDestroy() {
        // Saving runs on a background thread, so onDestroy returns without waiting for it. The
        // result is only logged. The notification switches are also kept in the preferences
        // that new-message notifications read.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // mySettings is read when the thread runs; if settings never loaded it is null and
                // nothing is written or saved.
                if (mySettings != null) {
                    // Only the three notification flags go to preferences; the master and help
                    // flags are not written there.
                    SharedPrefsUtil.putBoolean(MessageNotificationActivity.this, ConstLabel.IS_NOTIFY, mySettings.isChatMsgNotificationEnabled());
                    SharedPrefsUtil.putBoolean(MessageNotificationActivity.this, ConstLabel.IS_WITH_VOICE_NOTIFY, mySettings.isChatMsgNotificationSoundEnabled());
                    SharedPrefsUtil.putBoolean(MessageNotificationActivity.this, ConstLabel.IS_WITH_SHAKE_NOTIFY, mySettings.isChatMsgNotificationVibrateEnabled());
                    // The result r is only logged, so a failed save is neither retried nor shown
                    // to the user.
                    mySettings.save(new PTSettings.SaveCallback() {

                        @Override
                        public void onSaved( boolean r) {
                            Log.e(TAG, "SaveCallback r=" + r);
                        }
                    });
                }
            }
        }).start();
        // Called right after the thread starts, so the thread still holds this activity as its
        // preferences context while super.onDestroy runs.
        super.onDestroy();
    }
}
