/*
 * Exercises the order screens for cancelling, rejecting, disputing refunds and evaluating, and the
 * seller's paged order lists. Each test writes an order document straight to StandIn's server with
 * order, giving its buyer, seller and status, and signs a user in with PayFlow. It then opens a
 * screen with the extras that the app's adapter or screen would put in its intent, and acts on its
 * views. Outcomes are read back from the server with stored and compared by status and reason
 * fields, or read from the lists' row counts. Waits go through PayFlow.waitFor, and private fields
 * are reached with ReflectionHelpers, so renaming those fields breaks these tests.
 */
package com.cyridor.app.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.RadioButton;
import android.widget.RatingBar;
import android.widget.TextView;

import com.cyridor.app.R;
import com.cyridor.app.activity.message.ChatActivity;
import com.cyridor.app.activity.pay.PayFlow;
import com.cyridor.app.fx.FragmentSold;
import com.cyridor.app.fx.OrderFormActivity;
import com.cyridor.app.model.PTOrders;
import com.cyridor.app.widget.LoadMoreToListView;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import cn.finalteam.galleryfinal.PhotoSelectActivity;
import standin.DeviceImages;
import standin.StandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;
import static standin.StandIn.json;

/** A buyer cancels a paid order with a reason; a seller disputes a refund, a reason required; a seller rejects
 * an order with a reason; an evaluated order leaves "to evaluate". */
@RunWith(RobolectricTestRunner.class)
public class OrderCancelRefundTest {

    /**
     * Unlike the other screen tests, this class does not extend InstalledApp, so it starts the
     * server itself and has no per-test install or uninstall.
     */
    @BeforeClass
    public static void server() {
        StandIn.server();
    }

    /** An order for a time service as BuyTimeServiceActivity saves it (its buyer and seller may read and write it). */
    static String order(StandIn.Peer author, String buyer, String seller, int status) {
        // The document is posted under the author's session, and the new id is read from the
        // response's data object; the status passed in becomes the stored "s" the tests assert on.
        return author.call("POST", "/document/orders", json("doc", json("buyer", buyer, "seller", seller, "t", "0",
                "s", status, "tag", "英语口语", "p", 50.0, "h", 1, "tp", 50.0, "ts", System.currentTimeMillis()))).optJSONObject("data").optString("id");
    }

    static JSONObject stored(StandIn.Peer who, String id) {
        // Reads the document under the given peer's session and returns its data object.
        return who.call("GET", "/document/orders/" + id, null).optJSONObject("data");
    }

    static <A extends Activity> A open(Class<A> screen, Intent intent) {
        // A screen opened here needs a view with id waiting, because the wait below reads its
        // visibility; the screen is returned only once that view is gone, that is, after its first
        // load.
        A a = Robolectric.buildActivity(screen, intent).setup().get();
        PayFlow.waitFor(() -> a.findViewById(R.id.waiting).getVisibility() == android.view.View.GONE);
        return a;
    }

    @Test
    public void buyerCancelsAPaidOrderWithAReason() {
        StandIn.Peer seller = StandIn.signUp("13800000175", "pw-seller");
        StandIn.Peer me = PayFlow.signedIn("13800000176", 0);
        // A status 1 order authored by the buyer, on which the cancel screen works.
        String id = order(me, me.name, seller.name, 1);
        // as PurchaseAdapter's "cancel" on a paid order opens it
        CancelOrderActivity cancel = open(CancelOrderActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), CancelOrderActivity.class).putExtra("purchaseid", id));
        ((RadioButton) cancel.findViewById(R.id.radioButton3)).setChecked(true);
        // With the third reason chosen, submitting should set status 1 to -1 and store that
        // reason's text as buyer_cr.
        cancel.findViewById(R.id.btn_submit).performClick();
        PayFlow.waitFor(cancel::isFinishing);
        JSONObject o = stored(me, id);
        assertEquals(-1, o.optInt("s"));
        assertEquals("联系不上卖家", o.optString("buyer_cr"));
    }

    @Test
    public void sellerDisputesARefundOnlyWithAReasonAndADescription() {
        StandIn.Peer buyer = StandIn.signUp("13800000177", "pw-buyer");
        StandIn.Peer me = PayFlow.signedIn("13800000178", 0);
        String id = order(buyer, buyer.name, me.name, 11);
        // as SoldAdapter's "reject" on a refund request opens it
        PApplyRefundActivity refund = open(PApplyRefundActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), PApplyRefundActivity.class)
                        .putExtra("orderId", id).putExtra("orderType", 10012));
        // Submitted first with nothing chosen, then with only a reason; the assertions that follow
        // show neither attempt finished the screen or moved status 11, so a description is
        // required as well.
        refund.findViewById(R.id.btn_submit).performClick();
        ((RadioButton) refund.findViewById(R.id.radioButton5)).setChecked(true);
        refund.findViewById(R.id.btn_submit).performClick();
        assertFalse(refund.isFinishing());
        assertEquals(11, stored(me, id).optInt("s"));

        ((EditText) refund.findViewById(R.id.et_description)).setText("已按时上完课");
        // With reason and description both given, the same submit moves status 11 to 12 and stores
        // both texts.
        refund.findViewById(R.id.btn_submit).performClick();
        PayFlow.waitFor(refund::isFinishing);
        JSONObject o = stored(me, id);
        assertEquals(12, o.optInt("s"));
        assertEquals("服务已按约定完成", o.optString("seller_r"));
        assertEquals("已按时上完课", o.optString("seller_desc"));
    }

    @Test
    public void sellerRejectsAnOrderWithAReasonAndTheBuyerEvaluatesAnother() {
        StandIn.Peer buyer = StandIn.signUp("13800000191", "pw-buyer");
        StandIn.Peer me = PayFlow.signedIn("13800000192", 0);
        String id = order(buyer, buyer.name, me.name, 1);
        // as SoldAdapter's "reject" opens it
        RejectOrderActivity reject = open(RejectOrderActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), RejectOrderActivity.class).putExtra("id", id));
        ((RadioButton) reject.findViewById(R.id.radioButton2)).setChecked(true);
        reject.findViewById(R.id.btn_submit).performClick();
        PayFlow.waitFor(reject::isFinishing);
        // Status 1 becomes -2, and the stored seller_rr is the second reject reason's string.
        assertEquals(-2, stored(me, id).optInt("s"));
        assertEquals(reject.getString(R.string.reject_reason_2), stored(me, id).optString("seller_rr"));

        // The order to evaluate is authored by the seller at status 10; the session then switches
        // to the buyer, who does the evaluating.
        String done = order(me, buyer.name, me.name, 10);
        PayFlow.login(buyer);
        // as PurchaseAdapter's "evaluate" on a finished order opens it
        EvaluateActivity evaluate = Robolectric.buildActivity(EvaluateActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), EvaluateActivity.class).putExtra("purchaseid", done)).setup().get();
        // Waits until the screen's private "orders" field is non-null, that is, until the order
        // has loaded; rating before then would have no order to attach to.
        PayFlow.waitFor(() -> ReflectionHelpers.getField(evaluate, "orders"));
        ((RatingBar) evaluate.findViewById(R.id.ratingBar)).setRating(5);
        ((RatingBar) evaluate.findViewById(R.id.ratingBar2)).setRating(4);
        ((EditText) evaluate.findViewById(R.id.et_description)).setText("讲得清楚");
        evaluate.findViewById(R.id.btn_publish).performClick();
        PayFlow.waitFor(evaluate::isFinishing);
        // Publishing the evaluation moves status 10 to 13.
        assertEquals(13, stored(buyer, done).optInt("s"));
    }

    @Test
    public void aSellerPagesOnAfterAPullToRefresh() {
        StandIn.Peer buyer = StandIn.signUp("13800000193", "pw-buyer");
        StandIn.Peer me = PayFlow.signedIn("13800000194", 0);
        // Seven orders against a page size of five: the refresh should show 5 rows, and loadMore
        // should add the remaining 2, for 7.
        for (int i = 0; i < 7; i++) {
            order(buyer, buyer.name, me.name, 1);
        }
        // as "my orders" on FragmentMyself opens it, on the sold tab's "all" page (5 rows a page)
        OrderFormActivity form = open(OrderFormActivity.class, new Intent(RuntimeEnvironment.getApplication(), OrderFormActivity.class));
        FragmentSold sold = ReflectionHelpers.getField(form, "fragmentSold");
        LoadMoreToListView all = ReflectionHelpers.getField(sold, "list_all");
        // Calling onRefresh directly stands in for the pull gesture.
        sold.onRefresh(); // as the SwipeRefreshLayout calls it on a pull
        // getCount also counts footer views such as the load-more row, so footers are subtracted
        // to count order rows only.
        PayFlow.waitFor(() -> all.getCount() - all.getFooterViewsCount() == 5);
        sold.loadMore(); // as the list calls it at its end
        PayFlow.waitFor(() -> all.getCount() - all.getFooterViewsCount() == 7);
    }

    @Test
    public void aSellerWhoseOnlyOrderWasCancelledRefreshesTheList() {
        // The buyer signs in first to cancel; the session then switches to the seller, whose list
        // is checked.
        StandIn.Peer buyer = PayFlow.signedIn("13700090001", 0);
        StandIn.Peer me = StandIn.signUp("13700090002", "pw-seller");
        String id = order(buyer, buyer.name, me.name, 1);
        CancelOrderActivity cancel = open(CancelOrderActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), CancelOrderActivity.class).putExtra("purchaseid", id));
        ((RadioButton) cancel.findViewById(R.id.radioButton3)).setChecked(true);
        cancel.findViewById(R.id.btn_submit).performClick();
        PayFlow.waitFor(cancel::isFinishing);
        PayFlow.login(me);
        OrderFormActivity form = open(OrderFormActivity.class, new Intent(RuntimeEnvironment.getApplication(), OrderFormActivity.class));
        FragmentSold sold = ReflectionHelpers.getField(form, "fragmentSold");
        SwipeRefreshLayout pull = ReflectionHelpers.getField(sold, "swipe_refresh_all");
        // Setting refreshing first mirrors the widget's state during a pull, so the wait below can
        // detect the refresh's end by the flag turning off.
        pull.setRefreshing(true);
        sold.onRefresh(); // as the "all" page's SwipeRefreshLayout calls it on a pull
        PayFlow.waitFor(() -> !pull.isRefreshing());
        // as a screen that SoldAdapter opened for a result answers
        sold.onActivityResult(FragmentSold.DEMAXIYASTART, Activity.RESULT_OK, null);
        PayFlow.waitFor(() -> !pull.isRefreshing());
        LoadMoreToListView all = ReflectionHelpers.getField(sold, "list_all");
        assertEquals(0, all.getCount() - all.getFooterViewsCount());
    }

    @Test
    public void aSellerRejectsTheOnlyOrderOnTheTakenPageAndThePageEmpties() {
        StandIn.Peer buyer = StandIn.signUp("13700110001", "pw-buyer");
        StandIn.Peer me = PayFlow.signedIn("13700110002", 0);
        order(buyer, buyer.name, me.name, 1);
        // as "my orders" on FragmentMyself opens it; the seller turns to the "taken" page and rejects its one order,
        // and the reject screen's result reloads the lists
        OrderFormActivity form = open(OrderFormActivity.class, new Intent(RuntimeEnvironment.getApplication(), OrderFormActivity.class));
        FragmentSold sold = ReflectionHelpers.getField(form, "fragmentSold");
        // This click turns the fragment to its "taken" page, whose list is list_order.
        sold.getView().findViewById(R.id.rl_order).performClick();
        LoadMoreToListView taken = ReflectionHelpers.getField(sold, "list_order");
        taken.getAdapter().getView(0, null, taken).findViewById(R.id.reject).performClick();
        // The reject screen is started for a result through the host activity, so the request is
        // recorded on form's shadow rather than the fragment's.
        ShadowActivity.IntentForResult asked = shadowOf(form).getNextStartedActivityForResult();
        // The recorded intent is used as it is, so the reject screen gets exactly the extras the
        // row's button put in it.
        RejectOrderActivity reject = open(RejectOrderActivity.class, asked.intent);
        ((RadioButton) reject.findViewById(R.id.radioButton2)).setChecked(true);
        reject.findViewById(R.id.btn_submit).performClick();
        PayFlow.waitFor(reject::isFinishing);
        // receiveResult matches the intent to its recorded request and delivers the reject
        // screen's result code to form, which reloads the lists.
        shadowOf(form).receiveResult(asked.intent, shadowOf(reject).getResultCode(), null);
        SwipeRefreshLayout pull = ReflectionHelpers.getField(sold, "swipe_refresh_order");
        PayFlow.waitFor(() -> !pull.isRefreshing());
        // the reload found nothing left to take, and the page no longer lists the rejected order
        assertEquals(0, taken.getCount() - taken.getFooterViewsCount());
    }

    @Test
    public void aSellerGoesBackWhileTheNextPageIsLoading() {
        StandIn.Peer buyer = StandIn.signUp("13700090003", "pw-buyer");
        StandIn.Peer me = PayFlow.signedIn("13700090004", 0);
        order(buyer, buyer.name, me.name, 1);
        ActivityController<OrderFormActivity> form = Robolectric.buildActivity(OrderFormActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), OrderFormActivity.class)).setup();
        // Same wait as open, but the controller is kept so the screen can be paused, stopped and
        // destroyed later.
        PayFlow.waitFor(() -> form.get().findViewById(R.id.waiting).getVisibility() == View.GONE);
        FragmentSold sold = ReflectionHelpers.getField(form.get(), "fragmentSold");
        LoadMoreToListView all = ReflectionHelpers.getField(sold, "list_all");
        // The view at the last adapter position is taken as the load-more footer.
        View footer = all.getAdapter().getView(all.getCount() - 1, null, all);
        // the seller scrolls to the end of the "all" page, where there is no next page, and goes back at once
        all.onScroll(all, 0, all.getCount(), all.getCount());
        all.onScrollStateChanged(all, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        assertEquals(View.VISIBLE, footer.getVisibility());
        // The screen is torn down while the load is running; the test requires the footer to be
        // hidden afterwards all the same.
        form.pause().stop().destroy();
        PayFlow.waitFor(() -> footer.getVisibility() == View.GONE);
    }

    @Test
    public void sellerSeesTheRefundThatCustomerServiceGrantedAsASuccess() {
        StandIn.Peer buyer = StandIn.signUp("13800000195", "pw-buyer");
        StandIn.Peer me = PayFlow.signedIn("13800000196", 0);
        String id = order(buyer, buyer.name, me.name, -12);
        // as SOrderDetailsActivity's "refund details" opens it, with the order's status as type
        PRefundTSActivity refund = open(PRefundTSActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), PRefundTSActivity.class)
                        .putExtra("orderId", id).putExtra("orderType", 10012).putExtra("type", -12));
        // For a status -12 order, the title must read "退款成功" and the processing line must show
        // service_disposeing_isover.
        assertEquals("退款成功", ((TextView) refund.findViewById(R.id.tv_title)).getText().toString());
        assertEquals(refund.getString(R.string.service_disposeing_isover),
                ((TextView) refund.findViewById(R.id.tv_service_processing1)).getText().toString());
    }

    @Test
    public void sellerTapsChatBeforeTheOrderHasLoaded() {
        StandIn.Peer buyer = StandIn.signUp("13836150001", "pw-buyer");
        StandIn.Peer me = PayFlow.signedIn("13836150002", 0);
        String id = order(buyer, buyer.name, me.name, 1);
        // as SoldAdapter opens an order's details; the chat button is tapped as soon as the screen is there
        SOrderDetailsActivity details = Robolectric.buildActivity(SOrderDetailsActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), SOrderDetailsActivity.class).putExtra("id", id)).create().get();
        // This early tap must not break the screen; only the tap after the load is expected to
        // open ChatActivity.
        details.findViewById(R.id.btn_chat).performClick();
        PayFlow.waitFor(() -> details.findViewById(R.id.waiting).getVisibility() == android.view.View.GONE);
        details.findViewById(R.id.btn_chat).performClick();
        assertEquals(ChatActivity.class.getName(), shadowOf(details).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aSellerDisputesARefundAgainAfterItsSaveFailed() throws Exception {
        StandIn.Peer buyer = StandIn.signUp("13700020001", "pw-buyer");
        StandIn.Peer me = PayFlow.signedIn("13700020002", 0);
        String id = order(buyer, buyer.name, me.name, 11);
        File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "lesson.jpg");
        // A small file is written under the cache directory and handed to DeviceImages.holding as
        // the device's one photo for the picker to offer.
        Files.write(photo.toPath(), "photo".getBytes("UTF-8"));
        DeviceImages.holding(photo.getPath());
        // a device has a folder for native libraries (Fresco's SoLoader looks there)
        RuntimeEnvironment.getApplication().getApplicationInfo().nativeLibraryDir = photo.getParent();
        // as SoldAdapter's "reject" on a refund request opens it
        PApplyRefundActivity refund = open(PApplyRefundActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), PApplyRefundActivity.class)
                        .putExtra("orderId", id).putExtra("orderType", 10012));
        // a photo from the album, the device's one photo, the camera allowed
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        refund.findViewById(R.id.btn_add_icon).performClick();
        PhotoSelectActivity picker = PayFlow.next(refund, PhotoSelectActivity.class);
        ViewGroup root = (ViewGroup) ((ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0);
        ((GridView) root.getChildAt(root.getChildCount() - 1)).performItemClick(null, 0, 1);
        ((ViewGroup) root.getChildAt(0)).getChildAt(1).performClick();
        ((RadioButton) refund.findViewById(R.id.radioButton5)).setChecked(true);
        ((EditText) refund.findViewById(R.id.et_description)).setText("已按时上完课");
        // the session has lapsed: the photo is uploaded, the save is refused
        StandIn.server().expireSessions(me.name);
        // With the session expired, this submit should end without saving; the wait treats
        // submit_waiting turning GONE as that attempt's end.
        refund.findViewById(R.id.btn_submit).performClick();
        PayFlow.waitFor(() -> refund.findViewById(R.id.submit_waiting).getVisibility() == View.GONE);
        // After signing in again, the same screen is submitted again with the photo, reason and
        // text it already holds, and this time status 11 must become 12.
        PayFlow.login(me);
        refund.findViewById(R.id.btn_submit).performClick();
        PayFlow.waitFor(refund::isFinishing);
        assertEquals(12, stored(buyer, id).optInt("s"));
    }

    @Test
    public void aSellerOpensAnOrderThatIsNotThere() {
        PayFlow.signedIn("13700020003", 0);
        // The id names no stored order, so loading the details fails.
        SOrderDetailsActivity details = Robolectric.buildActivity(SOrderDetailsActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), SOrderDetailsActivity.class).putExtra("id", "no-such-order")).setup().get();
        // The lambda yields null until a snackbar text view exists, and that view is returned once
        // it does.
        TextView shown = PayFlow.waitFor(() -> (TextView) details.findViewById(R.id.snackbar_text));
        assertEquals(details.getString(R.string.order_again_operate), shown.getText().toString());
        // The loading view must be hidden even though the load failed.
        assertEquals(View.GONE, details.findViewById(R.id.waiting).getVisibility());
    }

    @Test
    public void aSellerPullsToRefreshBeforeTheSoldOrdersHaveLoaded() {
        StandIn.Peer buyer = StandIn.signUp("13700020004", "pw-buyer");
        StandIn.Peer me = PayFlow.signedIn("13700020005", 0);
        String id = order(buyer, buyer.name, me.name, 0);
        // as "my orders" on FragmentMyself opens it; the seller turns to the "to pay" page and pulls as soon as
        // it is there, before the first page has answered
        ActivityController<OrderFormActivity> form = Robolectric.buildActivity(OrderFormActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), OrderFormActivity.class)).create();
        FragmentSold sold = ReflectionHelpers.getField(form.get(), "fragmentSold");
        // Posted to the main looper instead of run at once, so the tab switch and the pull run as
        // queued tasks when the looper next runs, before the first page has answered.
        new Handler(Looper.getMainLooper()).post(() -> {
            sold.getView().findViewById(R.id.rl_pay).performClick();
            sold.onRefresh(); // as the page's SwipeRefreshLayout calls it on a pull
        });
        form.start();
        LoadMoreToListView pay = ReflectionHelpers.getField(sold, "list_pay");
        PayFlow.waitFor(() -> pay.getAdapter() != null && sold.getView().findViewById(R.id.waiting).getVisibility() == View.GONE);
        // Idles three more seconds of looper time so the refresh's own request also answers before
        // the row is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3)); // past the refresh's own request
        // The only order, at status 0, must be the first row of the "to pay" page, compared by id.
        assertEquals(id, ((PTOrders) pay.getItemAtPosition(0)).getId());
    }
}
