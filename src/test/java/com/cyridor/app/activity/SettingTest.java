package com.cyridor.app.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import com.cyridor.app.R;
import com.cyridor.app.model.PTSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicReference;

import standin.StandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The settings reached from the home screen: message notifications (time_setting) and the update check. */
@RunWith(RobolectricTestRunner.class)
public class SettingTest extends InstalledApp {
    /**
     * Seeded from nanoTime modulo 10000 so that runs use different phones; the format pads it to
     * four digits, so 42 gives 13903000042.
     */
    private static int seq = (int) (System.nanoTime() % 10000);

    private static SettingActivity settings() {
        String phone = String.format("1390300%04d", seq++);
        Screens.knownUser(phone, "abc123");
        LoginActivity login = Screens.openLogin();
        LoginTest.typeAndLogin(login, phone, "abc123");
        return Screens.openSettings(Screens.next(login, MainActivity.class));
    }

    private static ActivityController<MessageNotifyActivity> openNotifications(SettingActivity settings) {
        settings.findViewById(R.id.rl_myself_message).performClick();
        // The next started intent is read once without waiting, which relies on the row click
        // starting the screen at once.
        Intent intent = shadowOf(settings).getNextStartedActivity();
        assertEquals(MessageNotifyActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<MessageNotifyActivity> screen = Robolectric.buildActivity(MessageNotifyActivity.class, intent).setup();
        View waiting = screen.get().findViewById(R.id.waiting);
        // The switches are read only after the screen's waiting view is gone.
        Screens.waitFor(() -> waiting.getVisibility() == View.GONE);
        return screen;
    }

    @Test
    public void notificationSoundSwitchedOffIsSavedAndReadBack() {
        SettingActivity settings = settings();
        ActivityController<MessageNotifyActivity> screen = openNotifications(settings);
        assertEquals(View.VISIBLE, screen.get().findViewById(R.id.switch_on3).getVisibility());
        screen.get().findViewById(R.id.switch_voice).performClick();
        // leaving the screen saves the settings
        screen.pause().stop().destroy();

        // Each poll fetches the settings afresh and waits up to 5 s for the callback; it passes
        // only when a stored record exists, is not newly created, and has the sound off.
        Screens.waitFor(() -> {
            AtomicReference<PTSettings> stored = new AtomicReference<>();
            PTSettings.fetchSettings(stored::set);
            StandIn.waitFor(() -> stored.get() != null, 5000);
            return stored.get() != null && !stored.get().isJustCreated() && !stored.get().isChatMsgNotificationSoundEnabled();
        });
        MessageNotifyActivity again = openNotifications(settings).get();
        // The reopened screen shows switch_off3 where switch_on3 was shown before, and switch_on
        // is still shown.
        assertEquals(View.VISIBLE, again.findViewById(R.id.switch_off3).getVisibility());
        assertEquals(View.VISIBLE, again.findViewById(R.id.switch_on).getVisibility());
    }

    private static AlertDialog dialogSaying(String message) {
        AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // Returns the latest alert dialog only when its message matches, and null otherwise, so
        // waitFor keeps polling until that dialog appears.
        return d != null && message.equals(String.valueOf(shadowOf(d).getMessage())) ? d : null;
    }

    /** Version 9.9 on the server, its file a 16-byte archive that is not signed as this app; its offer accepted. */
    private static SettingActivity offeredUpdateAccepted() throws Exception {
        String url = "http://127.0.0.1:" + StandIn.server().port() + "/timegift/TimeApp9.9.apk";
        HttpURLConnection put = (HttpURLConnection) new URL(url).openConnection();
        put.setRequestMethod("PUT");
        put.setDoOutput(true);
        try (OutputStream out = put.getOutputStream()) {
            out.write("not a signed apk".getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, put.getResponseCode());
        StandIn.signUp(String.format("1390400%04d", seq++), "abc123").call("POST", "/document/version", StandIn.json(
                "doc", StandIn.json("version", "9.9", "url", url, "s", "1"), "acl", StandIn.json("anonymous", "READ")));

        SettingActivity settings = settings();
        settings.findViewById(R.id.rl_myself_update).performClick();
        // The expected offer is the app's string resource formatted with the version.
        String offered = settings.getString(R.string.found_updated_app_alert, "9.9");
        AlertDialog offer = Screens.waitFor(() -> dialogSaying(offered));
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return settings;
    }

    @Test
    public void newerVersionIsOfferedAndAnApkNotSignedAsThisAppIsRefused() throws Exception {
        SettingActivity settings = offeredUpdateAccepted();

        String failed = settings.getString(R.string.dl_failed);
        AlertDialog refused = Screens.waitFor(() -> dialogSaying(failed));
        assertTrue(refused.isShowing());
        // the whole file came, and the signature check refused it
        assertTrue(ShadowDialog.getShownDialogs().stream()
                .anyMatch(d -> d instanceof ProgressDialog && ((ProgressDialog) d).getProgress() == 16));
        // The file must not be left in external storage, and no ACTION_VIEW intent may have been
        // started for it.
        assertFalse(new File(Environment.getExternalStorageDirectory(), "TimeApp9.9.apk").exists());
        Intent last = shadowOf(settings).getNextStartedActivity();
        assertFalse(last != null && Intent.ACTION_VIEW.equals(last.getAction()));
    }

    @Test
    public void theDownloadedUpdateIsCheckedInTheAppsOwnFolder() throws Exception {
        SettingActivity settings = offeredUpdateAccepted();
        // the click alone runs, which starts the download; its check waits on the main thread
        for (int i = 0; i < 100 && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog); i++) {
            // Stepping one task at a time, at most 100, stops as soon as the progress dialog
            // shows, before the queued check can run.
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        // the whole file has come and is not checked yet: it lies in the app's own folder
        File own = new File(settings.getCacheDir(), "TimeApp9.9.apk");
        // Polls the file's length for up to 10 s while the download runs in the background, since
        // the main looper is not idled here.
        for (long end = System.currentTimeMillis() + 10000; own.length() < 16 && System.currentTimeMillis() < end; ) {
            Thread.sleep(10);
        }
        assertEquals(16, own.length());
        assertFalse(new File(Environment.getExternalStorageDirectory(), "TimeApp9.9.apk").exists());
        // Idling now lets the queued check run, and it ends in the failure dialog.
        Screens.waitFor(() -> dialogSaying(settings.getString(R.string.dl_failed)));
    }
}
