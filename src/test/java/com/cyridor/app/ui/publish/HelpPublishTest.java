/*
 * Exercises the help request screens against the StandIn server. One test fills in the place, tag,
 * text and fee, steps through the validation presses of btn_publish and publishes. It then checks
 * the stored document's addr and p, and has a second user apply through ApplyHelpActivity before
 * reading back that user's one petition. The other test adds five photos through the picker,
 * removes one and adds again to check that the add tile returns. HelpPublishActivity's help
 * service is static, so each test clears it before building the screen.
 */
package com.cyridor.app.ui.publish;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.cyridor.app.R;
import com.cyridor.app.activity.pay.PayFlow;
import com.cyridor.app.ui.help.ApplyHelpActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.DeviceImages;
import standin.StandIn;

import static com.cyridor.app.activity.pay.PayFlow.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A help request is published with its place, time and fee; a second user applies to it. */
@RunWith(RobolectricTestRunner.class)
public class HelpPublishTest {

    @BeforeClass
    public static void server() {
        StandIn.server();
    }

    @Test
    public void publishedHelpRequestGetsAnApplication() {
        StandIn.Peer me = PayFlow.signedIn("13800000186", 0);
        // as PublishManagementActivity.publish() opens it on the help tab
        HelpPublishActivity.setHelpService(null);
        HelpPublishActivity publish = Robolectric.buildActivity(HelpPublishActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), HelpPublishActivity.class)).setup().get();
        type(publish, R.id.search_key, "中关村大街1号");
        // the first press takes the place; the form is checked on the next
        publish.findViewById(R.id.btn_publish).performClick();
        type(publish, R.id.input_tag, "搬书");
        type(publish, R.id.input_des, "帮忙把两箱书搬到三楼");
        type(publish, R.id.input_fee, "30");
        publish.findViewById(R.id.btn_publish).performClick();
        // With no service time set, the second press leaves the screen open.
        assertTrue(!publish.isFinishing());
        publish.findViewById(R.id.btn_set_service_time).performClick();
        // Accepting the time picker unchanged supplies the service time the form lacked.
        publish.findViewById(R.id.time_picker_btn_done).performClick();
        publish.findViewById(R.id.btn_publish).performClick();
        PayFlow.waitFor(publish::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(publish).getResultCode());
        // After publishing, the static help service holds the saved request, and its id is used to
        // read the request back.
        String helpId = HelpPublishActivity.getHelpService().getId();
        JSONObject help = me.call("GET", "/document/help/" + helpId, null).optJSONObject("data");
        assertEquals("中关村大街1号", help.optString("addr"));
        // The fee typed as 30 is stored as p.
        assertEquals(30.0, help.optDouble("p"), 0.001);

        StandIn.Peer helper = StandIn.signUp("13800000187", "pw-helper");
        // Switches the app's session to the helper, whose petitions are read below.
        PayFlow.login(helper);
        // as HelpServiceActivity's "apply" opens it
        ApplyHelpActivity apply = Robolectric.buildActivity(ApplyHelpActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ApplyHelpActivity.class)
                        .putExtra("KeyPrice", 30.0).putExtra("KeyHelpID", helpId)).setup().get();
        // The extras carry the price and the help id that the petition must point to.
        type(apply, R.id.input_des, "我下午有空");
        apply.findViewById(R.id.btn_apply).performClick();
        PayFlow.waitFor(apply::isFinishing);
        JSONArray mine = helper.call("GET", "/document/petition", null).optJSONArray("data");
        // The new helper has exactly one petition, pointing at the request by hid and holding the
        // typed text as d.
        assertEquals(1, mine.length());
        assertEquals(helpId, mine.optJSONObject(0).optString("hid"));
        assertEquals("我下午有空", mine.optJSONObject(0).optString("d"));
    }

    @Test
    public void removingOneOfFiveImagesBringsTheAddTileBack() throws Exception {
        PayFlow.signedIn("13800000188", 0);
        // as PublishManagementActivity.publish() opens it on the help tab
        HelpPublishActivity.setHelpService(null);
        HelpPublishActivity publish = Robolectric.buildActivity(HelpPublishActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), HelpPublishActivity.class)).setup().get();
        // DeviceImages.holding is given the photo's path before the picker opens.
        DeviceImages.holding(TimePublishTest.photo("books.jpg"));
        ViewGroup images = TimePublishTest.addImages(publish, 5);
        assertEquals(5, images.getChildCount());

        // one of the five removed: four images and the add tile, which adds a fifth again
        images.getChildAt(0).findViewById(R.id.remove).performClick();
        assertEquals(5, images.getChildCount());
        TimePublishTest.addImages(publish, 1);
        // The fifth child now shows the new image, with its add_layout hidden.
        assertEquals(View.GONE, images.getChildAt(4).findViewById(R.id.add_layout).getVisibility());
    }
}
