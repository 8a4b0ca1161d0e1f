package com.cyridor.app.fragment;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cyridor.app.R;
import com.cyridor.app.TimeApplication;
import com.cyridor.app.activity.MainActivity;
import com.zenmeza.android.sdk.SdkSingletons;
import com.zenmeza.baas.android.HubHandler;
import com.zenmeza.baas.android.HubResult;
import com.zenmeza.baas.android.HubUser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.concurrent.atomic.AtomicReference;

import standin.StandIn;

/**
 * J5: after a real login the home map (MainActivity hosting FragmentMap) lists the tasks that the
 * stand-in server holds near the device position.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = HomeMapTest.App.class)
public class HomeMapTest {
    /** The app, with the stand-in server up before it starts (so its setting points there). */
    public static class App extends TimeApplication {
        @Override
        public void onCreate() {
            StandIn.server();
            super.onCreate();
        }
    }

    // 天安门附近
    static final double LAT = 39.9087, LNG = 116.3975;
    static int phoneSeq = (int) (System.nanoTime() % 100000);

    @Before
    public void setUp() {
        SdkSingletons.reset();
    }

    static String newPhone() {
        return String.format("139%08d", phoneSeq++);
    }

    /** Sets the device position that LocationManager (and so the location stand-in) reports. */
    static void setDevicePosition(double lat, double lng) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lng);
        l.setAccuracy(10);
        l.setTime(System.currentTimeMillis());
        shadowOf(lm).simulateLocation(l);
    }

    /** Logs the app in through the SDK as a newly signed-up user. */
    static StandIn.Peer loginNewUser() {
        String phone = newPhone();
        StandIn.Peer me = StandIn.signUp(phone, "secret1");
        final AtomicReference<HubResult<HubUser>> result = new AtomicReference<>();
        HubUser.withUserPhone(phone).setPassword("secret1").login(new HubHandler<HubUser>() {
            @Override
            public void handle(HubResult<HubUser> r) {
                result.set(r);
            }
        });
        assertTrue(StandIn.waitFor(() -> result.get() != null, 10000));
        assertTrue(result.get().isSuccess());
        return me;
    }

    /** A position task saved by another user, open (s = 1) and readable by everybody. */
    static void saveTask(StandIn.Peer author, String title, double lat, double lng) {
        author.call("POST", "/document/task", StandIn.json(
                "doc", StandIn.json("t", title, "d", "请帮忙", "cat", 0, "s", 1, "fee", 0, "total_fee", 0,
                        "lat", lat, "lng", lng, "l", StandIn.json("lat", lat, "lng", lng), "loc", "天安门",
                        "ol", 0, "ts", System.currentTimeMillis()),
                "acl", StandIn.json("anonymous", "READ")));
    }

    static boolean shows(View v, String text) {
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
        saveTask(other, "帮我取快递", LAT + 0.002, LNG + 0.002);
        saveTask(other, "远处的任务", LAT + 0.5, LNG);
        setDevicePosition(LAT, LNG);
        loginNewUser();

        final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        final AtomicReference<RecyclerView> list = new AtomicReference<>();
        assertTrue(StandIn.waitFor(() -> {
            list.set((RecyclerView) main.findViewById(R.id.fragment_main_position_recyclerview));
            if (list.get() == null) return false;
            list.get().measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
            list.get().layout(0, 0, 1080, 1920);
            return shows(list.get(), "帮我取快递");
        }, 15000));
        assertTrue(!shows(list.get(), "远处的任务"));
    }
}
