/*
 * Shows tasks near FragmentMap's coordinates in a pull-to-refresh list, and opens a detail screen
 * for the tapped task. loadOrders requests them with PTReleaseOrder.getOrder. On success it
 * replaces orders with the returned list and builds a new MainPositionAdapter; on error it shows a
 * BlankPageView in blankLayout that retries when tapped. Two broadcasts drive the list:
 * "FragmentMainPosition_list_refresh" reloads it, and "FragmentMainPosition_list_refresh2" removes
 * the row at the static selectedPosition recorded on the last tap.
 */
package com.cyridor.app.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.Nullable;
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
import com.cyridor.app.adapter.MainPositionAdapter;
import com.cyridor.app.model.PTReleaseOrder;
import com.cyridor.app.utils.ConstLabel;
import com.cyridor.app.widget.BlankPageView;
import com.zenmeza.baas.android.HubUser;

import java.util.ArrayList;

public class FragmentMainPosition extends Fragment{

    /**
     * Set in onViewCreated and not cleared anywhere here. getInstance returns null before any view
     * has been created, and afterwards the most recently attached instance.
     */
    private static FragmentMainPosition instance;
    RecyclerView recyclerView;
    MainPositionAdapter adapter;
    private View rootView;
    /**
     * Reassigned to the list passed to onSuccess, so the adapter and the click handler both index
     * the latest result.
     */
    ArrayList<PTReleaseOrder> orders = new ArrayList<>();
    LinearLayout blankLayout;
    SwipeRefreshLayout refreshLayout;

    /**
     * Static, so it is shared by every instance. refreshReceiver2 uses it as the index of the row
     * to remove.
     */
    public static int selectedPosition = 0;//被选择订单的条目

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_main_position,container,false);
    }

    @Override
    public void onViewCreated(View rootView, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(rootView, savedInstanceState);
        this.rootView = rootView;
        instance = FragmentMainPosition.this;
        //注册广播[FragmentMainPosition_list_refresh]监听，刷新页面
        IntentFilter intentFilter = new IntentFilter("FragmentMainPosition_list_refresh");
        // Both receivers are registered on each view creation. They are unregistered in
        // onDestroyView, and onDestroy tries again, ignoring the exception thrown for a receiver
        // already removed.
        getActivity().registerReceiver(refreshReceiver,intentFilter);
        //注册广播[FragmentMainPosition_list_refresh2]监听，移除被选择的条目
        IntentFilter intentFilter2 = new IntentFilter("FragmentMainPosition_list_refresh2");
        getActivity().registerReceiver(refreshReceiver2,intentFilter2);
        initViews(rootView);
        loadOrders();
    }

    private void initViews(View v){

        blankLayout = (LinearLayout) v.findViewById(R.id.fragment_main_position_blank_ll);

        recyclerView = (RecyclerView) v.findViewById(R.id.fragment_main_position_recyclerview);
        LinearLayoutManager manager = new LinearLayoutManager(getActivity());
        manager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setItemAnimator(new DefaultItemAnimator());//设置增加或删除条目的动画
        recyclerView.setLayoutManager(manager);

        refreshLayout = (SwipeRefreshLayout) v.findViewById(R.id.fragment_main_position_refresh);
        refreshLayout.setColorSchemeResources(R.color.main_blue);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Empties the rows and redraws them before the request, so stale tasks disappear
                // while the spinner runs.
                if(orders!=null) orders.clear();
                if(adapter!=null) adapter.notifyDataSetChanged();
                loadOrders();
            }
        });
    }

    public static FragmentMainPosition getInstance() {
        return instance;
    }

    /**
     * The spinner is turned on here and off in both the success and error callbacks. rootView must
     * already be set by onViewCreated; otherwise the findViewById call throws and the outer catch
     * only hides the blank layout.
     */
    public void loadOrders(){

        try {
            if(refreshLayout!=null) refreshLayout.setRefreshing(true);
            if (orders != null) {
                orders.clear();
            } else {
                orders = new ArrayList<>();
                orders.clear();
            }
            // The list view and its layout manager are looked up and set again on every load, not
            // only in initViews.
            recyclerView = (RecyclerView) rootView.findViewById(R.id.fragment_main_position_recyclerview);
            LinearLayoutManager manager = new LinearLayoutManager(getActivity());
            manager.setOrientation(LinearLayoutManager.VERTICAL);
            recyclerView.setItemAnimator(new DefaultItemAnimator());//设置增加或删除条目的动画
            recyclerView.setLayoutManager(manager);
            //请求附近的任务
            PTReleaseOrder.getOrder(FragmentMap.longitude, FragmentMap.latitude, 0, 10, 5.0, new PTReleaseOrder.GetCallback() {
                @Override
                public void onSuccess(ArrayList<PTReleaseOrder> beans) {
                    if (blankLayout != null) blankLayout.setVisibility(View.GONE);
                    try {
                        if (beans != null) {
                            // Each successful load swaps in the returned list and a new adapter
                            // instead of updating the old one.
                            orders = beans;
                            adapter = new MainPositionAdapter(getActivity(),orders,recyclerView);
                            recyclerView.setAdapter(adapter);
                            adapter.setOnItemClickListener(new MainPositionAdapter.OnRecyclerViewItemClickListener() {
                                @Override
                                public void onItemClick(View view, int position) {

                                    // Recorded before the detail screen opens so that a later
                                    // "FragmentMainPosition_list_refresh2" broadcast removes this
                                    // row.
                                    selectedPosition = position;
                                    // Task type 0 opens TaskDetailsPosiActivity with callMode set
                                    // to 1 and flag 1. Any other type opens
                                    // TaskDetailsRedActivity, with state 2 when the signed-in
                                    // user's name equals the task's uid and 0 otherwise. Both
                                    // paths store the task's distance in ConstLabel.ZERO_VALUE
                                    // first.
                                    if (orders.get(position).getTaskType() == 0) {

                                        TimeApplication.callMode = 1;
                                        Intent toTaskDetailPosi = new Intent();
                                        toTaskDetailPosi.setClass(getActivity(), TaskDetailsPosiActivity.class);
                                        ConstLabel.ZERO_VALUE = orders.get(position).getDistance();
                                        toTaskDetailPosi.putExtra("id", orders.get(position).getId());
                                        toTaskDetailPosi.putExtra("flag", 1);
                                        getActivity().startActivity(toTaskDetailPosi);

                                    } else {
                                        //红包任务，需要考虑用户状态
                                        Intent toTaskDetailRed = new Intent();//去红包详情
                                        toTaskDetailRed.setClass(getActivity(), TaskDetailsRedActivity.class);
                                        toTaskDetailRed.putExtra("id",orders.get(position).getId());
                                        ConstLabel.ZERO_VALUE = orders.get(position).getDistance();
                                        if(HubUser.current().getName().equals(orders.get(position).getUid())){//如果是我发布的红包，则状态为2
                                            toTaskDetailRed.putExtra("state",2);
                                        }else {
                                            toTaskDetailRed.putExtra("state",0);//否则状态为0
                                        }
                                        getActivity().startActivity(toTaskDetailRed);
                                    }
                                }
                            });
                            refreshLayout.setRefreshing(false);
                        }else{
                            // With a null result the list already cleared at the start of the load
                            // is redrawn empty.
                            refreshLayout.setRefreshing(false);
                            if (adapter != null) adapter.notifyDataSetChanged();
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                        if (blankLayout != null){
                            blankLayout.setVisibility(View.GONE);
                            blankLayout.removeAllViews();
                        }
                    }
                }
                @Override
                public void onError(int err) {
                    // Replaces any earlier error page so repeated failures never stack several
                    // pages in blankLayout.
                    if (blankLayout != null) blankLayout.removeAllViews();
                    refreshLayout.setRefreshing(false);
                    BlankPageView blankPageView = new BlankPageView("网络异常，请检查网络", R.mipmap.icon_wangluokong);
                    blankPageView.setOnBlankClickListener(new BlankPageView.OnBlankListener() {
                        @Override
                        public void onClick() {
                            // Tapping the error page starts a new load and hides the page at once;
                            // a new failure shows it again.
                            loadOrders();
                            if (blankLayout != null) {
                                blankLayout.setVisibility(View.GONE);
                                blankLayout.removeAllViews();
                            }
                        }
                    });
                    if (blankLayout != null) {
                        blankLayout.setVisibility(View.VISIBLE);
                        blankLayout.addView(blankPageView.getBlankView());
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            if (blankLayout != null){
                blankLayout.setVisibility(View.GONE);
                blankLayout.removeAllViews();
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        //视图销毁时，注销监听（重建视图时会重新注册）
        try {
            // Each receiver is unregistered in its own try, so a failure on the first does not
            // skip the second.
            getActivity().unregisterReceiver(refreshReceiver);
        } catch (IllegalArgumentException e) {
            //接收器未注册
        }
        try {
            getActivity().unregisterReceiver(refreshReceiver2);
        } catch (IllegalArgumentException e) {
            //接收器未注册
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        //页面退出时，注销监听
        if (refreshReceiver != null) {
            try {
                getActivity().unregisterReceiver(refreshReceiver);
            } catch (IllegalArgumentException e) {
                //接收器未注册
            }
        }
        if (refreshReceiver2 != null) {
            try {
                getActivity().unregisterReceiver(refreshReceiver2);
            } catch (IllegalArgumentException e) {
                //接收器未注册
            }
        }
    }

    /**
     * 接收[FragmentMainPosition_list_refresh]广播
     */
    private BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            loadOrders();
        }
    };

    /**
     * 接收[FragmentMainPosition_list_refresh2]广播，移除被选择的条目
     */
    private BroadcastReceiver refreshReceiver2 = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            try{
                if(orders!=null){
                    // Removes by index. For example, tapping the third row sets selectedPosition
                    // to 2, and the broadcast removes orders[2]. An index out of range throws, the
                    // exception is swallowed, and the list is left as it was.
                    orders.remove(selectedPosition);
                }
                if(adapter!=null) adapter.notifyDataSetChanged();
            }catch (Exception e){}
        }
    };

    public void reload(){
        // Same as loadOrders: it requests the nearby tasks again and rebuilds the adapter.
        loadOrders();
    }

}
