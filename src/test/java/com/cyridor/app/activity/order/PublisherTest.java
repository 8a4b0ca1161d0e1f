/*
 * Robolectric tests of a publisher handling tasks in MyPublishActivity's tabs. Each test sets up
 * tasks and bids through Orders' server calls and logs the publisher in. It then reopens
 * MyPublishActivity through myPublish, finds a task's row by tab and status, opens TaskCtrActivity
 * from it and acts there. The bidder's hand-in is played straight against the server with s 7.
 * Results are checked twice: in the screens' status texts and toasts, and in the orders and
 * wallets read back from the server. Each step waits until the screen shows the expected text,
 * because tabs and screens load after they open.
 */
package com.cyridor.app.activity.order;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.RatingBar;
import android.widget.TextView;

import com.cyridor.app.R;
import com.cyridor.app.activity.InstalledApp;
import com.cyridor.app.activity.pay.PayFlow;
import com.cyridor.app.fragment.FragmentMyPublishAccept;
import com.cyridor.app.fragment.FragmentMyPublishChoose;
import com.cyridor.app.fragment.FragmentMyPublishComplain;
import com.cyridor.app.fragment.FragmentMyPublishExecutory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Date;

import standin.StandIn;

/**
 * The publisher's tasks in MyPublishActivity's tabs: choose a bidder, accept the work and evaluate it;
 * appeal against submitted work; cancel an open task.
 */
@RunWith(RobolectricTestRunner.class)
public class PublisherTest extends InstalledApp {
    /** MyPublishActivity as MyselfFragment's "我的发布" row starts it (page 0). */
    static MyPublishActivity myPublish() {
        // A new activity each time, built with page 0; since the tabs reload only when the screen
        // is opened again, tests call this afresh after every server-side change.
        return Robolectric.buildActivity(MyPublishActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MyPublishActivity.class).putExtra("page", 0)).setup().get();
    }

    /** Opens the tab and waits for the task's row there, showing the status text. */
    static View row(MyPublishActivity mine, int tabId, Class<? extends Fragment> tab, String title, String status) {
        // Clicking the tab id switches MyPublishActivity to that tab before its fragment is
        // searched for.
        mine.findViewById(tabId).performClick();
        return PayFlow.waitFor(() -> {
            View v = Orders.tab(mine, tab);
            // The wait ends only when the tab's fragment has a view showing the status text and a
            // row with the title; if either is missing it returns null and the wait goes on, and
            // the row returned is the clickable one that Orders.row finds.
            return v != null && Orders.row(v, status) != null ? Orders.row(v, title) : null;
        });
    }

    /** From the task's row in the tab to its TaskCtrActivity, loaded. */
    static TaskCtrActivity open(MyPublishActivity mine, int tabId, Class<? extends Fragment> tab, String title, String status) {
        row(mine, tabId, tab, title, status).performClick();
        TaskCtrActivity ctr = Orders.next(mine, TaskCtrActivity.class);
        // TaskCtrActivity fills in its task name after it opens; matching the title also confirms
        // the row opened the right task.
        PayFlow.waitFor(() -> title.equals(text(ctr, R.id.act_task_ctr_taskname)));
        return ctr;
    }

    /** The publisher chooses the bidder whose message shows in TaskCtrActivity's list (JoinManDetailsActivity, mode 1). */
    static void choose(MyPublishActivity mine, String title, String message, String... otherBids) {
        TaskCtrActivity ctr = open(mine, R.id.act_my_publish_joining_rl, FragmentMyPublishChoose.class, title, "有人接单");
        // Before anyone is chosen, the control screen must read "竞选中".
        assertEquals("竞选中", text(ctr, R.id.act_task_ctr_status_tv));
        // Waits for each of the other bids in the bid list before choosing, which proves the list
        // holds every bid on the task and not only the chosen one.
        for (String other : otherBids) PayFlow.waitFor(() -> Orders.row(ctr.findViewById(R.id.act_task_ctr_recyclerview), other));
        PayFlow.waitFor(() -> Orders.row(ctr.findViewById(R.id.act_task_ctr_recyclerview), message)).performClick();
        JoinManDetailsActivity man = Orders.next(ctr, JoinManDetailsActivity.class);
        man.findViewById(R.id.act_joining_man_details_bottom_do_btn).performClick();
        // The choose button opens a confirmation popup; tapPopup presses its determine button on
        // the newest window that has one.
        Orders.tapPopup(R.id.tv_determine);
        // The button turns to "已选择" once the server has accepted the choice, so the assertions
        // that follow read the updated orders.
        PayFlow.waitFor(() -> text(man, R.id.act_joining_man_details_bottom_do_btn).equals("已选择"));
    }

    @Test
    public void publisherChoosesAcceptsAndEvaluates() {
        StandIn.Peer publisher = Orders.user();
        String taskId = Orders.task(publisher, "搬家帮手", 0, 30, 1, 1);
        StandIn.Peer bidder = Orders.user(), other = Orders.user();
        // Two bidders bid on a task whose fee is 30 for one person (total_fee 30 × 1), paid into
        // the publisher's wallet by Orders.task.
        String bid = Orders.bid(bidder, taskId, "我有车，可以帮你搬");
        String lost = Orders.bid(other, taskId, "我也可以");
        PayFlow.login(publisher);
        MyPublishActivity mine = myPublish();

        // every bid on the task is listed ({"t_id":…}), the other bidder's too
        choose(mine, "搬家帮手", "我有车，可以帮你搬", "我也可以");
        // After the choice, the chosen bid reads s 3 and the losing bid s -2, each read through
        // its own bidder's account.
        assertEquals(3, Orders.doc(bidder, "task_order", bid).optInt("s"));
        assertEquals(-2, Orders.doc(other, "task_order", lost).optInt("s"));
        // the tabs reload when the screen is opened again
        row(myPublish(), R.id.act_my_publish_doing_rl, FragmentMyPublishExecutory.class, "搬家帮手", "执行中");

        // the bidder hands the work in (BidderTest does it from the bidder's screens)
        bidder.call("PUT", "/document/task_order/" + bid, StandIn.json("doc", StandIn.json("s", 7)));
        // The handed-in task moves to the check tab with the row status "验收中" and the screen
        // status "待验收".
        TaskCtrActivity ctr = open(myPublish(), R.id.act_my_publish_check_rl, FragmentMyPublishAccept.class, "搬家帮手", "验收中");
        assertEquals("待验收", text(ctr, R.id.act_task_ctr_status_tv));
        PayFlow.waitFor(() -> Orders.row(ctr.findViewById(R.id.act_task_ctr_doing_main_ll), "我有车，可以帮你搬"));
        // the order's records show their time of day (hours and minutes)
        long logged = publisher.call("GET", "/document/order_log%2F" + bid, null).optJSONArray("data").optJSONObject(0).optLong("ts");
        String time = new SimpleDateFormat("HH:mm").format(new Date(logged));
        PayFlow.waitFor(() -> Orders.row(ctr.findViewById(R.id.act_task_ctr_doing_record_ll), time));
        // do_2 is the accept action; it also asks for confirmation through a popup.
        ctr.findViewById(R.id.act_task_ctr_do_2).performClick();
        Orders.tapPopup(R.id.tv_determine);
        PayFlow.waitFor(() -> "已验收".equals(text(ctr, R.id.act_task_ctr_status_tv)));
        // Accepting pays the whole 30 from the task into the bidder's wallet, which held nothing
        // before.
        assertEquals(30.0, PayFlow.wallet(bidder), 0.001);

        // Once the work is accepted, the main button turns into "去评价" and opens
        // JoinEvaluateActivity.
        assertEquals("去评价", text(ctr, R.id.act_task_ctr_do_btn));
        ctr.findViewById(R.id.act_task_ctr_do_btn).performClick();
        JoinEvaluateActivity evaluate = Orders.next(ctr, JoinEvaluateActivity.class);
        ((RatingBar) evaluate.findViewById(R.id.act_join_evaluate_rating)).setRating(5);
        evaluate.findViewById(R.id.act_join_evaluate_commit_btn).performClick();
        PayFlow.waitFor(evaluate::isFinishing);
        assertEquals("评价成功", ShadowToast.getTextOfLatestToast());
        // The five-star rating is stored as cr 5, and the order moves to s 12.
        assertEquals(12, Orders.doc(bidder, "task_order", bid).optInt("s"));
        assertEquals(5, Orders.doc(bidder, "task_order", bid).optInt("cr"));
    }

    @Test
    public void submittedWorkIsAppealedAndAnOpenTaskCancelled() {
        StandIn.Peer publisher = Orders.user();
        // Two tasks, of 50 and 10, each for one person: the first gets a chosen bid to appeal, the
        // second stays open with a waiting bid for the cancel step.
        String disputed = Orders.task(publisher, "设计海报", 0, 50, 1, 1);
        String open = Orders.task(publisher, "代买早餐", 0, 10, 1, 1);
        StandIn.Peer bidder = Orders.user();
        String bid = Orders.bid(bidder, disputed, "我是设计师");
        String waiting = Orders.bid(bidder, open, "我顺路");
        // another publisher's task with a bid: it stays out of this publisher's tabs
        StandIn.Peer someoneElse = Orders.user();
        // A bid by the same bidder on another publisher's task, checked at the end to stay out of
        // this publisher's tabs.
        Orders.bid(bidder, Orders.task(someoneElse, "别人的任务", 0, 10, 1, 1), "我也来");
        PayFlow.login(publisher);
        MyPublishActivity mine = myPublish();
        // No other bids are passed, since only this bid exists on "设计海报".
        choose(mine, "设计海报", "我是设计师");
        // The hand-in is made straight against the server, as in the previous test.
        bidder.call("PUT", "/document/task_order/" + bid, StandIn.json("doc", StandIn.json("s", 7)));

        // appeal: 申诉 on the task waiting for acceptance opens ShenSuActivity
        TaskCtrActivity ctr = open(myPublish(), R.id.act_my_publish_check_rl, FragmentMyPublishAccept.class, "设计海报", "验收中");
        // On a task waiting for acceptance, do_1 reads "申诉" and opens the appeal screen.
        assertEquals("申诉", text(ctr, R.id.act_task_ctr_do_1));
        PayFlow.waitFor(() -> Orders.row(ctr.findViewById(R.id.act_task_ctr_doing_main_ll), "我是设计师"));
        ctr.findViewById(R.id.act_task_ctr_do_1).performClick();
        ShenSuActivity appeal = Orders.next(ctr, ShenSuActivity.class);
        appeal.findViewById(R.id.act_shensu_commit_btn).performClick();
        // An empty reason is refused at once: the toast is read right after the click, with no
        // wait, and the screen stays open.
        assertEquals("请填写申诉原因", ShadowToast.getTextOfLatestToast());
        ((android.widget.EditText) appeal.findViewById(R.id.act_shensu_reason_edit)).setText("海报与要求不符");
        appeal.findViewById(R.id.act_shensu_commit_btn).performClick();
        PayFlow.waitFor(appeal::isFinishing);
        // After the appeal the task shows "申诉中" in the complain tab.
        row(myPublish(), R.id.act_my_publish_complain_rl, FragmentMyPublishComplain.class, "设计海报", "申诉中");
        // The appealed work is not paid; the bidder's wallet stays at 0.
        assertEquals(0.0, PayFlow.wallet(bidder), 0.001);

        // cancel: 取消订单 on the open task; its money comes back and the bid is cancelled with it
        double before = PayFlow.wallet(publisher);
        // The open task is still in the choose tab with "有人接单", because its bid was never chosen.
        TaskCtrActivity second = open(myPublish(), R.id.act_my_publish_joining_rl, FragmentMyPublishChoose.class, "代买早餐", "有人接单");
        second.findViewById(R.id.act_task_ctr_do_btn).performClick();
        Orders.tapPopup(R.id.tv_determine);
        PayFlow.waitFor(() -> "取消成功".equals(ShadowToast.getTextOfLatestToast()));
        // Cancelling returns the task's total_fee of 10 (10 × 1) to the publisher, measured
        // against the balance read just before.
        assertEquals(before + 10, PayFlow.wallet(publisher), 0.001);
        // The waiting bid on the cancelled task now reads s -4.
        assertEquals(-4, Orders.doc(bidder, "task_order", waiting).optInt("s"));
        MyPublishActivity again = myPublish();
        again.findViewById(R.id.act_my_publish_joining_rl).performClick();
        // The tab is found only once it shows the empty-list text, so the null rows below are
        // checked against a loaded tab and not a loading one.
        View tab = PayFlow.waitFor(() -> {
            View v = Orders.tab(again, FragmentMyPublishChoose.class);
            return v != null && Orders.row(v, "您没有待选中的任务") != null ? v : null;
        });
        assertNull(Orders.row(tab, "代买早餐"));
        assertNull(Orders.row(tab, "别人的任务"));
    }

    @Test
    public void anOpenTaskCancelledFromItsRowReadsClosed() {
        // Fixed phone numbers are used here instead of Orders.user's counter.
        StandIn.Peer publisher = StandIn.signUp("13700090005", "secret1");
        String taskId = Orders.task(publisher, "代取快递", 0, 10, 1, 1);
        Orders.bid(StandIn.signUp("13700090006", "secret1"), taskId, "我顺路");
        PayFlow.login(publisher);
        MyPublishActivity mine = myPublish();
        View row = row(mine, R.id.act_my_publish_joining_rl, FragmentMyPublishChoose.class, "代取快递", "有人接单");
        // The cancel button inside the row itself is used here, not the one on TaskCtrActivity.
        row.findViewById(R.id.my_publish_item_cancel_btn).performClick();
        Orders.tapPopup(R.id.tv_determine);
        PayFlow.waitFor(() -> "取消成功".equals(ShadowToast.getTextOfLatestToast()));
        // The same tab is read again without reopening the screen, so the row must update in place
        // after the cancel.
        View closed = Orders.row(Orders.tab(mine, FragmentMyPublishChoose.class), "代取快递");
        assertEquals("已关闭", ((TextView) closed.findViewById(R.id.my_publish_item_status_tv)).getText().toString());
        // A closed task's row hides its cancel button (GONE), so it can't be cancelled twice.
        assertEquals(View.GONE, closed.findViewById(R.id.my_publish_item_cancel_btn).getVisibility());
    }
}
