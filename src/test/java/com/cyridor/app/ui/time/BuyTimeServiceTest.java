/*
 * Drives a time-service purchase end to end under Robolectric against the StandIn server. A seller
 * posts a service, and the buyer opens it, picks a slot and reaches payment. The buyer then goes
 * back, adds an hour, buys again and confirms with the pay password. The Payment intent caught
 * after the second buy click is the one checked for its fee and later handed back to the buy
 * screen, so the test proves the changed order is the one charged. Results are read through the
 * server API, the order preview intent and the wallet.
 */
package com.cyridor.app.ui.time;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.cyridor.app.R;
import com.cyridor.app.activity.OrderPreviewActivity;
import com.cyridor.app.activity.pay.PayFlow;
import com.cyridor.app.model.PTTimeService;
import com.cyridor.app.ui.wallet.PayPasswordConfirmActivity;
import com.cyridor.app.ui.wallet.PaymentActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

import standin.StandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;
import static standin.StandIn.json;

/** A time service is bought, changed before paying, and paid with the pay password; the new price leaves the wallet. */
@RunWith(RobolectricTestRunner.class)
public class BuyTimeServiceTest {

    @BeforeClass
    public static void server() {
        StandIn.server();
    }

    @Test
    public void boughtServiceIsPaidWithThePayPasswordAndTheOrderShows() {
        StandIn.Peer seller = StandIn.signUp("13800000173", "pw-seller");
        // st gets seven equal entries, indexes 0 to 6, so whichever day tab_2 selects finds the
        // same value.
        JSONArray everyDay = new JSONArray();
        for (int i = 0; i < 7; i++) everyDay.put(7);
        // saved as the app saves a service: readable by everyone
        String id = seller.call("POST", "/document/service", json("doc", json("tag", "英语口语", "t", "0",
                "d", "一对一练口语", "p", 50.0, "st", everyDay, "s", 0, "c", "北京"), "acl", json("anonymous", "READ")))
                .optJSONObject("data").optString("id");
        // The buyer starts with 120; after the 100 fee is paid, the wallet check below expects 120
        // − 100 = 20.
        StandIn.Peer me = PayFlow.signedIn("13800000174", 120);
        PayFlow.payPassword("123456");

        // getServiceByID answers through a callback on another path, so the service is held in an
        // AtomicReference and the wait below returns once it is non-null.
        AtomicReference<PTTimeService> service = new AtomicReference<>();
        PTTimeService.getServiceByID(id, service::set);
        PayFlow.waitFor(service::get);
        // as UserInfoDetails2Activity opens a seller's service
        Intent open = new Intent(RuntimeEnvironment.getApplication(), TimeServiceActivity.class)
                .putExtra("KeyTimeService", service.get());
        // setup() takes the activity through create, start and resume, so its views exist and take
        // clicks.
        TimeServiceActivity detail = Robolectric.buildActivity(TimeServiceActivity.class, open).setup().get();
        detail.findViewById(R.id.btn_apply).performClick();
        // The apply click must have started BuyTimeServiceActivity; PayFlow.next hands back that
        // started screen.
        BuyTimeServiceActivity buy = PayFlow.next(detail, BuyTimeServiceActivity.class);

        buy.findViewById(R.id.tab_2).performClick();
        buy.findViewById(R.id.btn_morning).performClick();
        // the started-screen list is shared by all screens: wait for the payment screen itself
        Supplier<Intent> toPayment = () -> {
            // peek leaves the intent queued, and the lambda reports it only when it targets
            // PaymentActivity, so intents to other screens never end the wait.
            Intent i = shadowOf(buy).peekNextStartedActivity();
            return i != null && PaymentActivity.class.getName().equals(i.getComponent().getClassName()) ? i : null;
        };
        buy.findViewById(R.id.btn_buy).performClick();
        // back from the payment, one hour more: the changed order is the one charged
        PayFlow.waitFor(toPayment);
        // Clearing the first payment intent makes the next wait see only the one from the second
        // buy click; without it toPay would carry the first, unchanged order.
        shadowOf(buy).clearNextStartedActivities();
        buy.findViewById(R.id.btn_more).performClick();
        buy.findViewById(R.id.btn_buy).performClick();
        Intent toPay = PayFlow.waitFor(toPayment);
        PaymentActivity pay = PayFlow.next(buy, PaymentActivity.class);
        TextView balance = (TextView) pay.findViewById(R.id.account_balance);
        // The balance is filled in asynchronously; seeing ￥120.00 shows nothing was taken before
        // the password step.
        PayFlow.waitFor(() -> "￥120.00".equals(balance.getText().toString()));
        // 100 is twice the posted price of 50, after btn_more added an hour to the morning slot.
        assertEquals(100.0, toPay.getDoubleExtra("KeyPayFee", 0), 0.001);

        pay.findViewById(R.id.btn_next).performClick();
        // The confirm screen is started for result; its intent is kept so the result can be handed
        // back to pay by hand with receiveResult.
        Intent toConfirm = shadowOf(pay).peekNextStartedActivityForResult().intent;
        PayPasswordConfirmActivity confirm = PayFlow.next(pay, PayPasswordConfirmActivity.class);
        PayFlow.typePayPassword(confirm, "654321");
        // With the wrong code 654321, the waiting view hides again once the check is over, and the
        // screen must still be open.
        PayFlow.waitFor(() -> confirm.findViewById(R.id.waiting).getVisibility() == android.view.View.GONE);
        assertFalse(confirm.isFinishing());
        PayFlow.typePayPassword(confirm, "123456");
        PayFlow.waitFor(confirm::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(confirm).getResultCode());
        // Delivering RESULT_OK to the payment screen makes it go on to start the order preview.
        shadowOf(pay).receiveResult(toConfirm, Activity.RESULT_OK, null);

        Intent toPreview = PayFlow.waitFor(() -> {
            // getNextStartedActivity removes each intent it returns, so intents that do not match
            // are passed over until the preview's comes.
            Intent i = shadowOf(pay).getNextStartedActivity();
            return i != null && OrderPreviewActivity.class.getName().equals(i.getComponent().getClassName()) ? i : null;
        });
        String orderId = toPreview.getStringExtra("KeyorderID");
        JSONObject order = me.call("GET", "/document/orders/" + orderId, null).optJSONObject("data");
        // A paid order reads s = 1 and names the seller; the wallet keeps 120 − 100 = 20.
        assertEquals(1, order.optInt("s"));
        assertEquals(seller.name, order.optString("seller"));
        assertEquals(20.0, PayFlow.wallet(me), 0.001);

        // the payment's success back on the buy screen: it closes, with RESULT_OK, only once the order is saved
        shadowOf(buy).receiveResult(toPay, shadowOf(pay).getResultCode(), shadowOf(pay).getResultIntent());
        assertFalse(buy.isFinishing());
        PayFlow.waitFor(buy::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(buy).getResultCode());
    }
}
