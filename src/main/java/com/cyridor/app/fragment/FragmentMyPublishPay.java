/*
 * Lists release orders with cat 0, five per page, with pull-to-refresh, scroll-to-bottom paging
 * and a tap-to-retry blank page, all going through loadOrders. The triggers and loadOrders share
 * the page, noMoreData and loading fields. Two broadcast receivers, registered on the host
 * activity, let other screens change the list: one reloads from page 0, the other removes the row
 * at the static selectedPosition recorded when a row was tapped. The receivers and the chat
 * listener are registered in onViewCreated and removed in onDestroyView, so those two methods must
 * stay paired on the same activity and listener objects.
 */
package com.cyridor.app.fragment;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.zenmeza.android.sdk.manager.PTChatManager;
import com.zenmeza.android.sdk.model.message.PTChatMessage;
import com.zenmeza.baas.android.json.JsonObject;
import com.cyridor.app.R;
import com.cyridor.app.TimeApplication;
import com.cyridor.app.activity.order.TaskCtrActivity;
import com.cyridor.app.adapter.MyPublishAdapter;
import com.cyridor.app.model.PTReleaseOrder;
import com.cyridor.app.widget.BlankPageView;

import java.util.ArrayList;

public class FragmentMyPublishPay extends Fragment {
    RecyclerView recyclerView;
    MyPublishAdapter adapter;
    SwipeRefreshLayout refreshLayout;
    ArrayList<PTReleaseOrder> orders = new ArrayList<>();
    LinearLayoutManager layoutManager;
    /**
     * Written on each row tap and read by notifyReceiver to find the row to remove. Being static,
     * it is shared by every instance of this fragment.
     */
    public static int selectedPosition;
    int page = 0;
    private int pageSize = 5;
    /**
     * 0 allows scroll paging. It is set to 1 when a later page returns null and reset by refresh,
     * by a chat message and by the refresh broadcast.
     */
    int noMoreData = 0;
    /**
     * Set while a request is outstanding; without it each onScrolled event at the bottom would
     * increment page again.
     */
    boolean loading = false;
    LinearLayout blankPage;
    private PTChatManager.OnChatMessageChangeListener chatListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_task_item, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        //注册广播
        IntentFilter intentFilter = new IntentFilter("FragmentMyPublishPay_refresh");
        // Both receivers are registered on the activity, so onDestroyView must unregister them from
        // that same activity.
        getActivity().registerReceiver(refreshReceiver, intentFilter);
        //注册广播
        IntentFilter intentFilter1 = new IntentFilter("FragmentMyPublishPay_notify");
        // A second action keeps removing the tapped row separate from a full reload.
        getActivity().registerReceiver(notifyReceiver, intentFilter1);


        blankPage = (LinearLayout) view.findViewById(R.id.fragment_task_item_blank_page);
        recyclerView = (RecyclerView) view.findViewById(R.id.fragment_task_item_recyclerview);
        layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.fragment_task_item_refresh);
        refreshLayout.setColorSchemeResources(R.color.main_blue);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Clearing and notifying here makes the old rows vanish at once, before the
                // request is sent.
                orders.clear();
                noMoreData = 0;
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                page = 0;
                loadOrders();
            }
        });
        loadOrders();
        PTChatManager.getInstance(
                TimeApplication.getInstance().getApplicationContext()).addChatMessageChangedListener(chatListener = new PTChatManager.OnChatMessageChangeListener() {
            @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
            @Override
            public void OnChatMessageChanged(PTChatMessage chatMessage, boolean bRead) {
                // Any non-null chat message reloads from page 0 and re-enables paging; bRead is
                // not consulted.
                if (chatMessage != null) {
                    noMoreData = 0;
                    page = 0;
                    loadOrders();
                }
            }
        });
        setupScrollListener();
    }

    /**
     * Sends one getOrderByStatus request for the current page. onSuccess and onError then update
     * the list, the blank page and the paging fields, so callers set page before calling.
     */
    final void loadOrders() {
        if(orders==null){
            return;
        }
        else{
            if(blankPage!=null){
                blankPage.removeAllViews();
            }
            // A page-0 load empties the list first, so a reload never keeps rows from earlier
            // pages.
            if(page == 0){
                orders.clear();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            loading = true;
            JsonObject jsonObject = new JsonObject();
            // The only filter is cat equal to 0; no status range is added.
            jsonObject.put("cat", 0L);
            PTReleaseOrder.getOrderByStatus(jsonObject.toString(), page, pageSize, new PTReleaseOrder.GetCallback() {
                @Override
                public void onSuccess(final ArrayList<PTReleaseOrder> value) {
                    // Cleared first so scrolling can request again, even when this reply ends
                    // paging.
                    loading = false;
                    refreshLayout.setRefreshing(false);
                    if (value != null) {

                        blankPage.setVisibility(View.GONE);
                        // Page 0 builds a new adapter over orders, so the item click listener is
                        // attached anew on every reload.
                        if(page == 0){
                            orders.addAll(value);
                            adapter = new MyPublishAdapter(getActivity(), orders);
                            recyclerView.setAdapter(adapter);
                            adapter.setOnItemClickListener(new MyPublishAdapter.OnRecyclerViewItemClickListener() {
                                @Override
                                public void onItemClick(View view, int position) {
                                    selectedPosition = position;
                                    Intent mIntent = new Intent();
                                    mIntent.setClass(getActivity(), TaskCtrActivity.class);
                                    // position indexes orders directly because the adapter wraps
                                    // this same list.
                                    mIntent.putExtra("id",orders.get(position).getId());
                                    startActivity(mIntent);
                                }
                            });
                            adapter.notifyItemRemoved(adapter.getItemCount());
                        }
                        else{
                            // Later pages append to the existing list and adapter.
                            orders.addAll(value);
                            adapter.notifyDataSetChanged();
                            refreshLayout.setRefreshing(false);
                            adapter.notifyItemRemoved(adapter.getItemCount());
                        }
                    }
                    else{
                        // A null result past page 0 marks the end of data. On page 0 it clears the
                        // list and shows the tap-to-retry empty view.
                        if (page > 0) {
                            adapter.notifyItemRemoved(adapter.getItemCount());
                            noMoreData = 1;
                        }
                        else {
                            orders.clear();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                            blankPage.removeAllViews();
                            BlankPageView blankPageView = new BlankPageView("您没有发布任务",R.mipmap.icon_fabukong);
                            blankPageView.setOnBlankClickListener(new BlankPageView.OnBlankListener() {
                                @Override
                                public void onClick() {
                                    page = 0;
                                    loadOrders();
                                    blankPage.setVisibility(View.GONE);
                                    blankPage.removeAllViews();
                                }
                            });
                            blankPage.setVisibility(View.VISIBLE);
                            blankPage.addView(blankPageView.getBlankView());
                        }
                    }
                }

                @Override
                public void onError(int code) {
                    loading = false;
                    refreshLayout.setRefreshing(false);
                    // This rolls back the scroll listener's increment. For example, if page 3
                    // fails, page becomes 2 and the next bottom scroll retries page 3.
                    if (page > 0) {
                        page--;
                    }
                    // On failure the current rows stay and the page number goes back to the last
                    // loaded page. Tapping the blank page restarts from page 0.
                    blankPage.removeAllViews();
                    BlankPageView blankPageView = new BlankPageView("网络异常，请检查网络",R.mipmap.icon_wangluokong);
                    blankPageView.setOnBlankClickListener(new BlankPageView.OnBlankListener() {
                        @Override
                        public void onClick() {
                            page = 0;
                            loadOrders();
                            blankPage.setVisibility(View.GONE);
                            blankPage.removeAllViews();
                        }
                    });
                    blankPage.setVisibility(View.VISIBLE);
                    blankPage.addView(blankPageView.getBlankView());
                }
            });
        }
    }

    private void setupScrollListener(){
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                int lastVisibleItemPosition = layoutManager.findLastVisibleItemPosition();
                // With 5 rows, seeing position 4 gives 4 + 1 == 5 and triggers the next page
                // unless paging ended or a request is pending.
                if (lastVisibleItemPosition + 1 == adapter.getItemCount()) {
                    if(noMoreData == 0 && !loading){
                        page++;
                        loadOrders();
                    }
                }
            }
        });
    }

    /**
     * Handles "FragmentMyPublishPay_refresh" by reloading the list from page 0.
     */
    private BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // noMoreData is reset too, so scroll paging works again after the reload.
            page = 0;
            noMoreData = 0;
            loadOrders();
        }
    };

    /**
     * Handles FragmentMyPublishPay_notify by removing the row at selectedPosition and redrawing
     * the whole list. It relies on orders still holding the tapped row at that index, so the list
     * must not have been reloaded or reordered since the tap.
     */
    private BroadcastReceiver notifyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            orders.remove(selectedPosition);
            adapter.notifyDataSetChanged();
        }
    };


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Each registration made in onViewCreated is undone here, so a recreated view registers
        // fresh receivers and a fresh chat listener without leaving the old ones attached.
        if (refreshReceiver != null) {
            getActivity().unregisterReceiver(refreshReceiver);
        }
        if (notifyReceiver != null) {
            getActivity().unregisterReceiver(notifyReceiver);
        }
        PTChatManager.getInstance(TimeApplication.getInstance().getApplicationContext()).removeChatMessageChangedListener(chatListener);
    }
}
