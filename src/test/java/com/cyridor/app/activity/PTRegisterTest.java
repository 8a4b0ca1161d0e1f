package com.cyridor.app.activity;

import android.Manifest;
import android.content.Intent;

import com.cyridor.app.R;
import com.zenmeza.android.sdk.manager.PTChatManager;
import com.zenmeza.baas.android.HubUser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import standin.StandIn;

import static com.cyridor.app.activity.pay.PayFlow.type;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The other version's registration with the server's auth code, then the optional details. */
@RunWith(RobolectricTestRunner.class)
public class PTRegisterTest extends InstalledApp {

    @Test
    public void registersWithTheIssuedCodeAndSavesTheOptionalDetails() {
        // nothing in the program opens it: the host starts it by intent
        PTRegisterActivity register = Robolectric.buildActivity(PTRegisterActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), PTRegisterActivity.class)).setup().get();
        String phone = "13900000171";
        type(register, R.id.et_phone_number, phone);
        register.findViewById(R.id.btn_get_verification_code).performClick();
        type(register, R.id.et_verification_code, Screens.waitFor(() -> StandIn.server().lastAuthCode(phone)));
        type(register, R.id.et_password, "abc123");
        type(register, R.id.et_recommended_number, "13900000170");
        register.findViewById(R.id.btn_register).performClick();

        PTOptionalActivity optional = Screens.next(register, PTOptionalActivity.class);
        Screens.waitFor(() -> HubUser.current());
        type(optional, R.id.et_nickname, "小周");
        type(optional, R.id.et_company, "时间公司");
        optional.findViewById(R.id.btn_submit).performClick();
        // granted, or the home map's permission request comes before the login screen's next screen
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        Screens.next(optional, MainActivity.class);

        // the details are on the server: signed out of chat (as the settings' logout does), the app's
        // login screen takes the password and reads them back
        PTChatManager.getInstance(optional).logout();
        Screens.signIn(phone, "abc123");
        assertEquals("小周", HubUser.current().getScope(HubUser.Scope.REGISTERED).getString("nickname"));
        assertEquals("13900000170", HubUser.current().getScope(HubUser.Scope.PRIVATE).getString("recommender"));
    }
    /** The forgotten password is reset with the server's auth code, and the new one logs in. */
    @Test
    public void forgottenPasswordIsResetWithTheIssuedCode() {
        String phone = "13900000172";
        Screens.knownUser(phone, "old123");
        // nothing in the program opens it (its caller, the other version's login screen, is missing): the host starts it by intent
        ForgetPasswordActivity forget = Robolectric.buildActivity(ForgetPasswordActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ForgetPasswordActivity.class)).setup().get();
        type(forget, R.id.et_phone_number, phone);
        type(forget, R.id.et_verification_code, com.cyridor.app.activity.pay.PayFlow.newAuthCode(phone,
                () -> forget.findViewById(R.id.btn_get_verification_code).performClick()));
        type(forget, R.id.et_newpassword, "new456");
        forget.findViewById(R.id.btn_submit).performClick();
        Screens.waitFor(forget::isFinishing);
        assertEquals(forget.getString(R.string.password_change_success), ShadowToast.getTextOfLatestToast());
        Screens.oldRefusedNewSignsIn(phone, "old123", "new456");
    }
}
