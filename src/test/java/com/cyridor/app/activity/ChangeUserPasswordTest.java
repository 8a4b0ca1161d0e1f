package com.cyridor.app.activity;

import android.content.Intent;
import android.widget.TextView;

import com.cyridor.app.R;
import com.cyridor.app.activity.pay.PayFlow;
import com.cyridor.app.utils.Pwdmd5Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandIn;

import static com.cyridor.app.activity.pay.PayFlow.type;
import static org.junit.Assert.assertFalse;

/** D11: the login password changed with the code sent to the user's phone; a malformed one refused. */
@RunWith(RobolectricTestRunner.class)
public class ChangeUserPasswordTest extends InstalledApp {

    @Test
    public void passwordIsChangedWithThePhoneCode() {
        String phone = "13800000182";
        PayFlow.login(StandIn.signUp(phone, Pwdmd5Utils.md5("old123")));
        // as fx/ChangePasswordActivity opens it
        ChangeUserPasswordActivity change = Robolectric.buildActivity(ChangeUserPasswordActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ChangeUserPasswordActivity.class)).setup().get();
        PayFlow.waitFor(() -> phone.equals(((TextView) change.findViewById(R.id.tv_phonenumber)).getText().toString()));
        String signupCode = StandIn.server().lastAuthCode(phone);
        change.findViewById(R.id.btn_get_verification_code).performClick();
        type(change, R.id.et_verification_code, PayFlow.waitFor(() -> {
            String code = StandIn.server().lastAuthCode(phone);
            return code != null && !code.equals(signupCode) ? code : null;
        }));

        type(change, R.id.et_newpassword, "ab1");
        change.findViewById(R.id.btn_submit).performClick();
        assertFalse(change.isFinishing());

        type(change, R.id.et_newpassword, "newpw2026");
        change.findViewById(R.id.btn_submit).performClick();
        PayFlow.waitFor(change::isFinishing);
        Screens.oldRefusedNewSignsIn(phone, "old123", "newpw2026");
    }
}
