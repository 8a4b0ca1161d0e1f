package com.cyridor.app.activity;

import android.content.Intent;
import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import standin.StandIn;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * J25: the update check downloads the version's APK from the object store and refuses it when its signature is
 * not this app's (no installer is opened and the file is deleted). Parked until BaseAcivity and TimeApplication
 * compile.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingUpdateCheckTest {

    @Test
    public void refusesAnApkWhoseSignatureDoesNotMatch() throws Exception {
        String url = "http://127.0.0.1:" + StandIn.server().port() + "/timegift/update.apk";
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setRequestMethod("PUT");
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write("not a signed apk".getBytes("UTF-8"));
        }
        assertTrue(c.getResponseCode() == 200);

        SettingActivity setting = Robolectric.buildActivity(SettingActivity.class).setup().get();
        Shadows.shadowOf(setting).clearNextStartedActivities();
        setting.downloadDialog = new android.app.ProgressDialog(setting);
        setting.downloadApk(url, "9.9");
        File apk = new File(Environment.getExternalStorageDirectory(), "TimeApp9.9.apk");
        assertTrue(StandIn.waitFor(() -> setting.downloadDialog == null && !apk.exists(), 15000));
        Intent next = Shadows.shadowOf(setting).getNextStartedActivity();
        assertFalse(next != null && Intent.ACTION_VIEW.equals(next.getAction()));
    }
}
