/*
 * Takes a logged-in user from the settings screen to the login-password screen, confirms the
 * change with a newly issued auth code and checks that the new password logs in. The user is
 * seeded with a known phone and old password and logged in through the login screen. The code step
 * waits for a code for that phone that differs from the one already on record, then types it in.
 * Success is judged by the change-success toast and by a HubUser login that uses the md5 of the
 * new password.
 */
package com.cyridor.app.activity;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.zenmeza.baas.android.HubHandler;
import com.zenmeza.baas.android.HubResult;
import com.zenmeza.baas.android.HubUser;
import com.cyridor.app.R;
import com.cyridor.app.activity.pay.AlertLoginPwdActivity;
import com.cyridor.app.activity.pay.ModifyPsdActivity;
import com.cyridor.app.utils.Pwdmd5Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import standin.StandIn;

import static org.junit.Assert.assertTrue;

/**
 * A logged-in user goes from the settings to the change of the login password, confirms it
 * with the auth code sent to the account's phone, and the new password then logs in.
 */
@RunWith(RobolectricTestRunner.class)
public class ChangePasswordTest extends InstalledApp {

    @Test
    public void changesTheLoginPasswordWithTheCodeSentToThePhone() {
        String phone = "13900000006";
        Screens.knownUser(phone, "old123");
        LoginActivity login = Screens.openLogin();
        LoginTest.typeAndLogin(login, phone, "old123");
        MainActivity main = Screens.next(login, MainActivity.class);

        SettingActivity settings = Screens.openSettings(main);
        settings.findViewById(R.id.rl_myself_password).performClick();
        ModifyPsdActivity modify = Screens.next(settings, ModifyPsdActivity.class);
        modify.findViewById(R.id.rl_modify_login_psd).performClick();
        AlertLoginPwdActivity screen = Screens.next(modify, AlertLoginPwdActivity.class);
        TextView account = (TextView) screen.findViewById(R.id.tv_fragmentsetpaypsw_account);
        // Waits until the screen shows the account's phone, so that the code request below is for
        // that number.
        Screens.waitFor(() -> phone.equals(account.getText().toString()));
        // Holds the code already on record for the phone, so the wait below can tell a newly sent
        // code from it.
        String signupCode = StandIn.server().lastAuthCode(phone);
        screen.findViewById(R.id.btn_fragmentsetpaypsw_code).performClick();
        // The lambda yields null while the last code still equals the earlier one, so the value
        // comes back only once a new code has been issued; that code is then typed in.
        String code = Screens.waitFor(() -> signupCode.equals(StandIn.server().lastAuthCode(phone))
                ? null : StandIn.server().lastAuthCode(phone));
        ((EditText) screen.findViewById(R.id.et_fragmentsetpaypsw_code)).setText(code);
        screen.findViewById(R.id.btn_fragmentsetpaypsw_next).performClick();
        View step2 = screen.findViewById(R.id.ly_act_setpaypsw_2);
        // The second step becomes visible only after the code is accepted, so the new-password
        // field is filled only once it shows.
        Screens.waitFor(() -> step2.getVisibility() == View.VISIBLE);
        ((EditText) screen.findViewById(R.id.act_setpwd_loginpwd_et)).setText("new456");
        screen.findViewById(R.id.bt_act_setpaypsw_next).performClick();
        String changed = screen.getString(R.string.password_change_success);
        // The new password counts as saved once the latest toast equals the change-success string.
        Screens.waitFor(() -> changed.equals(ShadowToast.getTextOfLatestToast()));

        // A one-element array lets the anonymous handler write its result back; it stays null
        // until the callback runs.
        final Boolean[] loggedIn = new Boolean[1];
        // The password is sent as the md5 of the plain text, in the form Pwdmd5Utils produces.
        HubUser.withUserPhone(phone).setPassword(Pwdmd5Utils.md5("new456")).login(new HubHandler<HubUser>() {
            @Override
            public void handle(HubResult<HubUser> result) {
                loggedIn[0] = result.isSuccess();
            }
        });
        assertTrue(Screens.waitFor(() -> loggedIn[0]));
    }
}
