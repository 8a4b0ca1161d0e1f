package com.cyridor.app.activity;

import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.cyridor.app.R;
import com.cyridor.app.utils.SharedPrefsUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** A new user registers with the auth code the server issued and reaches the profile editor. */
@RunWith(RobolectricTestRunner.class)
public class RegisterTest extends InstalledApp {

    @Test
    public void newUserRegistersWithTheIssuedCodeAndReachesTheProfileEditor() {
        LoginActivity login = Screens.openLogin();
        login.findViewById(R.id.tv_login_register).performClick();
        assertEquals(View.VISIBLE, login.findViewById(R.id.ly_login_captcha).getVisibility());

        String phone = "13900000002";
        ((EditText) login.findViewById(R.id.et_login_account)).setText(phone);
        ((EditText) login.findViewById(R.id.et_login_password)).setText("abc123");
        login.findViewById(R.id.btn_login_code).performClick();
        // The code is read from the server's own record rather than from an SMS; waitFor polls
        // until the code button's request has reached the server.
        String code = Screens.waitFor(() -> StandIn.server().lastAuthCode(phone));
        ((EditText) login.findViewById(R.id.et_login_code)).setText(code);
        ((CheckBox) login.findViewById(R.id.cb_login_protocol)).setChecked(true);
        login.findViewById(R.id.btn_login_submit).performClick();

        PersonalEditActivity editor = Screens.next(login, PersonalEditActivity.class);
        assertTrue(SharedPrefsUtil.getBoolean(editor, "isLogined", false));
        assertEquals(View.VISIBLE, editor.findViewById(R.id.tv_personal_commit).getVisibility());
    }
}
