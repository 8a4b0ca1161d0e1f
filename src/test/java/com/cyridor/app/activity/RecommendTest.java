package com.cyridor.app.activity;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.cyridor.app.R;
import com.cyridor.app.activity.pay.PayFlow;
import com.cyridor.app.model.PTTimeService;
import com.cyridor.app.ui.time.TimeServiceActivity;

import org.json.JSONArray;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.atomic.AtomicReference;

import standin.StandIn;

import static standin.StandIn.json;

/** A time service kept from its page shows in the recommended services with the server's data. */
@RunWith(RobolectricTestRunner.class)
public class RecommendTest {

    @BeforeClass
    public static void server() {
        StandIn.server();
    }

    @Test
    public void keptServiceShowsInTheRecommendedServices() {
        StandIn.Peer seller = StandIn.signUp("13800000180", "pw-seller");
        String id = seller.call("POST", "/document/service", json("doc", json("tag", "摄影指导", "t", "0",
                "d", "人像摄影", "p", 120.0, "st", new JSONArray(), "s", 0), "acl", json("anonymous", "READ")))
                .optJSONObject("data").optString("id");
        PayFlow.signedIn("13800000181", 0);
        AtomicReference<PTTimeService> service = new AtomicReference<>();
        // getServiceByID answers through its callback, so the service is held in an
        // AtomicReference and waitFor polls until it is set.
        PTTimeService.getServiceByID(id, service::set);
        PayFlow.waitFor(service::get);
        // as UserInfoDetails2Activity opens a seller's service
        TimeServiceActivity detail = Robolectric.buildActivity(TimeServiceActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), TimeServiceActivity.class)
                        .putExtra("KeyTimeService", service.get())).setup().get();
        // The favourite button is tapped only once it is shown.
        PayFlow.waitFor(() -> detail.findViewById(R.id.btn_favorite).isShown());
        detail.findViewById(R.id.btn_favorite).performClick();

        RecommendTimeServiceActivity recommended = Robolectric.buildActivity(RecommendTimeServiceActivity.class).setup().get();
        PayFlow.waitFor(() -> "1".equals(((TextView) recommended.findViewById(R.id.title_count)).getText().toString()));
        ListView list = (ListView) recommended.findViewById(R.id.list);
        // The first row is built straight from the adapter rather than read from laid-out
        // children, and its tag text must show the seller's data.
        PayFlow.waitFor(() -> "摄影指导".equals(((TextView) list.getAdapter().getView(0, null, list)
                .findViewById(R.id.tag)).getText().toString()));
    }
}
