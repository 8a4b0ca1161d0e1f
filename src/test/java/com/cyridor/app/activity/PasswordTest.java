/*
 * Checks the forgot-password path on the login screen: a user is signed up on the server with the
 * old password, the reset is submitted with the new password and a freshly issued auth code, and
 * once the change toast shows, the same form logs in with the new password and the home screen
 * starts.
 */
package com.cyridor.app.activity;

import android.view.View;
import android.widget.EditText;

import com.cyridor.app.R;
import com.cyridor.app.activity.pay.PayFlow;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;

/** A forgotten login password is reset with the issued auth code, and the new one logs in. */
@RunWith(RobolectricTestRunner.class)
public class PasswordTest extends InstalledApp {

    @Test
    public void forgotPasswordSetsANewPasswordThatThenLogsIn() {
        String phone = "13900000005";
        Screens.knownUser(phone, "old123");
        LoginActivity login = Screens.openLogin();

        // After the forget link, the account, password and code fields carry the phone, the new
        // password and the code for the reset.
        login.findViewById(R.id.tv_login_forget).performClick();
        ((EditText) login.findViewById(R.id.et_login_account)).setText(phone);
        ((EditText) login.findViewById(R.id.et_login_password)).setText("new456");
        String code = PayFlow.newAuthCode(phone, () -> login.findViewById(R.id.btn_login_code).performClick());
        ((EditText) login.findViewById(R.id.et_login_code)).setText(code);
        login.findViewById(R.id.btn_login_submit).performClick();

        String changed = login.getString(R.string.password_change_success);
        // The reset's answer arrives on the main looper after the server replies, so the test
        // polls for the toast; the form is still visible afterwards, so the same screen can log
        // in.
        Screens.waitFor(() -> changed.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.VISIBLE, login.findViewById(R.id.ly_login_form).getVisibility());

        LoginTest.typeAndLogin(login, phone, "new456");
        Screens.next(login, MainActivity.class);
    }
}
