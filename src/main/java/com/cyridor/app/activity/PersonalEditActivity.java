/*
 * Lets the user edit the current profile's nickname, gender and birthday, then save it and open
 * the main screen. initViews binds views and listeners, and loadProfile then fetches the profile
 * asynchronously and fills in the nickname. The gender popup and the date picker write into the
 * shared gender field and the birthday text. saveProfile copies those values into the loaded
 * profile and saves it, while skip goes straight to the main screen. Saving does nothing until the
 * profile callback has delivered a non-null profile.
 */
package com.cyridor.app.activity;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.format.Time;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyridor.app.R;
import com.cyridor.app.TimeApplication;
import com.cyridor.app.model.PTProfile;
import com.cyridor.app.utils.StatusBarUtil;
import com.cyridor.app.utils.ToastUtil;

/**
 * 填写个人信息页面
 */
public class PersonalEditActivity extends BaseAcivity implements View.OnClickListener {
    EditText nicknameEdit;
    private EditText companyEdit, academyEdit, phoneEdit, addressEdit;
    PTProfile profile;

    private RelativeLayout sexLayout;

    private LinearLayout allLayout;

    TextView sexText;

    private RelativeLayout birthdayLayout;

    /**
     * Holds the last date picked in the dialog, with month stored 1-based.
     */
    int year, month, day;

    TextView birthdayText;

    /**
     * Captured once in initViews and used both as the date picker's starting date and as the upper
     * bound for an accepted birthday.
     */
    Time now ;

    /**
     * The value 0 is set by the third popup choice. The field starts at 2, so saving without
     * opening the popup sends gender 0 to the profile.
     */
    int gender = 2;// 性别 1 男 2 女

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        StatusBarUtil.setColor(this, R.color.main_blue);

        setContentView(R.layout.act_personal_edit);
        // Views must be bound before loadProfile runs, because its callback writes into
        // nicknameEdit.
        initViews();
        loadProfile();
    }

    private void initViews() {

        now = new Time();
        now.setToNow();// 取得系统时间。
        TextView commitButton = (TextView) findViewById(R.id.tv_personal_commit);
        TextView skipButton = (TextView) findViewById(R.id.tv_personal_skip);
        nicknameEdit = (EditText) findViewById(R.id.et_personal_username);
        sexLayout = (RelativeLayout) findViewById(R.id.rl_personal_sex);
        birthdayLayout = (RelativeLayout) findViewById(R.id.rl_personal_br);
        allLayout = (LinearLayout) findViewById(R.id.all_personal);
        sexText = (TextView) findViewById(R.id.tv_act_personedit_sex);
        birthdayText = (TextView) findViewById(R.id.tv_act_personal_bri);


        sexLayout.setOnClickListener(this);
        birthdayLayout.setOnClickListener(this);

        commitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveProfile();
            }
        });

        skipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goToMain();
            }
        });
    }

    private void loadProfile() {

        // The callback sets profile only when a non-null one arrives. Until then profile stays
        // null and saveProfile returns without saving.
        PTProfile.getCurrentUserProfile(new PTProfile.GetProfileCallback() {
            @Override
            public void onProfile(PTProfile obj) {
                if (null != obj) {
                    profile = obj;
                    nicknameEdit.setText(profile.getNickname());

                }
            }
        });
    }

    final void saveProfile() {
        // Nothing is saved while the asynchronous load has not yet delivered a profile.
        if (profile == null) {
            return;
        }
        final String nickname = nicknameEdit.getText().toString().trim();
        // Saves whatever the birthday text shows, which changes only when the picker accepts a
        // date.
        String birthday = birthdayText.getText().toString().trim();
        profile.setNickname(nickname);
        // Maps the local code to the profile's code: 1 stays 1, 2 becomes 0, and 0 leaves the
        // profile's existing gender untouched.
        if (gender == 1) {
            profile.setGender(1);
        } else if (gender == 2) {
            profile.setGender(0);
        }
        profile.setBirthday(birthday);
        // Leaves the page only after a successful save. On failure the user stays here and this
        // method shows no message. The trailing false is passed through to save unchanged.
        profile.save(new PTProfile.SaveProfileCallback() {
            @Override
            public void onSaved(boolean ok) {
                if (ok) {
                    goToMain();
                }
            }
        }, false);
    }

    private boolean validateInput(String username, String academy, String company) {
        boolean pass = false;
        if (username.isEmpty()) {
            ToastUtil.show(getApplicationContext(), R.string.input_your_username);
        } else if (academy.isEmpty()) {
            ToastUtil.show(getApplicationContext(), R.string.input_your_graduate_academy);
        } else if (company.isEmpty()) {
            ToastUtil.show(getApplicationContext(), R.string.input_your_company);
        } else {
            pass = true;
        }
        return pass;
    }

    /**
     * finish removes this page from the back stack, so Back from the main screen does not return
     * here.
     */
    final void goToMain() {
        startActivity(new Intent(getApplicationContext(), MainActivity.class));
        finish();
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {


            case R.id.rl_personal_sex:

                // A new popup is built on every tap of the sex row. Its listeners close over these
                // local views and the shared gender field.
                final android.widget.PopupWindow popupWindow = new android.widget.PopupWindow(TimeApplication.getInstance().getApplicationContext());
                LayoutInflater inflater = LayoutInflater.from(TimeApplication.getInstance().getApplicationContext());
                View layout = inflater.inflate(R.layout.myselfinfo_pop, null);
                TextView dermine_tv = (TextView) layout.findViewById(R.id.tv_der);
                TextView cancel_tv = (TextView) layout.findViewById(R.id.tv_cancel);
                LinearLayout boy_ll = (LinearLayout) layout.findViewById(R.id.ly_boy);
                LinearLayout girl_ll = (LinearLayout) layout.findViewById(R.id.ly_gril);
                LinearLayout keep_ll = (LinearLayout) layout.findViewById(R.id.ly_keep);
                final TextView girl_tv = (TextView) layout.findViewById(R.id.tv_gril);
                final TextView boy_tv = (TextView) layout.findViewById(R.id.tv_boy);
                final TextView keep_tv = (TextView) layout.findViewById(R.id.tv_keep);
                final LinearLayout pop_layout_ll = (LinearLayout) layout.findViewById(R.id.pop_layout_ll);
                // Builds a full-screen, focusable popup centred over the page root. Only the inner
                // layout slides in by animation.
                popupWindow.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
                popupWindow.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
                popupWindow.setBackgroundDrawable(new BitmapDrawable());
                popupWindow.setFocusable(true);
                popupWindow.setOutsideTouchable(false);
                popupWindow.setContentView(layout);
                pop_layout_ll.startAnimation(AnimationUtils.loadAnimation(this, R.anim.activity_translate_in));

                popupWindow.showAtLocation(allLayout, Gravity.CENTER, 0, 0);
                boy_ll.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A choice takes effect on gender at once. A pick followed by cancel still
                        // changes what saveProfile sends, even though sexText is not updated.
                        gender = 1;
                        boy_tv.setTextColor(getResources().getColor(R.color.main_blue));
                        girl_tv.setTextColor(getResources().getColor(R.color.light_gray));
                        keep_tv.setTextColor(getResources().getColor(R.color.light_gray));
                    }
                });
                girl_ll.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        gender = 2;
                        girl_tv.setTextColor(getResources().getColor(R.color.main_blue));
                        boy_tv.setTextColor(getResources().getColor(R.color.light_gray));
                        keep_tv.setTextColor(getResources().getColor(R.color.light_gray));
                    }
                });
                keep_ll.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        gender = 0;
                        keep_tv.setTextColor(getResources().getColor(R.color.main_blue));
                        boy_tv.setTextColor(getResources().getColor(R.color.light_gray));
                        girl_tv.setTextColor(getResources().getColor(R.color.light_gray));
                    }
                });

                dermine_tv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Confirming with gender 0 leaves sexText as it was, because only 1 and 2
                        // have a label here.
                        if (gender == 2) {

                            sexText.setText(getResources().getString(R.string.gril));

                        } else if (gender == 1) {
                            sexText.setText(getResources().getString(R.string.boy));
                        }
                        popupWindow.dismiss();
                        pop_layout_ll.clearAnimation();
                    }
                });
                cancel_tv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        popupWindow.dismiss();
                        pop_layout_ll.clearAnimation();
                    }
                });

                break;
            case R.id.rl_personal_br:
                // The dialog opens on today's date. now.month is 0-based, like the picker's month
                // argument.
                new DatePickerDialog(PersonalEditActivity.this, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear,
                                          int dayOfMonth) {
                        // These fields are updated even when the date is then rejected as lying in
                        // the future.
                        PersonalEditActivity.this.year = year;
                        // The picker's month is 0-based, so adding 1 gives the calendar month; the
                        // check below adds 1 to now.month for the same reason. Example: if today
                        // is day 10 of month index 4, picking month index 4, day 11 gives month 5,
                        // day 11, fails day <= 10, and the text stays unchanged.
                        month = monthOfYear + 1;
                        day = dayOfMonth;
                        // only accept dates that are not in the future
                        if (PersonalEditActivity.this.year < now.year
                                || (PersonalEditActivity.this.year == now.year && (month < now.month + 1
                                || (month == now.month + 1 && day <= now.monthDay)))) {
                            // No zero padding is applied: month 3, day 7 produces a text ending in
                            // -3-7.
                            birthdayText.setText(PersonalEditActivity.this.year + "-" + month + "-" + day);
                        }
                    }
                }, now.year, now.month, now.monthDay).show();

                break;



        }
    }
}
