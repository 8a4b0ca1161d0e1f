/*
 * Runs the home screen end to end against the StandIn server. Each test signs up other users,
 * saves tasks or profiles at positions around a fixed point, sets the device position and logs a
 * fresh user in through the SDK. It then builds MainActivity and polls its lists until the
 * expected rows show. The helpers share a static phone counter, a recursive text search over view
 * trees and explicit measure/layout passes, because a list binds rows only once it is laid out.
 * The tests cover the nearby task list and its distance text, switching city through
 * ChangeCityActivity, the sex filter on the people list, and a followed user's task arriving by
 * push after a login from the splash screen.
 */
package com.cyridor.app.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.support.v7.widget.RecyclerView;
import android.widget.GridView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cyridor.app.R;
import com.cyridor.app.activity.ChangeCityActivity;
import com.cyridor.app.activity.InstalledApp;
import com.cyridor.app.activity.LoginActivity;
import com.cyridor.app.activity.MainActivity;
import com.cyridor.app.activity.SplashActivity;
import com.cyridor.app.activity.order.TaskDetailsPosiActivity;
import com.cyridor.app.activity.pay.PayFlow;
import com.cyridor.app.service.ChatMessageService;
import com.cyridor.app.utils.Pwdmd5Utils;
import com.zenmeza.android.sdk.manager.PTChatManager;
import com.zenmeza.baas.android.HubHandler;
import com.zenmeza.baas.android.HubResult;
import com.zenmeza.baas.android.HubUser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;
import org.json.JSONObject;
import org.robolectric.shadows.ShadowActivity;

import standin.StandIn;

/**
 * After a real login the home map (MainActivity hosting FragmentMap) lists the tasks that the
 * stand-in server holds near the device position.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeMapTest extends InstalledApp {
    // 天安门附近
    static final double LAT = 39.9087, LNG = 116.3975;
    /**
     * Seeded from the clock so that each run starts at a different number; the counter is static,
     * NearbyAgeFilterTest uses it too, and each newPhone call takes the next value.
     */
    static int phoneSeq = (int) (System.nanoTime() % 100000);

    static String newPhone() {
        // %08d pads the counter to eight digits after 139, e.g. 4207 gives 13900004207.
        return String.format("139%08d", phoneSeq++);
    }

    /** Logs the app in through the SDK as a newly signed-up user. */
    static StandIn.Peer loginNewUser() {
        String phone = newPhone();
        StandIn.Peer me = StandIn.signUp(phone, "secret1");
        // The SDK answers through a callback, so its result is passed out through an
        // AtomicReference and polled below.
        final AtomicReference<HubResult<HubUser>> result = new AtomicReference<>();
        HubUser.withUserPhone(phone).setPassword("secret1").login(new HubHandler<HubUser>() {
            @Override
            public void handle(HubResult<HubUser> r) {
                result.set(r);
            }
        });
        // Waits up to 10 s for the callback, after which the login must have succeeded; the tests
        // build MainActivity only after this returns.
        assertTrue(StandIn.waitFor(() -> result.get() != null, 10000));
        assertTrue(result.get().isSuccess());
        return me;
    }

    /** A position task saved by another user, open (s = 1) for an hour and readable by everybody; its id. */
    static String saveTask(StandIn.Peer author, String title, double lat, double lng) {
        // The position is sent both as top-level lat/lng and as the nested l object; exp_ts is
        // 3600000 ms, and the returned id is read from data.id of the server's answer.
        return author.call("POST", "/document/task", StandIn.json(
                "doc", StandIn.json("t", title, "d", "请帮忙", "cat", 0, "s", 1, "fee", 0, "total_fee", 0,
                        "lat", lat, "lng", lng, "l", StandIn.json("lat", lat, "lng", lng), "loc", "天安门",
                        "ol", 0, "ts", System.currentTimeMillis(), "exp_ts", 3600000),
                "acl", StandIn.json("anonymous", "READ"))).optJSONObject("data").optString("id");
    }

    static boolean shows(View v, String text) {
        // Matches only a TextView whose whole text equals the string, otherwise searches children
        // depth first; a partial match does not count.
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return true;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                if (shows(((ViewGroup) v).getChildAt(i), text)) return true;
            }
        }
        return false;
    }

    @Test
    public void nearbyTasksListShowsTaskSavedNearTheDevice() {
        StandIn.Peer other = StandIn.signUp(newPhone(), "secret2");
        // 0.002° in both directions is a couple of hundred metres, 0.5° of latitude is about 55
        // km, and 0.02° of latitude is about 2.22 km, the distance checked below.
        saveTask(other, "帮我取快递", LAT + 0.002, LNG + 0.002);
        saveTask(other, "远处的任务", LAT + 0.5, LNG);
        saveTask(other, "两公里外的任务", LAT + 0.02, LNG);
        // Set before login and before MainActivity is built.
        setDevicePosition(LAT, LNG);
        loginNewUser();

        final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        final AtomicReference<RecyclerView> list = new AtomicReference<>();
        // Polled for up to 15 s: the list fills asynchronously and RecyclerView binds rows only
        // during layout, so it is measured and laid out on every try.
        assertTrue(StandIn.waitFor(() -> {
            list.set((RecyclerView) main.findViewById(R.id.fragment_main_position_recyclerview));
            if (list.get() == null) return false;
            // tall enough for every row (the class's other tests add tasks nearer the device)
            list.get().measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(10000, View.MeasureSpec.EXACTLY));
            list.get().layout(0, 0, 1080, 10000);
            return shows(list.get(), "帮我取快递") && shows(list.get(), "两公里外的任务");
        }, 15000));
        // Checked only once both near tasks show, so the far task's absence cannot come from a
        // list that is still loading.
        assertTrue(!shows(list.get(), "远处的任务"));
        // the server's distance is in metres: 2224 m reads as kilometres
        assertTrue(shows(list.get(), "2.22km"));
    }

    /** Lays the screen out (Robolectric draws nothing) and tells whether the list with this id shows the text. */
    static boolean listShows(MainActivity main, int listId, String text) {
        // The decor view is laid out at 1080×1920 first so the containers above the list get
        // sizes, then the list itself; rows below 1920 px are not bound and their text is not
        // found.
        View root = main.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        View list = main.findViewById(listId);
        if (list == null) return false;
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return shows(list, text);
    }

    /** Finds the grid (of the city list) that holds the city, and taps it there. */
    static boolean tapCity(View v, String city) {
        if (v instanceof GridView) {
            GridView g = (GridView) v;
            // A grid's cells come from its adapter, so each is built with getView and checked for
            // the city; the first match is clicked with position and id both i.
            for (int i = 0; g.getAdapter() != null && i < g.getAdapter().getCount(); i++) {
                View cell = g.getAdapter().getView(i, null, g);
                if (shows(cell, city)) {
                    g.performItemClick(cell, i, i);
                    return true;
                }
            }
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                if (tapCity(((ViewGroup) v).getChildAt(i), city)) return true;
            }
        }
        return false;
    }

    @Test
    public void changingTheCityMovesTheMapAndItsTaskQuery() {
        StandIn.Peer other = StandIn.signUp(newPhone(), "secret2");
        // 0.001° north is about 110 m from the device; the second task lies far away at the 上海
        // coordinates.
        saveTask(other, "北京的任务", LAT + 0.001, LNG);
        saveTask(other, "上海的任务", 31.2330, 121.4730);
        setDevicePosition(LAT, LNG);
        loginNewUser();
        final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(StandIn.waitFor(() -> listShows(main, R.id.fragment_main_position_recyclerview, "北京的任务"), 15000));

        // the city row at the top opens the city list; choosing 上海 there returns it to the map
        main.findViewById(R.id.act_main_top_addr_layout).performClick();
        // MainActivity starts the city list for a result, so the started intent is taken from the
        // shadow and the city list is built from it by hand.
        ShadowActivity.IntentForResult next = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(ChangeCityActivity.class.getName(), next.intent.getComponent().getClassName());
        ChangeCityActivity cities = Robolectric.buildActivity(ChangeCityActivity.class, next.intent).setup().get();
        View root = cities.getWindow().getDecorView();
        // 20000 px tall so that the grid holding the city is laid out however far down it sits.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 20000);
        assertTrue(tapCity(root, "上海"));
        assertTrue(cities.isFinishing());
        // Hands the city list's result code and intent back to MainActivity by hand, since
        // Robolectric does not deliver them itself.
        shadowOf(main).receiveResult(next.intent, shadowOf(cities).getResultCode(), shadowOf(cities).getResultIntent());

        // The list must show the 上海 task and no longer the 北京 one, meaning the task query moved
        // with the map.
        assertTrue(StandIn.waitFor(() -> listShows(main, R.id.fragment_main_position_recyclerview, "上海的任务")
                && !listShows(main, R.id.fragment_main_position_recyclerview, "北京的任务"), 15000));
        // the city shown is the one found at the new map centre
        assertEquals("上海市", ((TextView) main.findViewById(R.id.act_main_top_addr_text)).getText().toString());
    }

    @Test
    public void filterNarrowsThePeopleNearby() {
        StandIn.Peer her = StandIn.signUp(newPhone(), "secret2");
        StandIn.Peer him = StandIn.signUp(newPhone(), "secret3");
        // Two users about 110 m from the device, one with gender 0 and one with gender 1; the
        // filter below keeps gender 0, labelled 女.
        her.call("PUT", "/user/me", StandIn.json("scopes", StandIn.json("REGISTERED",
                StandIn.json("nickname", "小红", "gender", 0, "lat", LAT + 0.001, "lng", LNG))));
        him.call("PUT", "/user/me", StandIn.json("scopes", StandIn.json("REGISTERED",
                StandIn.json("nickname", "小明", "gender", 1, "lat", LAT, "lng", LNG + 0.001))));
        setDevicePosition(LAT, LNG);
        loginNewUser();
        final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Waits for FragmentMap's static latitude to be set; the result is not asserted, so after
        // 5 s the test goes on either way.
        StandIn.waitFor(() -> FragmentMap.latitude != 0, 5000);

        // the 附近 tab lists both
        main.findViewById(R.id.main_uppanel_dragview_fra_change_nearby).performClick();
        assertTrue(StandIn.waitFor(() -> listShows(main, R.id.fragment_main_nearby_recyclerview, "小红")
                && listShows(main, R.id.fragment_main_nearby_recyclerview, "小明"), 15000));

        // 筛选 opens the right drawer with the filter; women only
        main.findViewById(R.id.fragment_mian_nearby_screen_click_ll).performClick();
        // The filter's views exist only once the drawer's content is in the activity, hence the
        // wait.
        assertTrue(StandIn.waitFor(() -> main.findViewById(R.id.nearby_screens_sex_0) != null, 5000));
        main.findViewById(R.id.nearby_screens_sex_0).performClick();
        main.findViewById(R.id.nearby_screens_commit_btn).performClick();

        assertTrue(StandIn.waitFor(() -> listShows(main, R.id.fragment_main_nearby_recyclerview, "小红")
                && !listShows(main, R.id.fragment_main_nearby_recyclerview, "小明"), 15000));
        assertEquals("女", ((TextView) main.findViewById(R.id.fragment_mian_nearby_screen_tj_text)).getText().toString());
    }

    /** A followed user publishes a task: the server's $#task push shows on the push tab, and a tap opens the task. */
    @Test
    public void aTaskPushedByAFollowedUserShowsOnThePushTabAndOpens() {
        StandIn.Peer other = StandIn.signUp(newPhone(), "secret2");
        other.call("PUT", "/user/me", StandIn.json("scopes", StandIn.json("REGISTERED", StandIn.json("nickname", "老周"))));
        String phone = newPhone();
        // The follower's stored password is the MD5 of secret1, while the login form below is
        // typed the plain secret1; the follow of other is posted from the follower's own session
        // before the app logs in.
        StandIn.signUp(phone, Pwdmd5Utils.md5("secret1")).call("POST", "/user/" + other.name + "/follow", new JSONObject());
        // from the app's start, signed in, with the chat service Android would run
        Application app = RuntimeEnvironment.getApplication();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Advances 3 s of main-looper time so that the splash screen's delayed work runs and moves
        // on to LoginActivity.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        LoginActivity login = PayFlow.next(splash, LoginActivity.class);
        ((EditText) login.findViewById(R.id.et_login_account)).setText(phone);
        ((EditText) login.findViewById(R.id.et_login_password)).setText("secret1");
        login.findViewById(R.id.btn_login).performClick();
        MainActivity main = PayFlow.next(login, MainActivity.class);
        // Robolectric records started services without running them; the wait returns the recorded
        // ChatMessageService intent and skips any other service started first.
        Intent service = PayFlow.waitFor(() -> {
            Intent i = shadowOf(app).getNextStartedService();
            return i != null && ChatMessageService.class.getName().equals(i.getComponent().getClassName()) ? i : null;
        });
        // Created and started by hand with flags 0 and start id 1, as Android would after
        // startService.
        Robolectric.buildService(ChatMessageService.class, service).create().startCommand(0, 1);
        // The task is saved only after the chat connection is up, so its push arrives while the
        // app is connected.
        PayFlow.waitFor(() -> PTChatManager.getInstance(app).isConnected());

        String task = saveTask(other, "关注的人的任务", LAT, LNG);
        main.findViewById(R.id.main_uppanel_dragview_fra_change_push).performClick();
        PayFlow.waitFor(() -> listShows(main, R.id.fragment_main_push_recyclerview, "关注的人的任务"));
        assertTrue(listShows(main, R.id.fragment_main_push_recyclerview, "老周"));
        ((RecyclerView) main.findViewById(R.id.fragment_main_push_recyclerview)).getChildAt(0).performClick();
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(TaskDetailsPosiActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(task, open.getStringExtra("id"));
        // Logs the shared chat manager out so that its connection does not carry into later tests.
        PTChatManager.getInstance(app).logout();
    }
}
