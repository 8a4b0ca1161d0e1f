/*
 * Robolectric tests of bidding on a task. Each test sets up users, tasks and bids through Orders'
 * server calls, then drives the app's screens and checks both what they show and what the server
 * then holds. The first test goes from the home list to the task's details, its map route and
 * JoiningMsgActivity, reads the bid and the publisher's chat back, and finds the task in the
 * publisher's tab. The second reads a bidder's joined-task count through PTCampaigner, and the
 * third walks three refused bids. Screen checks go through PayFlow.waitFor because a screen's
 * contents arrive after it opens.
 */
package com.cyridor.app.activity.order;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.amap.api.maps.AMap;
import com.amap.api.maps.TextureMapView;
import com.amap.api.maps.model.Polyline;
import com.cyridor.app.R;
import com.cyridor.app.activity.InstalledApp;
import com.cyridor.app.activity.message.LocationPickerActivity;
import com.cyridor.app.activity.pay.PayFlow;
import com.cyridor.app.fragment.FragmentMyPublishChoose;
import com.cyridor.app.model.PTCampaigner;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import standin.StandIn;

/**
 * A user opens a task from the home list, bids on it with a message; the publisher finds the bid on
 * the task and the task under "待选人" in MyPublishActivity.
 */
@RunWith(RobolectricTestRunner.class)
public class BidTest extends InstalledApp {
    /** From the home list (FragmentMainPosition) to the task's details. */
    static TaskDetailsPosiActivity openFromHome(String title) {
        // Orders.openFromHome puts the device at LAT, LNG, starts MainActivity, waits for the row
        // with this title in the home list, clicks it and returns the screen that row starts.
        TaskDetailsPosiActivity details = Orders.openFromHome(title, TaskDetailsPosiActivity.class);
        // The details screen opens before its task name is filled in, so callers would read empty
        // views without this wait.
        PayFlow.waitFor(() -> title.equals(((TextView) details.findViewById(R.id.act_task_details_posi_taskname)).getText().toString()));
        return details;
    }

    @Test
    public void bidFromTheHomeListReachesThePublisher() {
        StandIn.Peer publisher = Orders.user();
        // With cat 0, Orders.task stores fee 20 and total_fee 20 × 1 = 20, credits the publisher
        // 20 because that total is above zero, and then opens the task with s 1.
        String taskId = Orders.task(publisher, "帮忙取快递", 0, 20, 1, 1);
        StandIn.Peer bidder = Orders.user();
        PayFlow.login(bidder);

        TaskDetailsPosiActivity details = openFromHome("帮忙取快递");

        // the task's place: the map opens the picker in display mode, which draws the drive route there
        details.findViewById(R.id.act_task_details_posi_mapview).performClick();
        LocationPickerActivity place = Orders.next(details, LocationPickerActivity.class);
        AMap map = ((TextureMapView) place.findViewById(R.id.act_location_picker_mapview)).getMap();
        // The reflected field yields the map's own list object, so the wait below sees overlays
        // added after this call; before holds its size before the route is asked for.
        List<?> overlays = overlays(map);
        int before = overlays.size();
        place.findViewById(R.id.act_location_picker_guide_iv).performClick();
        // The drive route arrives later as a Polyline, so the click alone is not enough to check
        // the overlays.
        PayFlow.waitFor(() -> overlays.stream().anyMatch(o -> o instanceof Polyline));
        // The marker must sit at the task's stored position, which Orders.task sets to LAT +
        // 0.001, LNG; the 1e-9 tolerance only absorbs double rounding.
        assertTrue(map.getMapScreenMarkers().stream().anyMatch(m ->
                Math.abs(m.getPosition().latitude - (Orders.LAT + 0.001)) < 1e-9 && Math.abs(m.getPosition().longitude - Orders.LNG) < 1e-9));
        assertTrue(overlays.size() > before);

        details.findViewById(R.id.act_task_details_posi_commit_btn).performClick();
        JoiningMsgActivity joining = Orders.next(details, JoiningMsgActivity.class);
        ((EditText) joining.findViewById(R.id.act_joining_msg_edit)).setText("我就在附近，马上去");
        joining.findViewById(R.id.act_joining_msg_commit_btn).performClick();
        PayFlow.waitFor(joining::isFinishing);
        // The toast is read only after the joining screen finishes, so it is the result of the
        // commit rather than an earlier message.
        assertEquals("接单成功", ShadowToast.getTextOfLatestToast());

        // Reads the bids back through the publisher's account with the same {"t_id":…} query the
        // app uses, so exactly one bid proves the message screen posted a single bid.
        JSONArray bids = Orders.bids(publisher, taskId);
        assertEquals(1, bids.length());
        JSONObject bid = bids.optJSONObject(0);
        assertEquals(bidder.name, bid.optString("c_id"));
        assertEquals("我就在附近，马上去", bid.optString("msg"));
        // A bid posted from the app carries s 1, the same state Orders.bid writes for server-made
        // bids.
        assertEquals(1, bid.optInt("s"));
        // the publisher is told ($#taskOrder push, kept in the chat history the app fetches)
        String pushes = publisher.call("GET", "/document/chat", null).optJSONArray("data").toString();
        // Both the $#taskOrder marker and this bid's id must appear, so a push from another test's
        // bid cannot satisfy the check.
        assertTrue(pushes.contains("$#taskOrder") && pushes.contains(bid.optString("id")));

        // the publisher's "待选人" tab (MyselfFragment starts MyPublishActivity with page 0)
        PayFlow.login(publisher);
        MyPublishActivity mine = Robolectric.buildActivity(MyPublishActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MyPublishActivity.class).putExtra("page", 0)).setup().get();
        mine.findViewById(R.id.act_my_publish_joining_rl).performClick();
        // The lambda returns null until the tab fragment has a view and a row showing "有人接单", so
        // the wait ends only once the task is listed there.
        assertNotNull(PayFlow.waitFor(() -> {
            View tab = Orders.tab(mine, FragmentMyPublishChoose.class);
            return tab == null ? null : Orders.row(tab, "有人接单");
        }));
    }

    @Test
    public void aBidCountsTheBiddersJoinedTasks() {
        StandIn.Peer publisher = Orders.user(), bidder = Orders.user();
        String taskId = Orders.task(publisher, "搬桌子", 0, 5, 1, 1);
        // The bid is made through the server and not the screens; only the publisher's read of it
        // is under test.
        Orders.bid(bidder, taskId, "我来");
        PayFlow.login(publisher);
        AtomicReference<ArrayList<PTCampaigner>> bids = new AtomicReference<>();
        // On success the callback stores the list; a failure stores nothing, so the wait condition
        // stays false.
        PTCampaigner.getTaskUser(taskId, new PTCampaigner.GetCallback() {
            public void onSuccess(ArrayList<PTCampaigner> list) {
                bids.set(list);
            }

            public void onFailure(int err) {
            }
        });
        // The first campaigner must report one joined order, the single bid made above.
        PayFlow.waitFor(() -> bids.get() != null && bids.get().get(0).getJoiningOrderNum() == 1);
    }

    /** What the map holds (the AMap stand-in keeps its markers and lines in "overlays"). */
    static List<?> overlays(AMap map) {
        try {
            // Reads AMap's private "overlays" field; a missing field or refused access becomes an
            // AssertionError so the test fails at this point.
            Field f = AMap.class.getDeclaredField("overlays");
            f.setAccessible(true);
            return (List<?>) f.get(map);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Neither screen nor the app started anything (no JoiningMsgActivity). */
    static void nothingStarted(TaskDetailsPosiActivity details) {
        // Orders.started checks the activity's next started intent and falls back to the
        // application's, so null means neither started a screen.
        assertNull(Orders.started(details));
    }

    @Test
    public void lowCreditOfflineWithoutIdentityAndOwnTasksTakeNoBid() {
        // a user rated one star on an earlier task has a credit score of 20, below the 40 needed
        StandIn.Peer publisher = Orders.user(), rated = Orders.user();
        // The earlier task gives the rated user an order that can carry a rating.
        String earlier = Orders.task(publisher, "旧任务", 0, 5, 1, 1);
        String old = Orders.bid(rated, earlier, "好的");
        // The three PUTs move that order through s 2, 7 and 8, alternating publisher and bidder as
        // the choose and hand-in steps do in PublisherTest; cr 1 is the rating field that
        // PublisherTest sets to 5 through the rating bar.
        publisher.call("PUT", "/document/task_order/" + old, StandIn.json("doc", StandIn.json("s", 2)));
        rated.call("PUT", "/document/task_order/" + old, StandIn.json("doc", StandIn.json("s", 7)));
        publisher.call("PUT", "/document/task_order/" + old, StandIn.json("doc", StandIn.json("s", 8, "cr", 1)));
        Orders.task(publisher, "线上翻译", 0, 20, 1, 1);
        PayFlow.login(rated);
        TaskDetailsPosiActivity details = openFromHome("线上翻译");
        details.findViewById(R.id.act_task_details_posi_commit_btn).performClick();
        // The refusal is checked straight after the click, with no wait, and nothing may have been
        // started.
        assertEquals("信誉值过低，无法接单", ShadowToast.getTextOfLatestToast());
        nothingStarted(details);

        // an offline task (ol 0) needs an authenticated identity: the popup offers 去认证 instead
        Orders.task(publisher, "线下搬运", 0, 20, 1, 0);
        // A freshly signed-up user has no identity on file, so only the identity check can stop
        // this bid.
        PayFlow.login(Orders.user());
        TaskDetailsPosiActivity offline = openFromHome("线下搬运");
        offline.findViewById(R.id.act_task_details_posi_commit_btn).performClick();
        assertTrue(Orders.popupShows("身份未认证！"));
        nothingStarted(offline);

        // the publisher's own task: the server refuses the bid
        PayFlow.login(publisher);
        TaskDetailsPosiActivity own = openFromHome("线上翻译");
        own.findViewById(R.id.act_task_details_posi_commit_btn).performClick();
        // The app lets its own publisher reach the message screen; only the server's answer
        // refuses the bid.
        JoiningMsgActivity joining = Orders.next(own, JoiningMsgActivity.class);
        ((EditText) joining.findViewById(R.id.act_joining_msg_edit)).setText("自己接");
        joining.findViewById(R.id.act_joining_msg_commit_btn).performClick();
        PayFlow.waitFor(() -> "接单失败".equals(ShadowToast.getTextOfLatestToast()));
        // After the failure toast the message screen stays open, unlike the successful bid above.
        assertFalse(joining.isFinishing());
    }
}
