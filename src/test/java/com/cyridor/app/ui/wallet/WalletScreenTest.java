/*
 * Exercises the wallet and red-envelope screens under Robolectric; each test builds its screen
 * from an Intent and drives it by clicks on views. Wallet tests set up a user with money on the
 * StandIn server and read the balance, this month's totals and the record list. Withdrawal tests
 * follow wallet → withdraw → pay-password screens, taking each started screen with PayFlow.next.
 * Envelope tests use no server calls; they check the shown payload and what happens over two
 * hundred per packet.
 */
package com.cyridor.app.ui.wallet;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.cyridor.app.R;
import com.cyridor.app.activity.InstalledApp;
import com.cyridor.app.activity.pay.PayFlow;
import com.cyridor.app.fx.HongBaoActivity;
import com.cyridor.app.fx.HongBaoSingleActivity;
import com.cyridor.app.fx.HongbaoDetailsActivity;
import com.cyridor.app.fx.OpenRedEnvelopeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** The other version's wallet shows the balance and this month's records with their totals; a red envelope opens. */
@RunWith(RobolectricTestRunner.class)
public class WalletScreenTest extends InstalledApp {

    @Test
    public void walletShowsTheBalanceAndThisMonthsRecords() {
        StandIn.Peer me = StandIn.signUp("13800000179", "pw179");
        // Two credits, 100 and 25.5, make the 125.50 expected as both balance and income.
        StandIn.server().credit(me.name, 100);
        // the second record a millisecond later at least, so that "newest first" has one answer
        long first = System.currentTimeMillis();
        // Spins until currentTimeMillis moves past first; Thread.yield gives other threads a turn
        // meanwhile.
        while (System.currentTimeMillis() == first) {
            Thread.yield();
        }
        StandIn.server().credit(me.name, 25.5);
        // The wallet is built only after both credits and the login, so its first load already
        // sees both records.
        PayFlow.login(me);
        // as FragmentMyself's rl_wallet opens it
        WalletActivity wallet = Robolectric.buildActivity(WalletActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), WalletActivity.class)).setup().get();
        // Balance and income arrive asynchronously and are waited for; expenditure stays ￥0.00
        // because only credits were made.
        PayFlow.waitFor(() -> "￥125.50".equals(text(wallet, R.id.account_balance)));
        PayFlow.waitFor(() -> "￥125.50".equals(text(wallet, R.id.incoming_value)));
        assertEquals("￥0.00", text(wallet, R.id.expenditure_value));
        ListView list = (ListView) wallet.findViewById(R.id.list_layout);
        // The adapter count includes footer views, so they are subtracted to count just the two
        // records.
        assertEquals(2, list.getAdapter().getCount() - list.getFooterViewsCount());
        // newest first
        TextView money = (TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.tv_fra_money);
        // Row 0 must be the later 25.5 credit, shown with two decimals as 25.50.
        assertEquals("25.50", money.getText().toString());
    }

    @Test
    public void aRedEnvelopeOpensToItsDetailsWithTheSendersNick() {
        // opened by intent as the host opens a declared screen, with the payload HongBaoSingleActivity makes
        OpenRedEnvelopeActivity envelope = Robolectric.buildActivity(OpenRedEnvelopeActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), OpenRedEnvelopeActivity.class).putExtra("nick", "小王")
                        .putExtra("jsonString", "{\"hbSum\":0,\"money\":8.8,\"blessings\":\"恭喜发财\"}")).setup().get();
        // The blessing text comes straight from the jsonString extra.
        assertEquals("恭喜发财", text(envelope, R.id.tv_blessings));
        envelope.findViewById(R.id.btn_hongbao_separate).performClick();
        HongbaoDetailsActivity details = PayFlow.next(envelope, HongbaoDetailsActivity.class);
        // The details title joins the nick extra with 的红包, and the total is the money 8.8 followed
        // by 元.
        assertEquals("小王的红包", text(details, R.id.tv_send_hongbao_user));
        assertEquals("8.8元", text(details, R.id.tv_total_money));
    }

    @Test
    public void aRedPacketAboveTwoHundredEachIsNotPutIn() {
        // opened by intent as the host opens a declared screen
        HongBaoSingleActivity single = Robolectric.buildActivity(HongBaoSingleActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), HongBaoSingleActivity.class)).setup().get();
        // active is a static flag, so the finally resets it and a failed assertion cannot leave it
        // set for later tests.
        try {
            ((TextView) single.findViewById(R.id.et_money)).setText("250");
            single.findViewById(R.id.tv_put_in).performClick();
            assertFalse(HongBaoSingleActivity.active);
        } finally {
            HongBaoSingleActivity.active = false;
        }
        // 1000 in 4 packets is 250 each; "发红包" then hands back no payload
        HongBaoActivity multi = Robolectric.buildActivity(HongBaoActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), HongBaoActivity.class)).setup().get();
        ((TextView) multi.findViewById(R.id.et_num)).setText("4");
        ((TextView) multi.findViewById(R.id.et_money)).setText("1000");
        multi.findViewById(R.id.tv_put_in).performClick();
        // sendHongBao is called directly with a null view; at 1000 / 4 = 250 each, the result
        // intent it leaves carries no jsonString.
        multi.sendHongBao(null);
        assertNull(shadowOf(multi).getResultIntent().getStringExtra("jsonString"));
    }

    @Test
    public void aWithdrawalAboveThreeThousandIsRefusedWithItsMessageShown() {
        // 5000 in the wallet, so a refusal can only come from the 3000 limit and not from the
        // balance.
        PayFlow.signedIn("13800000190", 5000);
        PayFlow.payPassword("123456");
        WalletActivity wallet = Robolectric.buildActivity(WalletActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), WalletActivity.class)).setup().get();
        wallet.findViewById(R.id.btn_withdraw).performClick();
        WithdrawActivity withdraw = PayFlow.next(wallet, WithdrawActivity.class);
        ((TextView) withdraw.findViewById(R.id.input_account)).setText("13800000190");
        TextView fee = (TextView) withdraw.findViewById(R.id.input_fee);
        // 3000.01 is the smallest two-decimal amount above 3000; focus is put on the field as a
        // user typing there would leave it.
        fee.setText("3000.01");
        shadowOf(withdraw).setCurrentFocus(fee);
        withdraw.findViewById(R.id.btn_next).performClick();
        // DemoApplication.showToast shows the refusal as a snackbar in the screen's coordinatorLayout
        TextView shown = PayFlow.waitFor(() -> (TextView) withdraw.findViewById(R.id.snackbar_text));
        // The snackbar text must be exactly the withdraw_explain_4 string.
        assertEquals(withdraw.getString(R.string.withdraw_explain_4), shown.getText().toString());
        // No screen was started, so the user stays on the withdrawal after the refusal.
        assertEquals(null, shadowOf(withdraw).getNextStartedActivity());
    }

    @Test
    public void aWrongCurrentPayPasswordShowsTheErrorAlert() {
        // from the withdrawal's password screen, "forgot" then "modify": a wrong current code is told with tries left
        PayFlow.signedIn("13800000191", 500);
        PayFlow.payPassword("123456");
        WalletActivity wallet = Robolectric.buildActivity(WalletActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), WalletActivity.class)).setup().get();
        wallet.findViewById(R.id.btn_withdraw).performClick();
        WithdrawActivity withdraw = PayFlow.next(wallet, WithdrawActivity.class);
        TextView fee = (TextView) withdraw.findViewById(R.id.input_fee);
        fee.setText("100");
        shadowOf(withdraw).setCurrentFocus(fee);
        withdraw.findViewById(R.id.btn_next).performClick();
        PayPasswordConfirmActivity confirm = PayFlow.next(withdraw, PayPasswordConfirmActivity.class);
        confirm.findViewById(R.id.forget_pwd).performClick();
        ForgetPayPasswordActivity forget = PayFlow.next(confirm, ForgetPayPasswordActivity.class);
        forget.findViewById(R.id.go_to_modify_pwd).performClick();
        SetPayPasswordActivity set = PayFlow.next(forget, SetPayPasswordActivity.class);
        // 654321 differs from the 123456 set above, so it is a wrong current password.
        PayFlow.type(set, R.id.real_input, "654321");
        set.findViewById(R.id.btn_submit).performClick();
        // The alert text reports the wrong password with 2 tries left and waits until the server's
        // answer fills it in.
        PayFlow.waitFor(() -> "支付密码错误，还可以输入2次".equals(text(set, R.id.alert_title)));
        assertEquals(View.VISIBLE, set.findViewById(R.id.alert_view).getVisibility());
    }
}
