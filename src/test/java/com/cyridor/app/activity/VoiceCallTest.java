package com.cyridor.app.activity;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioRecord;
import android.os.Looper;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.cyridor.app.R;
import com.cyridor.app.activity.message.ChatActivity;
import com.cyridor.app.activity.message.ChatTest;
import com.cyridor.app.activity.message.PTCallActivity;
import com.cyridor.app.activity.pay.PayFlow;
import com.cyridor.app.model.PTProfile;
import com.cyridor.app.utils.Pwdmd5Utils;
import com.zenmeza.android.sdk.SipPeer;
import com.zenmeza.android.sdk.manager.PTCallManager;
import com.zenmeza.android.sdk.manager.PTChatManager;
import com.zenmeza.android.sdk.model.PTChat;
import com.zenmeza.android.sdk.model.message.PTChatMessage;
import com.zenmeza.baas.android.HubUser;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import standin.StandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Voice calls between the app's user and a second user (SipPeer, a second phone's MQTT session)
 * through the stand-in server: a call from the chat's option 0, a call that comes in through
 * TimeApplication's call callback, and a call to a busy user.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = VoiceCallTest.Recorder.class)
public class VoiceCallTest {
    /** The phone's recorder: Robolectric's gives stereo 16-bit a minimal buffer that is no whole frame. */
    @Implements(AudioRecord.class)
    public static class Recorder {
        @Implementation
        protected static int native_get_min_buff_size(int sampleRate, int channels, int format) {
            return sampleRate / 10 * channels * 2;
        }
    }

    private static int phones = 0;
    private StandIn.Peer me;
    private SipPeer peer;

    @BeforeClass
    public static void server() {
        StandIn.server();
    }

    @Before
    public void setUp() throws Exception {
        Screens.installedApp();
        // the phone's ringtones play on a device player
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions("android.permission.RECORD_AUDIO", "android.permission.WRITE_EXTERNAL_STORAGE");
        long base = 13600000000L + System.nanoTime() % 1000000 * 10;
        String phone = String.valueOf(base + phones++);
        me = StandIn.signUp(phone, Pwdmd5Utils.md5("abc123"));
        peer = new SipPeer(StandIn.signUp(String.valueOf(base + phones++), "abc123"), me.name);
        LoginActivity login = Screens.openLogin();
        LoginTest.typeAndLogin(login, phone, "abc123");
        Screens.next(login, MainActivity.class);
        assertTrue(PTChatManager.getInstance(app).isConnected());
    }

    @After
    public void tearDown() throws Exception {
        peer.disconnect();
        Screens.uninstall();
    }

    /** The chat with the peer as MyselfInfoActivity's chat button opens it; option 0 calls. */
    private PTCallActivity callFromChat() {
        Intent it = new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class);
        it.putExtra("username", "对方");
        it.putExtra("userId", peer.user.name);
        it.putExtra("useravator", "");
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, it).setup().get();
        GridView options = chat.findViewById(R.id.gv_chat_function);
        options.performItemClick(options.getAdapter().getView(0, null, options), 0, 0);
        return PayFlow.next(chat, PTCallActivity.class);
    }

    /** The call screen that TimeApplication's call callback starts from the application. */
    private static PTCallActivity openedByTheApp() {
        Application app = RuntimeEnvironment.getApplication();
        Intent call = PayFlow.waitFor(() -> {
            Intent i = shadowOf(app).getNextStartedActivity();
            return i != null && i.getComponent() != null
                    && PTCallActivity.class.getName().equals(i.getComponent().getClassName()) ? i : null;
        });
        return Robolectric.buildActivity(PTCallActivity.class, call).setup().get();
    }

    private static String status(PTCallActivity call) {
        return ((TextView) call.findViewById(R.id.connection_status_title)).getText().toString();
    }

    /** The call record that reached the peer. */
    private JSONObject recordAtPeer() {
        return PayFlow.waitFor(() -> peer.chat.isEmpty() ? null : peer.chat.get(0)).optJSONObject("ext");
    }

    @Test
    public void callFromTheChatConnectsAndHangsUpWithTheCallStored() throws Exception {
        PTCallActivity call = callFromChat();
        assertEquals(call.getString(R.string.sip_status_Calling), status(call));
        String connected = call.getString(R.string.sip_status_Connected);
        // the ICE candidates may reach the peer after the screen says connected
        PayFlow.waitFor(() -> connected.equals(status(call)) && peer.got("INVITE") && peer.got("SDP") && peer.got("ICE"));

        call.findViewById(R.id.btn_call_end).performClick();
        PayFlow.waitFor(() -> peer.got("BYE") && call.isFinishing());
        assertTrue(PTCallManager.getInstance(call).isIdleState());
        assertEquals(PTCallActivity.END_STATUS_CONNECTED, recordAtPeer().getInt(PTCallActivity.END_STATUS_KEY));
        PTChat chat = PTChatManager.getInstance(call).getchat(peer.user.name, null);
        PTChatMessage stored = chat.getLastMessage();
        assertEquals(PTChatMessage.BodyType.SIP_AUDIO, stored.getBodyType());
    }

    @Test
    public void incomingCallOpensTheScreenIsAnsweredAndEndsOnBye() throws Exception {
        String sipId = PTCallManager.generateUUID();
        peer.send("INVITE", sipId, null);
        PTCallActivity call = openedByTheApp();
        assertEquals(call.getString(R.string.sip_status_incoming_call), status(call));
        PayFlow.waitFor(() -> peer.got("ACK"));

        call.findViewById(R.id.btn_accept).performClick();
        String connected = call.getString(R.string.sip_status_Connected);
        // the app answers the peer's offer
        PayFlow.waitFor(() -> connected.equals(status(call)) && peer.got("SDP"));

        peer.send("BYE", sipId, null);
        PayFlow.waitFor(call::isFinishing);
        assertTrue(PTCallManager.getInstance(call).isIdleState());
    }

    @Test
    public void callToABusyUserEndsWithBusy() throws Exception {
        peer.busy = true;
        PTCallActivity call = callFromChat();
        // the busy reply once the call screen is in front (a reply before it ends the call without a dialog)
        PayFlow.waitFor(() -> peer.got("INVITE"));
        peer.send("BUSY", peer.sip.get(0).getSipID(), null);
        String busy = call.getString(R.string.sip_error_user_is_busy);
        // the busy dialog, once it is the latest one shown
        AlertDialog dialog = PayFlow.waitFor(() -> {
            AlertDialog shown = (AlertDialog) ShadowDialog.getLatestDialog();
            CharSequence message = shown == null ? null : shadowOf(shown).getMessage();
            return message != null && message.toString().contains(busy) ? shown : null;
        });

        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        PayFlow.waitFor(call::isFinishing);
        assertEquals(PTCallActivity.END_STATUS_BUSY, recordAtPeer().getInt(PTCallActivity.END_STATUS_KEY));
    }

    /**
     * The call-billing rule: in a chat the user opened paid, a call from CallBillingActivity at the callee's
     * per-minute fee (_csfee) gets the whole minutes balance / fee buys, and hangs up by itself after them.
     */
    @Test
    @Config(instrumentedPackages = "com.cyridor.app.activity.message.PTCallActivity") // its clock is the looper's
    public void aPaidCallHangsUpOnceTheBalanceIsSpent() throws Exception {
        peer.user.call("PUT", "/user/me", StandIn.json("scopes",
                StandIn.json("PUBLIC", StandIn.json(PTProfile.KeyCallFee, 2.0))));
        StandIn.server().credit(me.name, 3);
        Boolean[] refreshed = new Boolean[1];
        HubUser.current().refresh(result -> refreshed[0] = result.isSuccess());
        PayFlow.waitFor(() -> refreshed[0]);
        // heart mode opened from the chat's fee picker at its first fee
        Intent it = new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class).putExtra("userId", peer.user.name);
        ChatActivity chat = ChatTest.openWithItsFeeKnown(it);
        chat.findViewById(R.id.fl_chat_fee).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.chat_msg_pay_picker_done).performClick();
        PayFlow.waitFor(() -> "成功开启带心意模式".equals(ShadowToast.getTextOfLatestToast()));

        // the intent FragmentNews builds for a row of its call list
        Intent intent = new Intent().putExtra("belonging", "").putExtra("userId", peer.user.name);
        CallBillingActivity billing = Robolectric.buildActivity(CallBillingActivity.class, intent).setup().get();
        TextView price = billing.findViewById(R.id.price_per_msg);
        PayFlow.waitFor(() -> price.getText().toString().startsWith("¥"));
        billing.findViewById(R.id.btn_call).performClick();
        assertEquals("1", ((TextView) billing.findViewById(R.id.hint_few_money_2_can_call)).getText().toString());
        billing.findViewById(R.id.alert_btn_right).performClick();
        PTCallActivity call = PayFlow.next(billing, PTCallActivity.class);
        String connected = call.getString(R.string.sip_status_Connected);
        PayFlow.waitFor(() -> connected.equals(status(call)));

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        PayFlow.waitFor(() -> peer.got("BYE") && call.isFinishing());
        // the peer's first message is the heart-mode push; the call record follows
        JSONObject record = PayFlow.waitFor(() -> peer.chat.size() < 2 ? null : peer.chat.get(1)).optJSONObject("ext");
        assertTrue(record.optBoolean(PTCallActivity.END_NOT_ENOUGH_MONEY_KEY));
    }

    /** After that call the caller's chat lists its record as a text row giving the reason. */
    @Test
    @Config(instrumentedPackages = "com.cyridor.app.activity.message.PTCallActivity")
    public void theCallEndedForLackOfMoneyShowsInTheCallersChat() throws Exception {
        aPaidCallHangsUpOnceTheBalanceIsSpent();
        Intent it = new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class).putExtra("userId", peer.user.name);
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, it).setup().get();
        ListView list = chat.findViewById(R.id.lv_chat_mesaage);
        int last = list.getAdapter().getCount() - 1;
        assertEquals(PTChatMessage.BodyType.SIP_AUDIO, ((PTChatMessage) list.getAdapter().getItem(last)).getBodyType());
        TextView row = list.getAdapter().getView(last, null, list).findViewById(R.id.tv_chatcontent);
        assertEquals(chat.getString(R.string.account_balance_is_not_enough), row.getText().toString());
    }
}
