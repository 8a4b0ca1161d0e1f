package com.cyridor.app.activity.order;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.TextView;

import com.cyridor.app.R;
import com.cyridor.app.activity.InstalledApp;
import com.cyridor.app.activity.MainActivity;
import com.cyridor.app.activity.pay.PayFlow;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import standin.StandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Drives the task and bid screens: tasks published on the server, the app's lists, the screens they start. */
final class Orders {
    static final double LAT = 30.2741, LNG = 120.1551;
    private static int seq = (int) (System.nanoTime() % 1000000);

    private Orders() {
    }

    static StandIn.Peer user() {
        return StandIn.signUp(String.format("137%08d", seq++), "secret1");
    }

    /** An open task (s = 1) of the author's near the test position, readable by everybody; its id. */
    static String task(StandIn.Peer author, String title, int cat, double fee, int count, int online) {
        JSONObject saved = author.call("POST", "/document/task", StandIn.json(
                "doc", StandIn.json("t", title, "d", "请帮忙做一件事，在西湖边，谢谢大家。", "cat", cat, "s", 0, "fee", cat == 1 ? 0 : fee,
                        "total_fee", cat == 1 ? fee : fee * count, "p_num", count, "lat", LAT + 0.001, "lng", LNG,
                        "l", StandIn.json("lat", LAT + 0.001, "lng", LNG), "loc", "西湖", "ol", online,
                        "exp_ts", System.currentTimeMillis() + 86400000L),
                "acl", StandIn.json("anonymous", "READ"))).optJSONObject("data");
        String id = saved.optString("id");
        double total = saved.optDouble("total_fee");
        if (total > 0) {
            StandIn.server().credit(author.name, total);
            author.call("PUT", "/user/me", StandIn.json("scopes", StandIn.json("PRIVATE", StandIn.json("_paypassword", "pp"))));
        }
        author.call("PUT", "/document/task/" + id, StandIn.json("doc", StandIn.json("s", 1, "pwd", "pp")));
        return id;
    }

    /** The bids on a task as the publisher gets them (PTCampaigner.getTaskUser's {"t_id":…}). */
    static JSONArray bids(StandIn.Peer publisher, String taskId) {
        return publisher.call("GET", "/document/task_order?where=" + java.net.URLEncoder.encode("{\"t_id\":\"" + taskId + "\"}"), null)
                .optJSONArray("data");
    }

    /** From the home list (FragmentMainPosition) to the screen its row opens. */
    static <A extends Activity> A openFromHome(String title, Class<A> screen) {
        InstalledApp.setDevicePosition(LAT, LNG);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        View row = PayFlow.waitFor(() -> row(main.findViewById(R.id.fragment_main_position_recyclerview), title));
        row.performClick();
        return next(main, screen);
    }

    /** Taps the view with this id on the newest window that shows one (PopWindowUtil's popups). */
    static void tapPopup(int id) {
        WindowManagerGlobal windows = WindowManagerGlobal.getInstance();
        String[] names = windows.getViewRootNames();
        for (int i = names.length - 1; i >= 0; i--) {
            View v = windows.getRootView(names[i]).findViewById(id);
            if (v != null) {
                v.performClick();
                return;
            }
        }
        fail("no window shows " + id);
    }

    /** Whether a window (a screen or a PopWindowUtil popup) shows the text. */
    static boolean popupShows(String text) {
        WindowManagerGlobal windows = WindowManagerGlobal.getInstance();
        for (String name : windows.getViewRootNames()) {
            View root = windows.getRootView(name);
            if (find(root, text, null) != null) return true;
        }
        return false;
    }

    /** A bid on the task made by the user through the server (the other side of a job). */
    static String bid(StandIn.Peer bidder, String taskId, String msg) {
        return bidder.call("POST", "/document/task_order", StandIn.json("doc", StandIn.json("t_id", taskId, "c_id", bidder.name,
                "msg", msg, "s", 1, "ts", System.currentTimeMillis()), "acl", StandIn.json("anonymous", "READ")))
                .optJSONObject("data").optString("id");
    }

    static JSONObject doc(StandIn.Peer who, String coll, String id) {
        return who.call("GET", "/document/" + coll + "/" + id, null).optJSONObject("data");
    }

    /** Lays the view out (Robolectric draws nothing) so that lists bind their rows. */
    static void layout(View v) {
        v.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        v.layout(0, 0, 1080, 4000);
    }

    /** The innermost clickable view (or the list row) under root that shows the text, else null. */
    static View row(View root, String text) {
        layout(root);
        return find(root, text, null);
    }

    private static View find(View v, String text, View clickable) {
        if (v.isClickable() || v.getParent() instanceof android.support.v7.widget.RecyclerView) clickable = v;
        if (v instanceof TextView && ((TextView) v).getText().toString().contains(text)) return clickable == null ? v : clickable;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i), text, clickable);
                if (f != null) return f;
            }
        }
        return null;
    }

    /** The root view of the screen's tab fragment of this class. */
    static View tab(FragmentActivity screen, Class<? extends Fragment> type) {
        for (Fragment f : screen.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f) && f.getView() != null) return f.getView();
        }
        return null;
    }

    /** Waits for the activity (or the app's context, for NEW_TASK starts) to start the screen and opens it. */
    static <A extends Activity> A next(Activity from, Class<A> expected) {
        return PayFlow.next(from, expected);
    }

    static Intent started(Activity from) {
        Intent i = shadowOf(from).getNextStartedActivity();
        return i != null ? i : shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    static <A extends Activity> A build(Class<A> type, Intent intent) {
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }
}
