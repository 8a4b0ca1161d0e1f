package com.cyridor.app.activity;

import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.cyridor.app.DemoApplication;
import com.cyridor.app.R;
import com.cyridor.app.fx.FregmentMap;
import com.cyridor.app.fx.others.HelpListAdapter;
import com.cyridor.app.fx.others.TimeListAdapter;
import com.cyridor.app.utils.Pwdmd5Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandIn;


/**
 * The map of time and help services, in the home screen's place for its map, lists the services and
 * the help requests published near the device's position.
 */
@RunWith(RobolectricTestRunner.class)
public class ServiceMapTest extends InstalledApp {
    private static final double LAT = 30.2741, LNG = 120.1551;

    @Test
    public void listsTheServicesAndHelpNearTheDevice() {
        // the user allows location and the phone knows where it is
        setDevicePosition(LAT, LNG);
        // the app took its first fix before the permission was given: locate again as DemoApplication does at its start
        DemoApplication.getInstance().startLocation();

        StandIn.Peer seller = StandIn.signUp("13900001621", Pwdmd5Utils.md5("abc123"));
        // published readable by everyone, as PTTimeService and PTHelpService save them
        seller.call("POST", "/document/service", StandIn.json("doc", StandIn.json("t", 1, "d", "陪跑", "p", 30, "s", 1,
                "lat", LAT + 0.001, "lng", LNG + 0.001, "ts", System.currentTimeMillis()), "acl", StandIn.json("anonymous", "READ")));
        seller.call("POST", "/document/help", StandIn.json("doc", StandIn.json("d", "帮忙取快递", "p", 10, "s", 1,
                "lat", LAT - 0.001, "lng", LNG - 0.001, "ts", System.currentTimeMillis()), "acl", StandIn.json("anonymous", "READ")));
        StandIn.signUp("13900001622", Pwdmd5Utils.md5("abc123"));
        MainActivity main = Screens.signIn("13900001622", "abc123");

        // the other version's main screen is missing: its map tab goes where the home screen holds its map
        FregmentMap map = new FregmentMap();
        main.getSupportFragmentManager().beginTransaction().replace(R.id.fl_main_content, map).commitNow();
        RecyclerView list = (RecyclerView) map.getView().findViewById(R.id.id_recyclerview);
        TextView number = (TextView) map.getView().findViewById(R.id.number);
        Screens.waitFor(() -> list.getAdapter() instanceof TimeListAdapter && list.getAdapter().getItemCount() == 1
                && "1".equals(number.getText().toString()));

        map.getView().findViewById(R.id.tv_help).performClick();
        Screens.waitFor(() -> list.getAdapter() instanceof HelpListAdapter && list.getAdapter().getItemCount() == 1
                && "1".equals(number.getText().toString()));
    }
}
