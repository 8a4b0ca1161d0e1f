/*
 * Robolectric tests that each sign in a fresh user under its own phone number, drive one payment
 * screen, then check both what the screen shows and what the server holds. They cover the
 * pay-password lock-out, the forgot-password path for users without an authenticated identity, the
 * wallet and withdrawal balance checks, a payment that first asks for a pay password, a WeChat
 * recharge the server never marks paid, and a user name containing a quote. Helpers from PayFlow,
 * PayPasswordTest and PaymentTest open the screens and read the server.
 */
package com.cyridor.app.activity.pay;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.cyridor.app.R;
import com.cyridor.app.activity.IdentityAuthenticationActivity;
import com.cyridor.app.activity.personinfo.IdAuthenResultActivity;
import com.cyridor.app.activity.wallet.RechargeActivity;
import com.cyridor.app.activity.wallet.WithdrawActivity;
import com.cyridor.app.model.PTPaymentAuth;
import com.cyridor.app.wxapi.WXPayEntryActivity;
import com.tencent.mm.sdk.openapi.WeChatTestSwitch;
import com.zenmeza.baas.android.HubResult;
import com.zenmeza.baas.android.HubUser;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.atomic.AtomicReference;

import standin.StandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static standin.StandIn.json;

/** The rules the payments rest on: the pay-password lock-out and the balance gates. */
@RunWith(RobolectricTestRunner.class)
public class PayRulesTest {

    /**
     * Runs once before the class's tests, so StandIn.server() is reached before any sign-up.
     */
    @BeforeClass
    public static void server() {
        StandIn.server();
    }

    @Test
    public void threeWrongPayPasswordsLockEvenTheRightOne() {
        StandIn.Peer me = PayFlow.signedIn("13800000151", 100);
        PayFlow.payPassword("123456");
        // the keypad as PayUtils opens it (an intent with no extras)
        PayPasswordConfirmActivity keypad = Robolectric.buildActivity(PayPasswordConfirmActivity.class).setup().get();
        // Each round types six wrong digits, then waits for the keypad's password field to read
        // empty again, so the next round starts on a cleared entry.
        for (int i = 0; i < 3; i++) {
            PayFlow.typePayPassword(keypad, "000000");
            PayFlow.waitFor(() -> "".equals(keypad.password));
        }
        // two wrong tries counted on the keypad; the third is answered "locked" by the server
        assertEquals("1", ((TextView) keypad.findViewById(R.id.error_count)).getText().toString());
        // accepted() returns false when the server's check throws, so the lock refuses even the
        // correct password afterwards.
        assertFalse(PayPasswordTest.accepted(me, "123456"));
    }

    /** The forgot row of the pay-password settings, confirmed in the dialog that asks for identity authentication. */
    static Intent forgetWithoutIdentity(ModifyPsdActivity modify) {
        modify.findViewById(R.id.rl_forget_pay_psd).performClick();
        // The dialog is found as the application's latest popup, and its body text shows it is the
        // identity-authentication prompt.
        PopupWindow ask = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertEquals(modify.getString(R.string.modifypswauth),
                ((TextView) ask.getContentView().findViewById(R.id.center_pop_tv_body)).getText().toString());
        ask.getContentView().findViewById(R.id.tv_determine).performClick();
        // The confirm click must have started exactly one screen; the second call returning null
        // rules out a further one.
        Intent next = shadowOf(modify).getNextStartedActivity();
        assertNull(shadowOf(modify).getNextStartedActivity());
        return next;
    }

    @Test
    public void forgottenPayPasswordWithoutAuthenticatedIdentityLeadsToTheFormOrTheRejection() {
        StandIn.Peer me = PayFlow.signedIn("13800000156", 0);
        PayFlow.payPassword("123456");
        // A user with no identity record at all is sent to the authentication form.
        assertEquals(IdentityAuthenticationActivity.class.getName(),
                forgetWithoutIdentity(PayPasswordTest.openModify(1)).getComponent().getClassName());

        // a rejected authentication: its result screen shows the reason and submits again from there
        me.call("POST", "/document/identity_auth", json("uid", me.name, "s", -2, "r", "照片不清晰",
                "ids", json("idn", "11010519491231002X", "n", "张三", "s", 0)));
        // Signs in again so the app reads the rejected authentication just posted before the
        // settings screen loads.
        PayFlow.login(me);
        Intent intent = forgetWithoutIdentity(PayPasswordTest.openModify(1));
        assertEquals(IdAuthenResultActivity.class.getName(), intent.getComponent().getClassName());
        IdAuthenResultActivity result = Robolectric.buildActivity(IdAuthenResultActivity.class, intent).setup().get();
        TextView reason = result.findViewById(R.id.tv_act_identity_result_reason);
        // The reason may arrive after setup, so it is waited for rather than read once.
        PayFlow.waitFor(() -> "照片不清晰".equals(reason.getText().toString()));
        assertEquals(View.VISIBLE, result.findViewById(R.id.ly_act_identity_failresult).getVisibility());
        // Submitting again from the result screen leads to the form; next() fails if a screen of
        // another class starts.
        result.findViewById(R.id.ly_act_identity_result_commit).performClick();
        PayFlow.next(result, IdentityAuthenticationActivity.class);
    }

    @Test
    public void walletPaymentAboveTheBalanceIsRefusedBeforeThePayPassword() {
        StandIn.Peer me = PayFlow.signedIn("13800000152", 10);
        PayFlow.payPassword("123456");
        PaymentActivity pay = PaymentTest.openPayment(me, 30);
        pay.findViewById(R.id.rl_payment_jsj).performClick();
        pay.findViewById(R.id.btn_act_payment_commit).performClick();
        // A supplier that is always true returns after one 100 ms looper step, letting the click's
        // queued work run before the checks.
        PayFlow.waitFor(() -> true);
        assertEquals("账户余额不足，请充值", ShadowToast.getTextOfLatestToast());
        // No keypad or other screen was started, so the refusal came before any pay password was
        // asked for.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertEquals(0, PaymentTest.taskStatus(me, pay));
    }

    @Test
    public void walletPaymentWithNoPayPasswordAsksForOneThenGoesOnWithIt() {
        String phone = "13800000154";
        StandIn.Peer me = PayFlow.signedIn(phone, 100);
        // No payPassword call here, so the user has none when paying.
        PaymentActivity pay = PaymentTest.openPayment(me, 30);
        pay.findViewById(R.id.rl_payment_jsj).performClick();
        pay.findViewById(R.id.btn_act_payment_commit).performClick();
        PopupWindow setFirst = PayFlow.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow());
        assertEquals(pay.getString(R.string.please_set_pay_password_first),
                ((TextView) setFirst.getContentView().findViewById(R.id.center_pop_tv_body)).getText().toString());
        // Confirming the dialog opens the pay-password screen from the payment screen.
        setFirst.getContentView().findViewById(R.id.tv_determine).performClick();

        SettingPaypswActivity set = PayFlow.next(pay, SettingPaypswActivity.class);
        PayPasswordTest.smsCode(set, phone);
        PayPasswordTest.typeTwice(set, "123456");
        // the saved password sends the payment on to the keypad (before the result screen)
        PayPasswordConfirmActivity keypad = PayFlow.next(set, PayPasswordConfirmActivity.class);
        PayFlow.typePayPassword(keypad, "123456");
        // Exact double comparison: 100 credited minus the 30 fee gives 70.
        PayFlow.waitFor(() -> PayFlow.wallet(me) == 70);
        assertEquals(1, PaymentTest.taskStatus(me, pay));
    }

    @Test
    public void weChatRechargeIsNotCreditedWithoutTheServersPaidStatus() {
        StandIn.Peer me = PayFlow.signedIn("13800000155", 10);
        // the WeChat app is there and reports the payment done; the server has no paid status for it
        WeChatTestSwitch.install(true);
        // Reset in finally so a failing check cannot leave the switch installed for later tests.
        try {
            // as MyWalletActivity's recharge row opens it (an intent with no extras)
            RechargeActivity recharge = Robolectric.buildActivity(RechargeActivity.class).setup().get();
            recharge.findViewById(R.id.rl_weixin).performClick();
            ((EditText) recharge.findViewById(R.id.et_recharge_value)).setText("50");
            recharge.findViewById(R.id.tv_ensure_recharge).performClick();
            PayFlow.next(recharge, WXPayEntryActivity.class);
            PayFlow.waitFor(() -> "后台服务器，支付失败".equals(ShadowToast.getTextOfLatestToast()));
            // The recharge screen stays open after the failure toast, and the balance stays at the
            // 10 credited.
            assertFalse(recharge.isFinishing());
            assertEquals(10, PayFlow.wallet(me), 0.001);
        } finally {
            WeChatTestSwitch.reset();
        }
    }

    @Test
    public void withdrawalAboveTheBalanceIsRefused() {
        String phone = "13800000153";
        StandIn.Peer me = PayFlow.signedIn(phone, 10);
        // as MyWalletActivity's withdraw row opens it (an intent with no extras)
        WithdrawActivity withdraw = Robolectric.buildActivity(WithdrawActivity.class).setup().get();
        ((EditText) withdraw.findViewById(R.id.et_withdraw_username)).setText("张三");
        ((EditText) withdraw.findViewById(R.id.et_withdraw_account)).setText("zhangsan@example.com");
        ((EditText) withdraw.findViewById(R.id.et_withdraw_value)).setText("40");
        ((EditText) withdraw.findViewById(R.id.et_withdraw_code)).setText(
                PayFlow.newAuthCode(phone, () -> withdraw.findViewById(R.id.tv_all_withdraw).performClick()));
        // Submits 40 against a balance of 10, with a fresh SMS code whose request came from the
        // tv_all_withdraw click.
        withdraw.findViewById(R.id.tv_ensure_recharge).performClick();
        PayFlow.waitFor(() -> "提现失败".equals(ShadowToast.getTextOfLatestToast()));
        // No screen follows the refused withdrawal.
        assertNull(shadowOf(withdraw).getNextStartedActivity());
        assertEquals(10, PayFlow.wallet(me), 0.001);
    }

    @Test
    public void aUserNameWithAQuoteStillFindsItsOwnPaymentAuth() {
        PayFlow.signedIn("13800000157", 0);
        AtomicReference<HubResult<Void>> renamed = new AtomicReference<>();
        // The apostrophe is the point of the name; nanoTime % 100000 adds a suffix from 0 to
        // 99999, e.g. 1234567890 gives 67890, so repeated runs seldom reuse a name.
        HubUser.current().changeUsername("it's me " + System.nanoTime() % 100000, renamed::set);
        assertEquals(true, PayFlow.waitFor(() -> renamed.get() == null ? null : renamed.get().isSuccess()));
        AtomicReference<Boolean> hasAuth = new AtomicReference<>();
        PTPaymentAuth.getMyPaymentAuth(hasAuth::set);
        // waitFor keeps polling on FALSE, so a negative answer ends in a timeout rather than a
        // failed equality.
        assertEquals(true, PayFlow.waitFor(hasAuth::get));
    }
}
