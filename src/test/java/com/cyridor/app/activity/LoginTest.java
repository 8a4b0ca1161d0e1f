/*
 * Drives the login screen end to end. Each test registers a phone and password with
 * Screens.knownUser, opens LoginActivity, and fills and submits the form through typeAndLogin. It
 * then checks where the app went and what it kept. The success case waits for MainActivity and
 * checks the chat connection and the "isLogined" preference; the failure case checks that no
 * screen was started, the form is still shown and the flag stays unset.
 */
package com.cyridor.app.activity;

import android.view.View;
import android.widget.EditText;

import com.zenmeza.android.sdk.manager.PTChatManager;
import com.cyridor.app.R;
import com.cyridor.app.utils.SharedPrefsUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A known user logs in (and into chat) and reaches the home screen; a wrong password stays on the form. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest extends InstalledApp {

    /**
     * Package-private so LogoutTest can reuse it to reach the home screen; both fields are filled
     * before the login button is clicked.
     */
    static void typeAndLogin(LoginActivity login, String phone, String password) {
        ((EditText) login.findViewById(R.id.et_login_account)).setText(phone);
        ((EditText) login.findViewById(R.id.et_login_password)).setText(password);
        login.findViewById(R.id.btn_login).performClick();
    }

    @Test
    public void knownUserLogsInToTheHomeScreenWithTheChatLoginDone() {
        Screens.knownUser("13900000003", "abc123");
        LoginActivity login = Screens.openLogin();
        typeAndLogin(login, "13900000003", "abc123");

        Screens.next(login, MainActivity.class);
        assertTrue(PTChatManager.getInstance(login.getApplicationContext()).isConnected());
        // The default of false means a missing preference fails this assertion just as a stored
        // false would.
        assertTrue(SharedPrefsUtil.getBoolean(login, "isLogined", false));
    }

    @Test
    public void wrongPasswordShowsTheErrorAndStaysOnTheForm() {
        Screens.knownUser("13900000004", "abc123");
        LoginActivity login = Screens.openLogin();
        typeAndLogin(login, "13900000004", "wrong99");

        String error = login.getString(R.string.login_failed);
        // Polls until the latest toast carries the login_failed text, so the checks below run only
        // after the failed login has answered and cannot pass early.
        Screens.waitFor(() -> error.equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(login).getNextStartedActivity());
        assertEquals(View.VISIBLE, login.findViewById(R.id.ly_login_form).getVisibility());
        assertFalse(SharedPrefsUtil.getBoolean(login, "isLogined", false));
    }
}
