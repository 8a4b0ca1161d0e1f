/*
 * Checks the upper age bound of the nearby people filter against the StandIn server. Two users
 * near the device differ in birthday, nickname and position, and a fresh user logs in. After 40 is
 * entered as the maximum age, only the younger user stays in the 附近 list. It reuses HomeMapTest's
 * phone counter and its login, position and layout helpers.
 */
package com.cyridor.app.fragment;

import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.cyridor.app.R;
import com.cyridor.app.activity.InstalledApp;
import com.cyridor.app.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.StandIn;

/** The nearby filter's age range: the upper bound goes to the server as the maximum age. */
@RunWith(RobolectricTestRunner.class)
public class NearbyAgeFilterTest extends InstalledApp {

    @Test
    public void maximumAgeKeepsTheOlderPeopleOut() {
        StandIn.Peer older = StandIn.signUp(HomeMapTest.newPhone(), "secret2");
        StandIn.Peer younger = StandIn.signUp(HomeMapTest.newPhone(), "secret3");
        // Both users are about 110 m from the device; one birthday lies well over 40 years back
        // and the other well under.
        older.call("PUT", "/user/me", StandIn.json("scopes", StandIn.json("REGISTERED",
                StandIn.json("nickname", "老王", "b-day", "1970-05-01", "lat", HomeMapTest.LAT + 0.001, "lng", HomeMapTest.LNG))));
        younger.call("PUT", "/user/me", StandIn.json("scopes", StandIn.json("REGISTERED",
                StandIn.json("nickname", "小李", "b-day", "2000-05-01", "lat", HomeMapTest.LAT, "lng", HomeMapTest.LNG + 0.001))));
        HomeMapTest.setDevicePosition(HomeMapTest.LAT, HomeMapTest.LNG);
        HomeMapTest.loginNewUser();
        final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Not asserted: after 5 s the test goes on whether or not the map has a position.
        StandIn.waitFor(() -> FragmentMap.latitude != 0, 5000);
        main.findViewById(R.id.main_uppanel_dragview_fra_change_nearby).performClick();
        assertTrue(StandIn.waitFor(() -> HomeMapTest.listShows(main, R.id.fragment_main_nearby_recyclerview, "老王"), 15000));

        // 筛选: up to 40 years old
        main.findViewById(R.id.fragment_mian_nearby_screen_click_ll).performClick();
        // The age field exists only once the filter drawer is shown.
        assertTrue(StandIn.waitFor(() -> main.findViewById(R.id.nearby_screens_old_2_et) != null, 5000));
        ((EditText) main.findViewById(R.id.nearby_screens_old_2_et)).setText("40");
        main.findViewById(R.id.nearby_screens_commit_btn).performClick();

        // Both conditions must hold on one poll, so a list that is still reloading cannot pass.
        assertTrue(StandIn.waitFor(() -> HomeMapTest.listShows(main, R.id.fragment_main_nearby_recyclerview, "小李")
                && !HomeMapTest.listShows(main, R.id.fragment_main_nearby_recyclerview, "老王"), 15000));
    }
}
