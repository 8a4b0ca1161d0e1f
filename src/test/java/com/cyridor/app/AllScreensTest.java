/*
 * Opens each activity listed in the app's manifest under Robolectric, with an empty intent and a
 * signed-in user. Only failures caused by missing resources, layouts or classes are collected;
 * other exceptions are ignored. The collected failures, joined by newlines, must equal the empty
 * string, so the assertion message lists every broken screen at once.
 */
package com.cyridor.app;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.view.InflateException;

import com.cyridor.app.activity.pay.PayFlow;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import standin.StandIn;

import static org.junit.Assert.assertEquals;

/** Every activity the manifest declares opens (no extras, a user signed in) without a missing resource or class. */
@RunWith(RobolectricTestRunner.class)
public class AllScreensTest {

    @BeforeClass
    public static void server() {
        StandIn.server();
    }

    @Test
    public void everyDeclaredScreenOpens() throws Exception {
        PayFlow.signedIn("13800000170", 0);
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        List<String> failed = new ArrayList<>();
        for (ActivityInfo info : pm.getPackageInfo("com.cyridor.app", PackageManager.GET_ACTIVITIES).activities) {
            try {
                // A manifest entry whose class is missing or is not an Activity throws here and is
                // counted as a failure too.
                Class<? extends Activity> c = Class.forName(info.name).asSubclass(Activity.class);
                Robolectric.buildActivity(c, new Intent()).setup();
            } catch (Throwable t) {
                // a screen that needs extras may fail otherwise; only missing parts count
                for (Throwable e = t; e != null; e = e.getCause()) {
                    // A matching error anywhere in the cause chain counts, and each screen is
                    // recorded once.
                    if (e instanceof Resources.NotFoundException || e instanceof InflateException
                            || e instanceof LinkageError || e instanceof ClassNotFoundException
                            || e instanceof ClassCastException) {
                        failed.add(info.name + ": " + e);
                        break;
                    }
                }
            }
        }
        assertEquals("", String.join("\n", failed));
    }
}
