package com.cyridor.app.activity;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;

import standin.StandIn;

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
}
