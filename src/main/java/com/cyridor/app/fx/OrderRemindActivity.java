/*
 * Lets the user turn the order notification sound on or off and pick one of five sounds, stored in
 * a PTSettings object. The settings load asynchronously. Until they arrive a waiting view covers
 * the screen and taps on the switch are ignored. The loaded values then set the switch image and
 * the checked radio button. After that, each toggle or radio choice changes only the in-memory
 * settings, and onDestroy saves them once.
 */
package com.cyridor.app.fx;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;

import com.cyridor.app.R;
import com.cyridor.app.activity.SwipeBackActivity;
import com.cyridor.app.model.PTSettings;

public class OrderRemindActivity extends SwipeBackActivity implements View.OnClickListener {
    public static final String TAG = "OrderRemindActivity";

    /**
     * Null until the fetch callback delivers a non-null settings object, and set back to null in
     * onDestroy once save has been started. onClick checks it so that a toggle before loading is
     * ignored.
     */
    private PTSettings mySettings;
    private View waiting;

    private RadioButton radioButton1;
    private RadioButton radioButton2;
    private RadioButton radioButton3;
    private RadioButton radioButton4;
    private RadioButton radioButton5;

    private RadioGroup radioGroup;

    private LinearLayout switch_orders_voice;
    private boolean isChecked;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_remind);
        init();
    }

    private void init() {

        waiting = findViewById(R.id.waiting);
        // The indicator is hidden only when onSettingsLoaded receives non-null settings. A null
        // result leaves it visible.
        waiting.setVisibility(View.VISIBLE);

        RelativeLayout btn_remind_return = (RelativeLayout) findViewById(R.id.btn_remind_return);
        btn_remind_return.setOnClickListener(this);

        switch_orders_voice = (LinearLayout) findViewById(R.id.switch_orders_voice);
        switch_orders_voice.setOnClickListener(this);

        radioButton1 = (RadioButton) findViewById(R.id.radioButton1);
        radioButton2 = (RadioButton) findViewById(R.id.radioButton2);
        radioButton3 = (RadioButton) findViewById(R.id.radioButton3);
        radioButton4 = (RadioButton) findViewById(R.id.radioButton4);
        radioButton5 = (RadioButton) findViewById(R.id.radioButton5);

        radioGroup = (RadioGroup) findViewById(R.id.radiogroup1);

        // Runs after every view lookup above, because the callback uses the radio buttons, the
        // group and the waiting view.
        initSettings();

    }

    private void initSettings() {
        PTSettings.fetchSettings(new PTSettings.GetCallback() {
            @Override
            public void onSettingsLoaded(PTSettings settings) {
                Log.e(TAG, "getProfileCallback " + settings);
                if (settings != null) {
                    mySettings = settings;
                    waiting.setVisibility(View.GONE);
                    updateOrdersVoice();

                    // The stored sound id is compared with the buttons' view ids, so the value
                    // kept in settings is a layout id. If none of the five match, no button is
                    // checked.
                    if (radioButton1.getId() == mySettings.getOrderNotificationSoundId()) {
                        radioButton1.setChecked(true);
                    } else if (radioButton2.getId() == mySettings.getOrderNotificationSoundId()) {
                        radioButton2.setChecked(true);
                    } else if (radioButton3.getId() == mySettings.getOrderNotificationSoundId()) {
                        radioButton3.setChecked(true);
                    } else if (radioButton4.getId() == mySettings.getOrderNotificationSoundId()) {
                        radioButton4.setChecked(true);
                    } else if (radioButton5.getId() == mySettings.getOrderNotificationSoundId()) {
                        radioButton5.setChecked(true);
                    }

                    // The listener is attached after the initial setChecked, so restoring the
                    // saved choice does not fire it.
                    radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

                        @Override
                        public void onCheckedChanged(RadioGroup group, int checkedId) {

                            // Writes the group's current selection into the settings held in
                            // memory. Nothing is persisted here. Saving happens in onDestroy.
                            int resultid = group.getCheckedRadioButtonId();
                            mySettings.setOrderNotificationSoundId(resultid);
                            // Every branch only logs the id. The choice has already been stored
                            // above, so no branch changes state.
                            switch (resultid) {
                                case R.id.radioButton1:
                                    Log.e(TAG, "getProfileCallback " + resultid + "=========2131361988");
                                    break;
                                case R.id.radioButton2:
                                    Log.e(TAG, "getProfileCallback " + resultid + "=========2131361989");
                                    break;
                                case R.id.radioButton3:
                                    Log.e(TAG, "getProfileCallback " + resultid + "=========2131361990");
                                    break;
                                case R.id.radioButton4:
                                    Log.e(TAG, "getProfileCallback " + resultid + "=========2131361991");
                                    break;
                                case R.id.radioButton5:
                                    Log.e(TAG, "getProfileCallback " + resultid + "=========2131361994");
                                    break;
                                default:
                                    break;
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Shows one of the two switch images according to the enabled flag. INVISIBLE rather than GONE
     * keeps the hidden image's space, so the layout does not move.
     */
    private void updateOrdersVoice() {
        boolean isTopEnable = mySettings.isOrderNotificationSoundEnabled();
        View switch_on = findViewById(R.id.switch_on);
        View switch_off = findViewById(R.id.switch_off);
        if (isTopEnable) {
            switch_on.setVisibility(View.VISIBLE);
            switch_off.setVisibility(View.INVISIBLE);
        } else {
            switch_on.setVisibility(View.INVISIBLE);
            switch_off.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_remind_return:
                finish();
                break;
            case R.id.switch_orders_voice:
                if (mySettings == null) {
                    break;
                }
                // Inverts the stored flag, so enabled becomes disabled and the reverse, then
                // redraws the switch to match.
                isChecked = mySettings.isOrderNotificationSoundEnabled();
                if (!isChecked) {
                    mySettings.setOrderNotificationSoundEnabled(true);
                    isChecked = true;
                } else {
                    mySettings.setOrderNotificationSoundEnabled(false);
                    isChecked = false;
                }
                updateOrdersVoice();
                break;
        }
    }

    @Override
    protected void onDestroy() {
        if (mySettings != null) {
            // The save result is only logged. The field is cleared afterwards, so a later click
            // finds null and does nothing.
            mySettings.save(new PTSettings.SaveCallback() {
                @Override
                public void onSaved(boolean r) {
                    Log.e(TAG, "SaveCallback r=" + r);
                }
            });
            mySettings = null;
        }
        super.onDestroy();
    }

}
