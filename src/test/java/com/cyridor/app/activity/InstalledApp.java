package com.cyridor.app.activity;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;

import org.robolectric.RuntimeEnvironment;

import standin.StandIn;

import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the screen tests: the stand-in server runs, the app is installed past its guide, and the
 * SDK's singletons go with each test's app.
 */
public abstract class InstalledApp {

    @BeforeClass
    public static void server() {
        StandIn.server();
    }

    @Before
    public void setUp() {
        Screens.installedApp();
    }

    @After
    public void tearDown() {
        Screens.uninstall();
    }

    public static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Allows location and sets the device position that LocationManager (and so the location stand-in) reports. */
    public static void setDevicePosition(double lat, double lng) {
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
}
