/*
 * Exercises ComplaintActivity in three tests: a complaint with chat messages and a photo as
 * evidence, refusal when the reason or the description is missing, and the send button staying off
 * while the photo uploads. complaintAbout logs a fresh user in through the login screen and opens
 * the complaint screen with the partner's id as an extra. In the first test the partner publishes
 * two chat messages over MQTT, both are ticked in ChatMessagePickerActivity, and a photo is added
 * through pickFromAlbum; the saved complaint document and its image URL are then checked. The
 * picker and album activities are built from the started intents, and their results are handed
 * back with receiveResult.
 */
package com.cyridor.app.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.cyridor.app.R;
import com.cyridor.app.activity.message.ChatMessagePickerActivity;
import com.cyridor.app.activity.message.ComplaintActivity;
import com.cyridor.app.photoalbum.PickOrTakeImageActivity;
import com.zenmeza.android.sdk.manager.PTChatManager;
import com.zenmeza.android.sdk.model.PTChat;
import com.zenmeza.android.sdk.model.message.PTChatMessage;
import com.zenmeza.baas.android.HubDocument;
import com.zenmeza.baas.android.HubResult;
import com.zenmeza.baas.android.HubUser;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import standin.StandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Complaining about a chat partner, with picked chat messages and a photo as evidence. */
@RunWith(RobolectricTestRunner.class)
public class ComplaintTest extends InstalledApp {
    /**
     * Starts from the nanosecond clock modulo 10000 and grows by one for each phone, so the
     * numbers differ between runs and between tests; e.g. 42 formats to 13901000042.
     */
    private static int seq = (int) (System.nanoTime() % 10000);

    /** Logs a new user in from the start; the screen ChatActivity's option 6 opens for the partner. */
    private static ComplaintActivity complaintAbout(String me, String partner) {
        Screens.knownUser(me, "abc123");
        LoginActivity login = Screens.openLogin();
        LoginTest.typeAndLogin(login, me, "abc123");
        MainActivity main = Screens.next(login, MainActivity.class);
        Intent intent = new Intent(main, ComplaintActivity.class);
        // The partner's name goes under the "complaint_userID" extra.
        intent.putExtra("complaint_userID", partner);
        return Robolectric.buildActivity(ComplaintActivity.class, intent).setup().get();
    }

    @Test
    public void complaintWithPickedMessagesAndPhotoIsSaved() throws Exception {
        String me = String.format("1390100%04d", seq++);
        StandIn.Peer partner = StandIn.signUp(String.format("1390200%04d", seq++), "abc123");
        ComplaintActivity screen = complaintAbout(me, partner.name);

        // the partner writes twice, from a second phone
        MqttClient phone = new MqttClient("tcp://127.0.0.1:" + StandIn.server().port(), partner.name, new MemoryPersistence());
        MqttConnectOptions options = new MqttConnectOptions();
        options.setUserName(partner.name);
        options.setPassword(partner.token.toCharArray());
        phone.connect(options);
        for (String text : new String[]{"先转钱给我", "不转就别想拿到东西"}) {
            // The message is addressed to the app's user, and its sender is set to the partner, so
            // it arrives as the partner's message.
            PTChatMessage m = PTChatMessage.createTextMessage(me, text);
            m.setFrom(partner.name);
            // Published to "$USER/<me>/sub" with QoS 2 and not retained.
            phone.publish("$USER/" + me + "/sub", m.generateMessage().getBytes(StandardCharsets.UTF_8), 2, false);
        }
        phone.disconnect();
        PTChatManager chats = PTChatManager.getInstance(screen.getApplicationContext());
        // Waits until the app's chat store holds both messages, so that the picker later lists two
        // rows.
        Screens.waitFor(() -> {
            PTChat chat = chats.getchat(partner.name, null);
            return chat != null && chat.getMsgCount() == 2;
        });

        ((EditText) screen.findViewById(R.id.et_complaint_content)).setText("对方要我先转钱");
        // Ticks the cheat reason; the saved document's "r" is checked against its text below.
        screen.findViewById(R.id.cb_cheat).performClick();

        // evidence: both messages, ticked in the picker
        screen.findViewById(R.id.rl_chat_record_evidence).performClick();
        // The evidence row starts the picker for a result; the test builds the picker itself from
        // that intent.
        ShadowActivity.IntentForResult pick = shadowOf(screen).getNextStartedActivityForResult();
        ChatMessagePickerActivity picker = Robolectric.buildActivity(ChatMessagePickerActivity.class, pick.intent).setup().get();
        ListView list = (ListView) picker.findViewById(R.id.list);
        for (int i = 0; i < 2; i++) {
            // Each row is built straight from the adapter, and its icon is clicked to tick that
            // message.
            list.getAdapter().getView(i, null, list).findViewById(R.id.btn_icon).performClick();
        }
        picker.findViewById(R.id.btn_done).performClick();
        // Hands the picker's result code and intent to the complaint screen, as if the picker had
        // returned.
        shadowOf(screen).receiveResult(pick.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());

        // and a photo from the album (PickOrTakeImageActivity answers 66 with the paths in "foid")
        pickFromAlbum(screen, "evidence.jpg");

        screen.findViewById(R.id.btn_complaint_send).performClick();
        // The screen finishes once the complaint has been sent.
        Screens.waitFor(screen::isFinishing);

        AtomicReference<HubResult<List<HubDocument>>> saved = new AtomicReference<>();
        HubDocument.fetchAll("complain", saved::set);
        Screens.waitFor(() -> saved.get() != null);
        HubDocument complaint = saved.get().value().get(0);
        assertEquals(HubUser.current().getName(), complaint.getString("uid"));
        assertEquals(partner.name, complaint.getString("oid"));
        assertEquals("欺诈", complaint.getString("r"));
        assertEquals("对方要我先转钱", complaint.getString("d"));
        assertEquals(2, complaint.getArray("msgs").size());
        // The stored image URL must answer HTTP 200, which shows that the photo was uploaded.
        HttpURLConnection image = (HttpURLConnection) new URL(complaint.getString("img")).openConnection();
        assertEquals(200, image.getResponseCode());
    }

    /** Chooses a photo, saved under the given name, from the album. */
    static void pickFromAlbum(ComplaintActivity screen, String name) throws Exception {
        screen.findViewById(R.id.rl_picture_evidence).performClick();
        ShadowActivity.IntentForResult album = shadowOf(screen).getNextStartedActivityForResult();
        // Checks that the album row starts PickOrTakeImageActivity.
        assertEquals(PickOrTakeImageActivity.class.getName(), album.intent.getComponent().getClassName());
        File photo = new File(screen.getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(photo)) {
            // Writes a 20×20 bitmap as a JPEG at quality 90 into the cache dir, so that a real
            // file is there to upload.
            Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        ArrayList<String> paths = new ArrayList<>();
        paths.add(photo.getPath());
        shadowOf(screen).receiveResult(album.intent, 66, new Intent().putStringArrayListExtra("foid", paths));
    }

    @Test
    public void complaintWithoutReasonOrContentIsRefused() {
        // This test needs no real partner account; it only checks the refusals.
        ComplaintActivity screen = complaintAbout(String.format("1390100%04d", seq++), "someone");
        ((EditText) screen.findViewById(R.id.et_complaint_content)).setText("对方骚扰我");
        // No reason is ticked yet, so the send is refused with the reason prompt, even though
        // content is typed.
        screen.findViewById(R.id.btn_complaint_send).performClick();
        assertEquals("请选择投诉原因", ShadowToast.getTextOfLatestToast());

        ((EditText) screen.findViewById(R.id.et_complaint_content)).setText("  ");
        screen.findViewById(R.id.cb_rumor).performClick();
        screen.findViewById(R.id.btn_complaint_send).performClick();
        assertEquals("请描述投诉内容", ShadowToast.getTextOfLatestToast());
        assertFalse(screen.isFinishing());
        // After a refusal the screen stays open and send can still be tapped.
        assertTrue(screen.findViewById(R.id.btn_complaint_send).isClickable());
    }

    @Test
    public void sendStaysOffWhileThePhotoUploads() throws Exception {
        ComplaintActivity screen = complaintAbout(String.format("1390100%04d", seq++), "someone");
        ((EditText) screen.findViewById(R.id.et_complaint_content)).setText("对方冒充客服");
        screen.findViewById(R.id.cb_cheat).performClick();
        pickFromAlbum(screen, "evidence2.jpg");

        screen.findViewById(R.id.btn_complaint_send).performClick();
        // a second tap during the upload would send the complaint twice
        assertFalse(screen.findViewById(R.id.btn_complaint_send).isClickable());
        // Once the upload ends, the complaint still goes through and the screen finishes.
        Screens.waitFor(screen::isFinishing);
    }
}
