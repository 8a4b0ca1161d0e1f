/*
 * Robolectric tests of PaymentActivity on a task each test creates on the server. openPayment
 * posts the task, copies the user's server balance into MyselfFragment.wallet and opens the screen
 * with the task's id and fee; taskStatus reads the task's s field back by that id. One test pays
 * from the wallet after a wrong pay password; the other pays by Alipay with a paid answer and
 * leaves the wallet untouched.
 */
package com.cyridor.app.activity.pay;

import android.content.Intent;
import android.widget.TextView;

import com.cyridor.app.R;
import com.cyridor.app.fragment.MyselfFragment;
import com.alipay.sdk.app.AlipayTestSwitch;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandIn;

import static org.junit.Assert.assertEquals;
import static standin.StandIn.json;

/** A published task is paid from the wallet with the pay password, or by Alipay. */
@RunWith(RobolectricTestRunner.class)
public class PaymentTest {

    /**
     * Runs once before the tests, so StandIn.server() is reached before any sign-up.
     */
    @BeforeClass
    public static void server() {
        StandIn.server();
    }

    static PaymentActivity openPayment(StandIn.Peer me, double fee) {
        // Creates the task with fee and total both equal to fee and s set to 0.
        JSONObject task = me.call("POST", "/document/task",
                json("t", "搬家", "fee", fee, "p_num", 1, "total_fee", fee, "s", 0, "cat", 0)).optJSONObject("data");
        // the balance the profile tab loaded
        MyselfFragment.wallet = PayFlow.wallet(me);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PaymentActivity.class)
                .putExtra("flag", "1").putExtra("id", task.optString("id")).putExtra("taskname", "搬家")
                .putExtra("totalfee", fee);
        return Robolectric.buildActivity(PaymentActivity.class, intent).setup().get();
    }

    static int taskStatus(StandIn.Peer me, PaymentActivity pay) {
        // Reads s by the id the screen was opened with; the tests expect 0 before payment and 1
        // after.
        return me.call("GET", "/document/task/" + pay.getIntent().getStringExtra("id"), null).optJSONObject("data").optInt("s");
    }

    @Test
    public void taskIsPaidFromTheWalletWithTheRightPayPasswordOnly() {
        StandIn.Peer me = PayFlow.signedIn("13800000121", 100);
        PayFlow.payPassword("123456");
        PaymentActivity pay = openPayment(me, 30);

        // Alipay answers unpaid (the stand-in's default): the task stays unpaid
        pay.findViewById(R.id.rl_payment_allipay).performClick();
        pay.findViewById(R.id.btn_act_payment_commit).performClick();
        // Waits until the server holds at least one payment record, so the Alipay attempt has
        // reached it, then one more looper step runs before the task is checked.
        PayFlow.waitFor(() -> me.call("GET", "/document/payment", null).optJSONArray("data").length() > 0);
        PayFlow.waitFor(() -> true);
        assertEquals(0, taskStatus(me, pay));

        pay.findViewById(R.id.rl_payment_jsj).performClick();
        pay.findViewById(R.id.btn_act_payment_commit).performClick();
        PayPasswordConfirmActivity keypad = PayFlow.next(pay, PayPasswordConfirmActivity.class);
        PayFlow.typePayPassword(keypad, "654321");
        TextView left = keypad.findViewById(R.id.error_count);
        // One wrong entry leaves the count at "2" while the wallet stays at 100.
        PayFlow.waitFor(() -> "2".equals(left.getText().toString()));
        assertEquals(100, PayFlow.wallet(me), 0.001);

        PayFlow.typePayPassword(keypad, "123456");
        PayFlow.waitFor(() -> PayFlow.wallet(me) == 70);
        assertEquals(1, taskStatus(me, pay));
    }

    @Test
    public void taskIsOpenedByAPaidAlipayPaymentWithoutTheWallet() {
        StandIn.Peer me = PayFlow.signedIn("13800000122", 100);
        PaymentActivity pay = openPayment(me, 30);
        // Sets the Alipay answer for this test only; finally resets it even if a check fails.
        AlipayTestSwitch.answer("9000");
        try {
            pay.findViewById(R.id.rl_payment_allipay).performClick();
            pay.findViewById(R.id.btn_act_payment_commit).performClick();
            // A paid answer leads to PaySuccessActivity with flag 1.
            assertEquals(1, PayFlow.next(pay, PaySuccessActivity.class).getIntent().getIntExtra("flag", 0));
        } finally {
            AlipayTestSwitch.reset();
        }
        assertEquals(1, taskStatus(me, pay));
        // The task is paid while the wallet keeps all 100.
        assertEquals(100, PayFlow.wallet(me), 0.001);
    }
}
