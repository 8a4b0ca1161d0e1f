/*
 * Logs a registered user in through LoginTest.typeAndLogin, opens the settings from the home
 * screen, confirms the quit popup, and expects to land on LoginActivity. It then checks three
 * kinds of login state: HubUser's current user is cleared, the "isLogined" preference is off, and
 * the chat manager is disconnected.
 */
package com.cyridor.app.activity;

import android.Manifest;
import android.widget.PopupWindow;

import com.zenmeza.android.sdk.manager.PTChatManager;
import com.zenmeza.baas.android.HubUser;
import com.cyridor.app.R;
import com.cyridor.app.utils.SharedPrefsUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** "退出登录" in the settings logs the user out of the account and the chat, back to the login screen. */
@RunWith(RobolectricTestRunner.class)
public class LogoutTest extends InstalledApp {

    @Test
    public void logOutFromTheSettingsReturnsToTheLoginScreen() {
        // location was granted earlier, so the home map asks for nothing
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        Screens.knownUser("13900000007", "abc123");
        LoginActivity login = Screens.openLogin();
        LoginTest.typeAndLogin(login, "13900000007", "abc123");
        MainActivity main = Screens.next(login, MainActivity.class);
        SettingActivity settings = Screens.openSettings(main);

        settings.findViewById(R.id.rl_myself_quit).performClick();
        // The confirmation is a PopupWindow, not an activity, so it is fetched as the
        // application's latest popup and its determine button is found in the popup's own content
        // view.
        PopupWindow confirm = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        confirm.getContentView().findViewById(R.id.tv_determine).performClick();

        Screens.next(settings, LoginActivity.class);
        // Each assertion covers a different store of login state: the account's current user, the
        // saved preference and the chat connection.
        assertNull(HubUser.current());
        assertFalse(SharedPrefsUtil.getBoolean(settings, "isLogined", false));
        assertFalse(PTChatManager.getInstance(settings.getApplicationContext()).isConnected());
    }
}
