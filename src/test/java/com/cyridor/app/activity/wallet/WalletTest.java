/*
 * Drives the wallet screens under Robolectric against the StandIn server, which is started once
 * for the class before any test. One test signs in with 100 in the wallet and withdraws 40 using a
 * code from PayFlow.newAuthCode. It then checks the server-side wallet, the balance text after a
 * resume and both bill tabs. The other test credits 21 payments of 1 and checks that the income
 * tab lists every one.
 */
package com.cyridor.app.activity.wallet;

import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.cyridor.app.R;
import com.cyridor.app.activity.pay.PayFlow;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import standin.StandIn;

import static com.cyridor.app.activity.pay.PayFlow.type;
import static org.junit.Assert.assertEquals;

/** The wallet shows the balance; a withdrawal with the SMS code lowers it and shows in the bills. */
@RunWith(RobolectricTestRunner.class)
public class WalletTest {

    @BeforeClass
    public static void server() {
        StandIn.server();
    }

    @Test
    public void withdrawalWithTheCodeLowersTheBalanceAndShowsInTheBills() {
        String phone = "13800000131";
        StandIn.Peer me = PayFlow.signedIn(phone, 100);
        ActivityController<MyWalletActivity> controller = Robolectric.buildActivity(MyWalletActivity.class).setup();
        MyWalletActivity wallet = controller.get();
        TextView balance = wallet.findViewById(R.id.tv_balance);
        // Polls until the balance loaded from the server is drawn; signedIn(phone, 100) gives 100,
        // shown with two decimals.
        PayFlow.waitFor(() -> "100.00".equals(balance.getText().toString()));

        wallet.findViewById(R.id.rl_withdraw).performClick();
        WithdrawActivity withdraw = PayFlow.next(wallet, WithdrawActivity.class);
        type(withdraw, R.id.et_withdraw_username, "张三");
        type(withdraw, R.id.et_withdraw_account, "zhangsan@example.com");
        type(withdraw, R.id.et_withdraw_value, "40");
        // The code typed here is what newAuthCode returns after it runs the given tap on
        // tv_all_withdraw.
        type(withdraw, R.id.et_withdraw_code,
                PayFlow.newAuthCode(phone, () -> withdraw.findViewById(R.id.tv_all_withdraw).performClick()));
        withdraw.findViewById(R.id.tv_ensure_recharge).performClick();
        PayFlow.next(withdraw, WithdrawSucActivity.class);
        // Checked on the server, not the screen: 100 − 40 = 60, compared as a double within 0.001.
        assertEquals(60, PayFlow.wallet(me), 0.001);

        // The open wallet keeps its old text; pausing and resuming it runs its resume path, and
        // the next wait expects that path to show 60.00.
        controller.pause().resume();
        PayFlow.waitFor(() -> "60.00".equals(balance.getText().toString()));

        wallet.findViewById(R.id.rl_trade_record).performClick();
        WalletChangeActivity bills = PayFlow.next(wallet, WalletChangeActivity.class);
        TextView income = bills.inputFragment.getView().findViewById(R.id.tv_putfee_money);
        // The income tab opens first and totals the 100 put in at sign-in.
        PayFlow.waitFor(() -> "￥100.00".equals(income.getText().toString()));
        bills.findViewById(R.id.tv_act_walletoutput).performClick();
        RecyclerView spent = bills.outputFragment.getView().findViewById(R.id.ry_fra_inputfee);
        // The adapter is null until the spending list loads, so it is checked before rows are
        // counted; the withdrawal gives at least one row.
        PayFlow.waitFor(() -> spent.getAdapter() != null && spent.getAdapter().getItemCount() > 0);
    }

    @Test
    public void aMonthWithMoreThanAPageOfIncomeIsListedWhole() {
        StandIn.Peer me = PayFlow.signedIn("13700120004", 0);
        // Twenty-one separate credits of 1, so the total below reads ￥21.00 and the list must hold
        // 21 receipt rows.
        for (int n = 0; n < 21; n++) {
            StandIn.server().credit(me.name, 1);
        }
        // as the wallet's "trade record" opens it
        WalletChangeActivity bills = Robolectric.buildActivity(WalletChangeActivity.class).setup().get();
        TextView income = bills.inputFragment.getView().findViewById(R.id.tv_putfee_money);
        PayFlow.waitFor(() -> "￥21.00".equals(income.getText().toString()));
        RecyclerView list = bills.inputFragment.getView().findViewById(R.id.ry_fra_inputfee);
        // the 21 receipts and the adapter's footer row
        assertEquals(22, list.getAdapter().getItemCount());
    }
}
