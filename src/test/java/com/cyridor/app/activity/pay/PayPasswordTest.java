package com.cyridor.app.activity.pay;

import android.widget.EditText;

import com.cyridor.app.R;
import com.cyridor.app.activity.SettingActivity;
import com.cyridor.app.utils.Pwdmd5Utils;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import standin.StandIn;

import static org.junit.Assert.assertEquals;
import static standin.StandIn.json;

/** The pay password is set, changed with an SMS code, and reset after identity authentication. */
@RunWith(RobolectricTestRunner.class)
public class PayPasswordTest {

    @BeforeClass
    public static void server() {
        StandIn.server();
    }

    /** The settings screen (MyselfFragment's setting row opens it with a plain intent) opens ModifyPsdActivity
     * with the pay-password state it loaded from payment_auth. */
    static ModifyPsdActivity openModify(int payStatus) {
        SettingActivity setting = Robolectric.buildActivity(SettingActivity.class).setup().get();
        PayFlow.waitFor(() -> ReflectionHelpers.<Integer>getField(setting, "authStatus") == payStatus);
        setting.findViewById(R.id.rl_myself_password).performClick();
        return PayFlow.next(setting, ModifyPsdActivity.class);
    }

    static void typeTwice(SettingPaypswActivity set, String password) {
        for (int i = 0; i < 2; i++) {
            ((EditText) set.findViewById(R.id.et_setpaypsw_pwd)).setText(password);
            set.findViewById(R.id.bt_act_setpaypsw_next).performClick();
        }
    }

    static void enterTwice(SettingPaypswActivity set, String password) {
        typeTwice(set, password);
        SettingPaypswResultActivity result = PayFlow.next(set, SettingPaypswResultActivity.class);
        assertEquals(1, result.getIntent().getIntExtra(SettingPaypswActivity.RESULT_FLAG, 0));
    }

    /** The SMS code step of the pay-password screen; the code it was sent. */
    static String smsCode(SettingPaypswActivity set, String phone) {
        String code = PayFlow.newAuthCode(phone, () -> set.findViewById(R.id.btn_fragmentsetpaypsw_code).performClick());
        ((EditText) set.findViewById(R.id.et_fragmentsetpaypsw_code)).setText(code);
        set.findViewById(R.id.btn_fragmentsetpaypsw_next).performClick();
        PayFlow.waitFor(() -> set.findViewById(R.id.ly_act_setpaypsw_2).isShown());
        return code;
    }

    /** The forgotten-password screen, given the ID's last six digits and the SMS code, opens the reset screen. */
    static SettingPaypswActivity forget(String digits, String code) {
        ModifyPsdActivity modify = openModify(1);
        modify.findViewById(R.id.rl_forget_pay_psd).performClick();
        ForgetPayPasswordActivity forget = PayFlow.next(modify, ForgetPayPasswordActivity.class);
        PayFlow.waitFor(() -> ((android.widget.TextView) forget.findViewById(R.id.tv_forgetpaypwd_id)).length() > 0);
        ((EditText) forget.findViewById(R.id.et_forgetpaypwd_id)).setText(digits);
        forget.findViewById(R.id.ly_forgetpaypwd_bt).performClick();
        ((EditText) forget.findViewById(R.id.et_forgetpaypwd_code)).setText(code);
        forget.findViewById(R.id.ly_forgetpaypwd_bt).performClick();
        return PayFlow.next(forget, SettingPaypswActivity.class);
    }

    /** The server's pay-password check ("payment_auth" with the md5) accepts it. */
    static boolean accepted(StandIn.Peer me, String password) {
        try {
            me.call("POST", "/document/payment_auth", json("pwd", Pwdmd5Utils.md5(password)));
            return true;
        } catch (IllegalStateException e) {
            return false;
        }
    }

    @Test
    public void payPasswordIsSetThenChangedThenReset() {
        String phone = "13800000141";
        StandIn.Peer me = PayFlow.signedIn(phone, 0);

        ModifyPsdActivity modify = openModify(0);
        modify.findViewById(R.id.rl_setting_pay_psd).performClick();
        enterTwice(PayFlow.next(modify, SettingPaypswActivity.class), "123456");
        assertEquals(1, me.call("GET", "/document/payment_auth", null).optJSONArray("data").optJSONObject(0).optInt("s"));
        assertEquals(true, accepted(me, "123456"));

        // change: an SMS code first
        modify = openModify(1);
        modify.findViewById(R.id.rl_setting_pay_psd_2).performClick();
        SettingPaypswActivity change = PayFlow.next(modify, SettingPaypswActivity.class);
        String code = smsCode(change, phone);
        enterTwice(change, "222222");
        assertEquals(true, accepted(me, "222222"));

        // reset: the identity is authenticated, the last six ID digits and the (still live) code are checked
        me.call("POST", "/document/identity_auth", json("uid", me.name, "s", 2,
                "ids", json("idn", "110101199001011234", "n", "张三", "s", 2)));
        PayFlow.login(me);
        SettingPaypswActivity wrong = forget("999999", code);
        typeTwice(wrong, "333333");
        SettingPaypswResultActivity refused = PayFlow.next(wrong, SettingPaypswResultActivity.class);
        assertEquals(2, refused.getIntent().getIntExtra(SettingPaypswActivity.RESULT_FLAG, 0));
        assertEquals(true, accepted(me, "222222"));
        enterTwice(forget("011234", code), "333333");
        assertEquals(true, accepted(me, "333333"));
    }
}
