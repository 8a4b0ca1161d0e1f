/*
 * Shows pushed orders that are stored locally in a pull-to-refresh list. loadOrders reads every
 * row through FollowOrderDao on a worker thread and posts the result to dataHandler. dataHandler
 * replaces the list, drops expired orders from both the list and the database, and reverses the
 * order. A tap records the row in static fields and opens a details page. The
 * "FragmentMainPush_notify" broadcast then deletes that recorded row. A "push_data_update"
 * broadcast with subject "$#task", a blank-page tap, a swipe and onResume all call loadOrders
 * again.
 */
package com.cyridor.app.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.cyridor.app.R;
import com.cyridor.app.TimeApplication;
import com.cyridor.app.activity.order.TaskDetailsPosiActivity;
import com.cyridor.app.activity.order.TaskDetailsRedActivity;
import com.cyridor.app.adapter.MainPushAdapter;
import com.cyridor.app.bean.FollowOrder;
import com.cyridor.app.db.FollowOrderDao;
import com.cyridor.app.utils.NetWorkUtils;
import com.cyridor.app.widget.BlankPageView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * 推送订单
 */
public class FragmentMainPush extends Fragment {
    private String tag = FragmentMainPush.class.getSimpleName();
    SwipeRefreshLayout refreshLayout;
    LinearLayout blankLayout;
    /**
     * Passed to the adapter and changed in place by dataHandler and notifyReceiver, and each of
     * those changes is followed by notifyDataSetChanged.
     */
    List<FollowOrder> orders = new ArrayList<>();
    MainPushAdapter adapter;

    private RecyclerView recyclerView;
    // 推送订单条目被点击的标识
    public static boolean pushItemClicked = false;
    // 推送订单被点击的位置
    public static int clickedPosition = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_main_push, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // 注册推送订单信息更新和清除的广播
        IntentFilter filter = new IntentFilter("FragmentMainPush_notify");
        // Both receivers are registered on the hosting activity and are unregistered from that
        // same activity in onDestroyView.
        getActivity().registerReceiver(notifyReceiver, filter);

        // 注册刷新更新的通知广播
        IntentFilter dataUpdateFilter = new IntentFilter("push_data_update");
        getActivity().registerReceiver(dataUpdateReceiver, dataUpdateFilter);

        refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.fragment_main_push_refresh);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadOrders();
            }
        });
        refreshLayout.setColorSchemeResources(R.color.main_blue);
        blankLayout = (LinearLayout) view.findViewById(R.id.fragment_main_push_blank_ll);
        recyclerView = (RecyclerView) view.findViewById(R.id.fragment_main_push_recyclerview);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        adapter = new MainPushAdapter(getActivity(), orders);
        recyclerView.setAdapter(adapter);
        // The tap is recorded before leaving so that notifyReceiver can later remove this row;
        // because the fields are static, every instance of this fragment shares them.
        adapter.setOnItemClickListener(new MainPushAdapter.OnRecyclerViewItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                pushItemClicked = true;
                clickedPosition = position;
                // When taskType is 0, TaskDetailsPosiActivity opens with flag as the int 1, and
                // callMode is set to 2 if tagType is 3 or to 1 otherwise. Any other taskType opens
                // TaskDetailsRedActivity with flag as the String "1" and leaves callMode
                // unchanged.
                if (orders.get(position).getTaskType() == 0) {
                    if (orders.get(position).getTagType() == 3) {
                        TimeApplication.callMode = 2;
                    } else {
                        TimeApplication.callMode = 1;
                    }
                    Intent intent = new Intent();
                    intent.setClass(getActivity(), TaskDetailsPosiActivity.class);
                    intent.putExtra("id", orders.get(position).getTid());
                    intent.putExtra("flag", 1);
                    getActivity().startActivity(intent);
                } else {
                    Intent intent = new Intent();
                    intent.setClass(getActivity(), TaskDetailsRedActivity.class);
                    intent.putExtra("id", orders.get(position).getTid());
                    intent.putExtra("flag", "1");
                    getActivity().startActivity(intent);
                }
            }
        });
    }

    Handler dataHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Only what 0 is handled, which is the only code loadOrders sends.
            if (msg.what == 0) {
                refreshLayout.setRefreshing(false);
                // Clearing first makes each result replace the list instead of being appended to
                // what an earlier load left.
                if (orders.size() > 0) {
                    orders.clear();
                    adapter.notifyDataSetChanged();
                }
                // A reload changes row positions, so a recorded tap no longer names a row.
                pushItemClicked = false;
                List<FollowOrder> orderList = (List<FollowOrder>) msg.obj;
                if (orderList.size() > 0) {
                    removeExpiredOrders(orderList);
                    orders.addAll(orderList);
                    // 把集合反序排列
                    Collections.reverse(orders);
                    adapter.notifyDataSetChanged();
                } else {
                    // With no stored rows, the blank page reports a network error when no
                    // connection is detected and reports no pushed orders otherwise; tapping
                    // either one reloads.
                    if (!NetWorkUtils.isNetworkConnected(TimeApplication.getInstance().getApplicationContext())) {
                        // Clearing before addView keeps at most one blank page inside blankLayout.
                        blankLayout.removeAllViews();
                        BlankPageView blankPageView = new BlankPageView("网络异常，请检查网络", R.mipmap.icon_wangluokong);
                        blankPageView.setOnBlankClickListener(new BlankPageView.OnBlankListener() {
                            @Override
                            public void onClick() {
                                loadOrders();
                                blankLayout.setVisibility(View.GONE);
                                blankLayout.removeAllViews();
                            }
                        });
                        blankLayout.setVisibility(View.VISIBLE);
                        blankLayout.addView(blankPageView.getBlankView());
                    } else {
                        blankLayout.removeAllViews();
                        BlankPageView blankPageView = new BlankPageView("最近还没有推送订单", R.mipmap.icon_fabukong);
                        blankPageView.setOnBlankClickListener(new BlankPageView.OnBlankListener() {
                            @Override
                            public void onClick() {
                                loadOrders();
                                blankLayout.setVisibility(View.GONE);
                                blankLayout.removeAllViews();
                            }
                        });
                        blankLayout.setVisibility(View.VISIBLE);
                        blankLayout.addView(blankPageView.getBlankView());
                    }
                }
            }
        }
    };

    // 从本地数据库读取推送订单信息
    final void loadOrders() {
        if (blankLayout != null)
            blankLayout.removeAllViews();
        // The Message and DAO are built on the calling thread, and only loadAll runs on the new
        // thread. Each call starts its own thread, so overlapping loads can arrive in either
        // order, and because dataHandler clears first, the last one to arrive wins.
        final Message msg = new Message();
        final FollowOrderDao dao = new FollowOrderDao(getContext());
        new Thread(new Runnable() {
            @Override
            public void run() {
                List<FollowOrder> orderList = dao.loadAll();
                msg.what = 0;
                msg.obj = orderList;
                // Hands the rows to dataHandler so that the views are updated on the handler's
                // thread rather than on this worker thread.
                dataHandler.sendMessage(msg);
            }
        }).start();

    }

    // 移除已经过期的订单
    final void removeExpiredOrders(List<FollowOrder> orderList) {
        // An order counts as expired once the current time reaches its deadline. For example, with
        // curTime 1000 and a deadline of 1000 the difference is 0, so the order is removed through
        // the iterator, which avoids ConcurrentModificationException, and is then deleted from the
        // database by its tid.
        FollowOrderDao dao = new FollowOrderDao(TimeApplication.getInstance().getApplicationContext());
        for (Iterator iterator = orderList.iterator(); iterator.hasNext(); ) {
            long curTime = System.currentTimeMillis();
            FollowOrder order = (FollowOrder) iterator.next();
            if (((curTime - order.getOrderDeadLine()) >= 0)) {
                iterator.remove();
                // 同时在数据库中进行删除
                dao.deleteByTid(order.getTid());
            }
        }
    }

    @Override
    public void onDestroyView() {
        if (notifyReceiver != null)
            getActivity().unregisterReceiver(notifyReceiver);
        if (dataUpdateReceiver != null)
            getActivity().unregisterReceiver(dataUpdateReceiver);
        super.onDestroyView();
    }

    // 广播，当一个订单被点击进入到详情页面之后，将要从数据库和列表中删除
    private BroadcastReceiver notifyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Acts only once per tap, and only if no reload has happened since. The row index is
            // taken from the current orders list.
            if (pushItemClicked) {
                pushItemClicked = false;
                FollowOrderDao dao = new FollowOrderDao(TimeApplication.getInstance().getApplicationContext());
                // The tid has to be read before the row is removed. clickedPosition must still be
                // a valid index into orders at this point.
                dao.deleteByTid(orders.get(clickedPosition).getTid());
                orders.remove(clickedPosition);
                adapter.notifyDataSetChanged();
            }
        }
    };

    // 广播，接收到刷新更新的通知广播之后，刷新推送订单
    private BroadcastReceiver dataUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                Bundle bundle = intent.getExtras();
                String subject = bundle.getString("push_subject");
                // Only the subject "$#task" triggers a reload and other subjects are ignored; with
                // the literal first, a null subject is simply a mismatch.
                if ("$#task".equals(subject)) {
                    // 开始刷新订单信息
                    loadOrders();
                }
            }
        }
    };


    @Override
    public void onResume() {
        super.onResume();
        // Any recorded tap is dropped on resume, so notifyReceiver acts only if its broadcast
        // arrives before this fragment resumes again. The reload that follows rebuilds orders from
        // the database.
        pushItemClicked = false;
        loadOrders();
    }
}
