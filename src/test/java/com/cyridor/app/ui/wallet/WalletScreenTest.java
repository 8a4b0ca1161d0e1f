package com.cyridor.app.ui.wallet;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.cyridor.app.R;
import com.cyridor.app.activity.pay.PayFlow;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandIn;

import static org.junit.Assert.assertEquals;

/** D7: the other version's wallet shows the balance and this month's records with their totals. */
@RunWith(RobolectricTestRunner.class)
public class WalletScreenTest {

    @BeforeClass
    public static void server() {
        StandIn.server();
    }

    static String text(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void walletShowsTheBalanceAndThisMonthsRecords() {
        StandIn.Peer me = StandIn.signUp("13800000179", "pw179");
        StandIn.server().credit(me.name, 100);
        StandIn.server().credit(me.name, 25.5);
        PayFlow.login(me);
        // as FragmentMyself's rl_wallet opens it
        WalletActivity wallet = Robolectric.buildActivity(WalletActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), WalletActivity.class)).setup().get();
        PayFlow.waitFor(() -> "￥125.50".equals(text(wallet, R.id.account_balance)));
        PayFlow.waitFor(() -> "￥125.50".equals(text(wallet, R.id.incoming_value)));
        assertEquals("￥0.00", text(wallet, R.id.expenditure_value));
        ListView list = (ListView) wallet.findViewById(R.id.list_layout);
        assertEquals(2, list.getAdapter().getCount() - list.getFooterViewsCount());
        // newest first
        TextView money = (TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.tv_fra_money);
        assertEquals("25.50", money.getText().toString());
    }
}
