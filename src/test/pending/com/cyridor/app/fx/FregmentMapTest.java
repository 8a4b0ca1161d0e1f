package com.cyridor.app.fx;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.cyridor.app.DemoApplication;
import com.cyridor.app.R;
import com.cyridor.app.activity.MainActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandIn;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * D2: the map of time and help services, hosted by the home screen, lists the services and the help
 * requests published near the device's position.
 */
@RunWith(RobolectricTestRunner.class)
public class FregmentMapTest {
    private static final double LAT = 30.2741, LNG = 120.1551;

    @BeforeClass
    public static void server() {
        StandIn.server();
    }

    @Test
    public void listsTheServicesAndHelpNearTheDevice() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(LAT);
        here.setLongitude(LNG);
        here.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);

        StandIn.Peer seller = Session.signUp("13900001621");
        seller.call("POST", "/document/service", StandIn.json("t", 1, "d", "陪跑", "p", 30, "s", 1,
                "lat", LAT + 0.001, "lng", LNG + 0.001, "ts", System.currentTimeMillis()));
        seller.call("POST", "/document/help", StandIn.json("d", "帮忙取快递", "p", 10, "s", 1,
                "lat", LAT - 0.001, "lng", LNG - 0.001, "ts", System.currentTimeMillis()));
        Session.signUp("13900001622");
        Session.logIn("13900001622");
        DemoApplication.getInstance().startLocation();
        assertTrue(StandIn.waitFor(() -> DemoApplication.getInstance().getGpsLatLng() != null
                && Math.abs(DemoApplication.getInstance().getGpsLatLng().latitude - LAT) < 0.01, 10000));

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        FregmentMap map = new FregmentMap();
        main.getSupportFragmentManager().beginTransaction().replace(R.id.fl_main_content, map).commitNow();
        RecyclerView list = (RecyclerView) map.getView().findViewById(R.id.id_recyclerview);
        TextView number = (TextView) map.getView().findViewById(R.id.number);
        assertTrue(StandIn.waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 1
                && "1".equals(number.getText().toString()), 15000));

        map.getView().findViewById(R.id.tv_help).performClick();
        assertTrue(StandIn.waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 1
                && "1".equals(number.getText().toString()), 15000));
    }
}
