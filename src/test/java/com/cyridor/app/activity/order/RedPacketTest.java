/*
 * Robolectric tests that grab red packets through TaskDetailsRedActivity and check the result on
 * the server and in MyRedpacketActivity. Every wait goes through PayFlow.waitFor, which steps the
 * main looper 100 ms per poll until its supplier gives a value that is neither null nor false.
 * PayFlow.login switches the user the app acts for, so each screen is built after the login of the
 * user it should belong to. The first test checks one grab per user and both users' lists; the
 * second checks that three grabs share out the whole sum and that late or expired grabs pay
 * nothing.
 */
package com.cyridor.app.activity.order;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.cyridor.app.R;
import com.cyridor.app.activity.InstalledApp;
import com.cyridor.app.activity.myself.MyRedpacketActivity;
import com.cyridor.app.activity.pay.PayFlow;
import com.cyridor.app.fragment.FragmentReceiveRedpacket;
import com.cyridor.app.fragment.FragmentSendRedpacket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import standin.StandIn;

/**
 * A user grabs a red packet from the home list once; the money reaches the wallet and both sides'
 * red-packet lists (MyRedpacketActivity) show it. The packet's money is split over its count.
 */
@RunWith(RobolectricTestRunner.class)
public class RedPacketTest extends InstalledApp {
    /** Taps the grab image once its 6 s countdown is over; the toast or the popup follows. */
    static void grab(TaskDetailsRedActivity screen) {
        // Moves the looper's virtual clock 6 s ahead and runs whatever falls due, so the countdown
        // has passed before the click without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        screen.findViewById(R.id.act_task_details_red_logo).performClick();
    }

    /** The intent FragmentMainPosition starts the red packet's details with for a packet of someone else's. */
    static TaskDetailsRedActivity open(String id) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TaskDetailsRedActivity.class);
        intent.putExtra("id", id);
        intent.putExtra("state", 0);
        // setup() takes the activity through create, start and resume, so its views can be clicked
        // at once.
        TaskDetailsRedActivity screen = Robolectric.buildActivity(TaskDetailsRedActivity.class, intent).setup().get();
        // Polls until the screen's order field is non-null, so the caller grabs only on a loaded
        // packet.
        PayFlow.waitFor(() -> screen.order);
        return screen;
    }

    /**
     * Built anew on each call, so it shows whichever user signed in last; the sender's view at the
     * end relies on this.
     */
    static MyRedpacketActivity myRedpackets() {
        // MyselfFragment's "我的红包" row starts it with page 0
        return Robolectric.buildActivity(MyRedpacketActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MyRedpacketActivity.class).putExtra("page", 0)).setup().get();
    }

    @Test
    public void packetIsGrabbedOnceAndListedOnBothSides() {
        StandIn.Peer sender = Orders.user();
        Orders.task(sender, "新店开业红包", 1, 10, 3, 1);
        StandIn.Peer me = Orders.user();
        // Signing in as me makes the grab count for a user other than the sender.
        PayFlow.login(me);

        TaskDetailsRedActivity screen = Orders.openFromHome("新店开业红包", TaskDetailsRedActivity.class);
        PayFlow.waitFor(() -> screen.order);
        grab(screen);
        // The supplier gives null until the balance is positive, so waitFor returns the first
        // positive balance it sees.
        double got = PayFlow.waitFor(() -> PayFlow.wallet(me) > 0 ? PayFlow.wallet(me) : null);
        // One grab takes a share, neither nothing nor the whole 10.
        assertTrue(got > 0 && got < 10);
        grab(screen);
        // The same screen is clicked again; the wait ends only on the repeated-grab toast, and the
        // wallet must still equal the first share.
        PayFlow.waitFor(() -> " 该用户已经领取过".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(got, PayFlow.wallet(me), 0.001);

        MyRedpacketActivity mine = myRedpackets();
        View received = PayFlow.waitFor(() -> Orders.tab(mine, FragmentReceiveRedpacket.class));
        PayFlow.waitFor(() -> "共收到1个红包".equals(((TextView) received.findViewById(R.id.fragment_receive_redpacket_num)).getText().toString()));
        // Two-decimal form of the share, e.g. got = 2.5 is shown as "2.50".
        assertEquals(String.format("%.2f", got), ((TextView) received.findViewById(R.id.fragment_receive_redpacket_totalmoney)).getText().toString());
        // String.valueOf prints the plain double, e.g. 2.5 as "2.5", unlike the total above.
        assertNotNull(PayFlow.waitFor(() -> Orders.row(received, String.valueOf(got))));

        PayFlow.login(sender);
        MyRedpacketActivity theirs = myRedpackets();
        theirs.findViewById(R.id.act_my_redpacket_fc_tv).performClick();
        View sent = PayFlow.waitFor(() -> Orders.tab(theirs, FragmentSendRedpacket.class));
        // The sent tab's count uses the same view id as the received tab's.
        PayFlow.waitFor(() -> "共发出1个红包".equals(((TextView) sent.findViewById(R.id.fragment_receive_redpacket_num)).getText().toString()));
        assertNotNull(PayFlow.waitFor(() -> Orders.row(sent, "10.00元")));
    }

    @Test
    public void moneyIsSplitOverTheCountAndLateGrabsAreRefused() {
        StandIn.Peer sender = Orders.user();
        String id = Orders.task(sender, "三个红包", 1, 10, 3, 1);
        double sum = 0;
        // Each round signs in a new user, so every grab comes from a distinct user.
        for (int i = 0; i < 3; i++) {
            StandIn.Peer p = Orders.user();
            PayFlow.login(p);
            grab(open(id));
            double got = PayFlow.waitFor(() -> PayFlow.wallet(p) > 0 ? PayFlow.wallet(p) : null);
            sum += got;
        }
        // The three shares add up to 10, within 0.001 for rounding of doubles.
        assertEquals(10.0, sum, 0.001);

        StandIn.Peer late = Orders.user();
        PayFlow.login(late);
        grab(open(id));
        PayFlow.waitFor(() -> " 红包已领完".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, PayFlow.wallet(late), 0.001);

        // a packet past its end time gives nothing
        String expired = Orders.task(sender, "过期红包", 1, 5, 2, 1);
        // The owner moves exp_ts, in epoch milliseconds, one second into the past.
        sender.call("PUT", "/document/task/" + expired, StandIn.json("doc", StandIn.json("exp_ts", System.currentTimeMillis() - 1000)));
        // Still signed in as the late user, so the check below reads the same zero wallet.
        grab(open(expired));
        PayFlow.waitFor(() -> " 红包已过期".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, PayFlow.wallet(late), 0.001);
    }
}
