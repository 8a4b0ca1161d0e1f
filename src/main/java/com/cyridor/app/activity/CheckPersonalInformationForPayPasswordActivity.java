/*
 * Collects the SMS code, and when a pay password already exists also the user's name and ID
 * number, to authorise setting a pay password. onCreate reads the phone number and whether a pay
 * password exists from the cached profile, or from an asynchronous profile fetch when no cached
 * phone is available. These two fields drive both the layout and what onClick submits. The
 * verification button requests an SMS code for that phone. Submit saves a PTPaymentAuth and, on
 * success, opens SetPayPasswordActivity for a result, which is copied to this activity's own
 * result before it finishes.
 */
package com.cyridor.app.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zenmeza.baas.android.HubHandler;
import com.zenmeza.baas.android.HubResult;
import com.zenmeza.baas.android.HubUser;
import com.cyridor.app.DemoApplication;
import com.cyridor.app.R;
import com.cyridor.app.bean.PTAuthIDCard;
import com.cyridor.app.model.PTIdentityAuthentication;
import com.cyridor.app.model.PTPaymentAuth;
import com.cyridor.app.model.PTProfile;
import com.cyridor.app.ui.wallet.SetPayPasswordActivity;
import com.cyridor.app.widget.TimeButton;
import com.cyridor.app.widget.cameraview.util.Utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 提交用户信息并获取短信验证码
 */
public class CheckPersonalInformationForPayPasswordActivity extends Activity implements View.OnClickListener
{
    /**
     * Log tag used by the request-code flow and the regex helpers.
     */
    private static final String    Tag              = "CheckPersonalInformationForPayPasswordActivity";

    /**
     * Request code for SetPayPasswordActivity; onActivityResult reacts only to this value.
     */
    private static final int       ReqSetPayPwd     = 10;

    private RelativeLayout         btn_disturb_return;
    private EditText               et_phone_number;

    private EditText               et_verification_code;

    private TimeButton             btn_get_verification_code;
    private String                 newpassword;

    /**
     * Identity record passed in the intent under "IdentityAuthentication"; when present, the name
     * and most of the ID number come from it instead of user input.
     */
    private PTIdentityAuthentication identityAuth;

    /**
     * True when the profile holds a non-empty pay password; then submit requires and sends name
     * and ID number. It keeps its default false until a profile has been read, including while the
     * asynchronous fetch is pending.
     */
    private boolean                hasPayPwd;

    /**
     * Unmasked phone number from the profile; the text field shows a masked copy, while requests
     * use this value.
     */
    private String                 phoneNumber;

    private TextView tv_auth_success_front;
    private EditText et_identification2;

    public static final String Phone = "Phone";

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_check_pi_for_pay_password);
        // Set first so that any exit before a successful password change reports cancellation to
        // the caller.
        this.setResult(Activity.RESULT_CANCELED);
        identityAuth = (PTIdentityAuthentication) getIntent().getSerializableExtra("IdentityAuthentication");
        // init must run before the profile is applied, because updatePhoneView uses the
        // verification button that init looks up.
        init(savedInstanceState);
        initAuth(identityAuth);
        PTProfile profile = PTProfile.getLocalCurrentUserProfile();
        // A cached profile with a phone is used at once; otherwise the profile is fetched and the
        // same steps run in the callback.
        if (profile != null && profile.getPhone() != null)
        {
            this.phoneNumber = profile.getPhone();
            updatePhoneView();
            // With no pay password yet this is a first-time setup, so the title changes and the
            // name and ID rows are hidden; with one, the layout chosen by initAuth stays.
            if (profile.getPayPassword() != null && profile.getPayPassword().length() != 0)
            {
                hasPayPwd = true;
            }
            else
            {
                hasPayPwd = false;
                updateTitle();
                hideNameAndID();
            }
        }
        else
        {
            PTProfile.getCurrentUserProfile(new PTProfile.GetProfileCallback()
            {
                @Override
                public void getProfileCallback(PTProfile profile)
                {
                    // On failure phoneNumber stays null, so updatePhoneView never enables the
                    // verification button and no SMS code can be requested.
                    if (profile == null)
                    {
                        DemoApplication.showToast(CheckPersonalInformationForPayPasswordActivity.this,
                                                  R.string.failed_to_get_phone_number,
                                                  true);
                    }
                    else
                    {
                        CheckPersonalInformationForPayPasswordActivity.this.phoneNumber = profile.getPhone();
                        updatePhoneView();
                        if (profile.getPayPassword() != null && profile.getPayPassword().length() != 0)
                        {
                            // 支付密码能从profile对象中获取到，说明已经设置过支付密码
                            hasPayPwd = true;
                        }
                        else
                        {
                            // 否则，说明第一次设置支付密码
                            hasPayPwd = false;
                            updateTitle();
                            hideNameAndID();
                        }
                    }
                }
            });
        }
    }

    /**
     * Chooses between the masked identity layout, id_layout2, and the free-entry layout,
     * id_layout. With an identity record the name is shown with its first character replaced by
     * "*" and the field is locked, and the ID number is shown without its last four characters,
     * which the user types into et_identification2; for an 18-character ID number the first 14 are
     * shown.
     */
    private void initAuth(PTIdentityAuthentication identityAuth)
    {
        RelativeLayout id_layout2 = (RelativeLayout) findViewById(R.id.id_layout2);
        RelativeLayout id_layout = (RelativeLayout) findViewById(R.id.id_layout);
        tv_auth_success_front = (TextView) findViewById(R.id.tv_auth_success_front);
        et_identification2 = (EditText) findViewById(R.id.et_identification2);

        EditText et_name = (EditText) findViewById(R.id.et_name);
        EditText etNameAgain = (EditText) findViewById(R.id.et_name);
        EditText etIdentification = (EditText) findViewById(R.id.et_identification);

        if (identityAuth != null)
        {
            id_layout2.setVisibility(View.VISIBLE);
            id_layout.setVisibility(View.GONE);

            PTAuthIDCard authIDCard = identityAuth.getAuthIDCard();
            String name = authIDCard.getName();
            String IDNumber = authIDCard.getIDNumber();
            if (name != null && name.length() >= 1)
            {
                // Keeps every character after the first, so a three-character name becomes "*"
                // plus its last two characters and a one-character name becomes just "*".
                name = "*"+ name.substring(1, name.length());
                et_name.setText(name);
                et_name.setEnabled(false);
            }
            // onClick rebuilds the full number by appending the user's typed ending to this text.
            tv_auth_success_front.setText(IDNumber.substring(0, IDNumber.length() - 4));
        }
        else
        {
            id_layout.setVisibility(View.VISIBLE);
            id_layout2.setVisibility(View.GONE);
        }
    }

    /**
     * Acts only for a first-time setup, switching the heading to the set-pay-password text.
     */
    private void updateTitle()
    {
        if (hasPayPwd == false)
        {
            TextView title = (TextView) findViewById(R.id.textView15);
            title.setText(R.string.set_pay_password);
        }
    }

    /**
     * Hides the name row and both ID layouts, including whichever one initAuth made visible, since
     * a first-time setup sends only phone, SMS code and user ID.
     */
    private void hideNameAndID()
    {
        if (hasPayPwd == false)
        {
            View nameLayout = findViewById(R.id.name_layout);
            View idLayout = findViewById(R.id.id_layout);
            View idLayout2 = findViewById(R.id.id_layout2);
            nameLayout.setVisibility(View.GONE);
            idLayout.setVisibility(View.GONE);
            idLayout2.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the phone as its first three characters, five asterisks and its last three, so
     * "13812345678" becomes "138*****678"; numbers shorter than six characters are shown
     * unchanged. It also enables the verification button and sets its text colour.
     */
    private void updatePhoneView()
    {
        if (phoneNumber != null)
        {
            String phone = phoneNumber;
            if (phone != null && phone.length() >= 6) phone = phone.substring(0, 3) + "*****" + phone.substring(phone.length() - 3, phone.length());
            EditText et_phone_number_temp = (EditText) findViewById(R.id.et_phone_number);
            et_phone_number_temp.setText(phone);
            if (phoneNumber != null)
            {
                btn_get_verification_code.setEnabled(true);
                btn_get_verification_code.setTextColor(getResources().getColor(R.color.body_time_grey_bg));

            }
            else
            {
                btn_get_verification_code.setEnabled(false);
                btn_get_verification_code.setTextColor(getResources().getColor(R.color.login_text_hint_bg));
            }
        }
    }

    /**
     * Wires the back, verification and submit buttons to onClick. The TimeButton receives the
     * saved state here and is released in onDestroy, so these two calls must stay paired.
     */
    private void init(Bundle savedInstanceState)
    {
        btn_disturb_return = (RelativeLayout) findViewById(R.id.btn_disturb_return);
        btn_disturb_return.setOnClickListener(this);
        et_verification_code = (EditText) findViewById(R.id.et_verification_code);
        btn_get_verification_code = (TimeButton) findViewById(R.id.btn_get_verification_code);
        btn_get_verification_code.onCreate(savedInstanceState);
        // Sets the button's before and after texts and a length of 30 * 1000 = 30,000
        // milliseconds.
        btn_get_verification_code.setTextAfter(getResources().getString(R.string.again_obtain)).setTextBefore(getResources().getString(R.string.obtain_auth_code)).setLenght(30 * 1000L);
        btn_get_verification_code.setOnClickListener(this);
        Button btn_submit = (Button) findViewById(R.id.btn_submit);
        btn_submit.setOnClickListener(this);
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
        case R.id.btn_submit:
            // 点击了下一步按钮
            // 判断控件值是否已经输入
            HubUser user = HubUser.current();
            // With no signed-in user, or one without a name, submit does nothing, since the user
            // name becomes the auth record's user ID.
            if (user == null || user.getName() == null) break;
            String name = null, identification = null;
            // Name and ID number are checked only when a pay password already exists; each failed
            // check shows a message and leaves the switch without saving.
            if (hasPayPwd)
            {
                if (identityAuth == null)
                {
                    EditText et_name = (EditText) findViewById(R.id.et_name);
                    EditText et_identification = (EditText) findViewById(R.id.et_identification);
                    name = et_name.getText().toString().trim();
                    if (name == null || name.length() == 0)
                    {
                        Toast.makeText(this, R.string.please_input_name, Toast.LENGTH_SHORT).show();
                        break;
                    }
                    identification = et_identification.getText().toString().trim();
                    if (identification == null || identification.length() == 0)
                    {
                        Toast.makeText(this, R.string.identification_hint, Toast.LENGTH_SHORT).show();
                        break;
                    }
                    // Utils.validateCard decides whether the typed number is accepted as an
                    // identity card number.
                    if (!Utils.validateCard(identification))
                    {
                        DemoApplication.showToast(this, getString(R.string.idcard_not_correct), true);
                        break;
                    }
                }
                else
                {
                    name = identityAuth.getAuthIDCard().getName();
                    // The visible prefix from initAuth plus the typed ending forms the full ID
                    // number that is validated and sent.
                    identification = tv_auth_success_front.getText().toString().trim()
                                     + et_identification2.getText().toString().trim();
                    if (!Utils.validateCard(identification))
                    {
                        DemoApplication.showToast(this, getString(R.string.idcard_not_correct), true);
                        break;
                    }
                }
            }

            // The SMS code is required in both modes.
            String verificationCode = et_verification_code.getText().toString().trim();
            if (verificationCode == null || verificationCode.length() == 0)
            {
                Toast.makeText(this, R.string.please_fill_in_sms_code, Toast.LENGTH_SHORT).show();
                break;
            }

            // Phone, code and user ID are always sent; name and ID number only when a pay password
            // exists.
            PTPaymentAuth auth = new PTPaymentAuth();
            auth.setAuthCode(verificationCode);
            auth.setPhone(phoneNumber);
            if (hasPayPwd)
            {
                auth.setName(name);
                auth.setIdentification(identification);
            }
            auth.setUserID(user.getName());
            // The save runs asynchronously; only a successful save leads on to the password
            // screen, with KeyCheckCurrentPassword set to false.
            auth.save(new PTPaymentAuth.SaveCallback()
            {
                @Override
                public void onSaved(boolean succeed)
                {
                    if (succeed == true)
                    {
                        Intent intent = new Intent(CheckPersonalInformationForPayPasswordActivity.this,SetPayPasswordActivity.class);
                        intent.putExtra("KeyCheckCurrentPassword", false);
                        startActivityForResult(intent, ReqSetPayPwd);
                    }
                    else
                    {
                        DemoApplication.showToast(CheckPersonalInformationForPayPasswordActivity.this,
                                                  R.string.auth_failed_for_pay_password_2,
                                                  true);
                    }
                }
            });

            break;

        // Requests an SMS code for the unmasked phone number; a failure is logged, shown as a
        // message and passed to DemoApplication.handleHubException. Without a phone number the
        // click does nothing.
        case R.id.btn_get_verification_code:
            // 获取验证码
            if (phoneNumber != null)
            {
                HubUser.withUserPhone(phoneNumber).getAuthCode(2, new HubHandler<HubUser>()
                {
                    @Override
                    public void handle(HubResult<HubUser> result)
                    {
                        Log.d(Tag, result.toString());
                        if (result.isSuccess() == false)
                        {
                            Toast.makeText(CheckPersonalInformationForPayPasswordActivity.this,
                                           getResources().getString(R.string.failed_to_obtain_verification_code),
                                           Toast.LENGTH_SHORT).show();
                            DemoApplication.handleHubException(result.error());
                        }
                    }
                });
            }
            break;

        case R.id.btn_disturb_return:

            finish();
            break;

        default:
            break;

        }
    }

    /**
     * Mirrors the outcome of SetPayPasswordActivity: RESULT_OK passes through, any other code
     * becomes RESULT_CANCELED, and this screen closes either way.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == ReqSetPayPwd)
        {
            if (resultCode == RESULT_OK)
            {
                setResult(Activity.RESULT_OK);
            }
            else
            {
                setResult(Activity.RESULT_CANCELED);
            }
            finish();
        }
    }

    /** 判断字符串是否为手机号 */
    public static boolean isPhoneNumber(String mobiles)
    {
        // Matches exactly 11 digits whose first is 1, such as "13812345678"; matches is evaluated
        // once for the log and again for the return value.
        Pattern p = Pattern.compile("^(1[0-9])\\d{9}$");
        Matcher m = p.matcher(mobiles);
        Log.e(Tag, m.matches() + "-isPhoneNumber--");
        return m.matches();
    }

    /** 判断字符串是否为6到12位的字母或数字 */
    public boolean isNumeric(String str)
    {
        // Accepts 6 to 12 ASCII letters or digits, so "abc123" passes while "abc12" and "abc_123"
        // fail.
        Pattern p = Pattern.compile("^[\\da-zA-Z0-9]{6,12}$");
        Matcher isNum = p.matcher(str);
        if (!isNum.matches())
        {
            Log.e(Tag, "isNumeric    false ");
            return false;
        }
        else
        {
            Log.e(Tag, "isNumeric    true ");
            return true;
        }
    }

    /** 手机号码的判断 */
    public static boolean isMobileNO(String mobiles)
    {
        // Accepts 11 digits beginning with 13, 15 or 18, where the digit after 15 is not 4 and the
        // digit after 18 is 0 or 5 to 9; "18812345678" matches and "15412345678" does not.
        Pattern p = Pattern.compile("^((13[0-9])|(15[^4,\\D])|(18[0,5-9]))\\d{8}$");
        Matcher m = p.matcher(mobiles);
        return m.matches();

    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Releases the TimeButton, pairing with the onCreate call made in init.
        btn_get_verification_code.onDestroy();
    }
}
