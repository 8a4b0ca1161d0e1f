package com.cyridor.app.activity.order;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.cyridor.app.R;
import com.cyridor.app.activity.InstalledApp;
import com.cyridor.app.activity.pay.PayFlow;
import com.cyridor.app.fragment.FragmentMyJoinAll;
import com.cyridor.app.fragment.FragmentMyJoinCheck;
import com.cyridor.app.fragment.FragmentMyJoinDoing;
import com.cyridor.app.fragment.FragmentMyJoinNew;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import standin.StandIn;

/**
 * The bidder's bids in MyJoinActivity's tabs (only the caller's own): cancel a new bid in
 * JoinDetailsActivity, and hand in the work of the bid the publisher chose.
 */
@RunWith(RobolectricTestRunner.class)
public class BidderTest extends InstalledApp {
    /** MyJoinActivity as MyselfFragment's "我的接单" row starts it (no extras), on the tab. */
    private static MyJoinActivity mine;

    static View tab(int tabId, Class<? extends Fragment> type, String status) {
        mine = Robolectric.buildActivity(MyJoinActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MyJoinActivity.class)).setup().get();
        mine.findViewById(tabId).performClick();
        return PayFlow.waitFor(() -> {
            View v = Orders.tab(mine, type);
            return v != null && Orders.row(v, status) != null ? v : null;
        });
    }

    static int rows(View tab) {
        return ((RecyclerView) tab.findViewById(R.id.fragment_task_item_recyclerview)).getAdapter().getItemCount();
    }

    /** From the bid's row to JoinDetailsActivity, loaded. */
    static JoinDetailsActivity details(View tab, String title, String status) {
        Orders.row(tab, title).performClick();
        JoinDetailsActivity d = Orders.next(mine, JoinDetailsActivity.class);
        PayFlow.waitFor(() -> status.equals(text(d, R.id.act_join_details_status_tv)));
        return d;
    }

    @Test
    public void bidderCancelsOneBidAndHandsInTheChosenOne() {
        StandIn.Peer publisher = Orders.user(), other = Orders.user(), me = Orders.user();
        String walk = Orders.task(publisher, "帮忙遛狗", 0, 15, 1, 1);
        String fix = Orders.task(publisher, "上门修电脑", 0, 40, 1, 1);
        Orders.bid(other, walk, "我喜欢狗");
        String cancelled = Orders.bid(me, walk, "我住得近");
        String chosen = Orders.bid(me, fix, "我会修");
        PayFlow.login(me);

        // "新订单" lists my two bids, not the other bidder's
        View fresh = tab(R.id.act_mu_join_newjoin_rl, FragmentMyJoinNew.class, "帮忙遛狗");
        assertEquals(2, rows(fresh));
        JoinDetailsActivity d = details(fresh, "帮忙遛狗", "新订单");
        d.findViewById(R.id.act_join_details_do_btn).performClick();
        Orders.tapPopup(R.id.tv_determine);
        PayFlow.waitFor(() -> "取消竞单".equals(text(d, R.id.act_join_details_status_tv)));
        assertEquals("订单已被取消", ShadowToast.getTextOfLatestToast());
        assertEquals(-1, Orders.doc(me, "task_order", cancelled).optInt("s"));
        assertEquals(1, rows(tab(R.id.act_mu_join_newjoin_rl, FragmentMyJoinNew.class, "上门修电脑")));
        assertEquals(2, rows(tab(R.id.act_mu_join_all_rl, FragmentMyJoinAll.class, "取消竞单")));

        // the publisher chooses me on the other task; the work is handed in from 进行中
        publisher.call("PUT", "/document/task_order/" + chosen, StandIn.json("doc", StandIn.json("s", 2)));
        View doing = tab(R.id.act_mu_join_doing_rl, FragmentMyJoinDoing.class, "任务执行中");
        JoinDetailsActivity work = details(doing, "上门修电脑", "任务执行中");
        assertEquals("提交验收", text(work, R.id.act_join_details_do_btn));
        work.findViewById(R.id.act_join_details_do_btn).performClick();
        PayFlow.waitFor(() -> "已提交验收，请等待对方确认验收".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(7, Orders.doc(me, "task_order", chosen).optInt("s"));
        tab(R.id.act_mu_join_check_rl, FragmentMyJoinCheck.class, "上门修电脑");
    }

    /** A full page of bids (the tab's page size is five): every row is bound and opens its bid. */
    @Test
    public void aFullPageOfBidsIsListedWhole() {
        StandIn.Peer publisher = Orders.user(), me = Orders.user();
        for (int i = 1; i <= 5; i++) Orders.bid(me, Orders.task(publisher, "第" + i + "件事", 0, 10, 1, 1), "我来");
        PayFlow.login(me);
        View all = tab(R.id.act_mu_join_all_rl, FragmentMyJoinAll.class, "新订单");
        assertEquals(5, rows(all));
        for (int i = 1; i <= 5; i++) details(all, "第" + i + "件事", "新订单").finish();
    }
}
