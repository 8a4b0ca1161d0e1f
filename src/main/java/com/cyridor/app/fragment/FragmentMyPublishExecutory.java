/*
 * Shows a paged, pull-to-refresh list of release orders whose s field lies between 2 and 6 and
 * whose cat is 0, fetched five at a time through PTReleaseOrder.getOrderByStatus. loadOrders is
 * the one entry point: the swipe refresh, an incoming chat message, a tap on the blank page and
 * the scroll listener each set page, and some reset noMoreData, before calling it. The fields
 * page, noMoreData, loading and loadGeneration are shared between these triggers and the
 * asynchronous callbacks. A generation counter makes every reply except the latest one be ignored.
 * Tapping a row opens TaskCtrActivity with that order's id and records the row in
 * selectedPosition.
 */
package com.cyridor.app.fragment;

import android.annotation.TargetApi;
import android.content.Intent;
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

public class FragmentMyPublishExecutory extends Fragment {
    RecyclerView recyclerView;
    MyPublishAdapter adapter;
    SwipeRefreshLayout refreshLayout;
    ArrayList<PTReleaseOrder> orders = new ArrayList<>();
    LinearLayoutManager layoutManager;
    LinearLayout blankPage;
    /**
     * Static, so it is shared by every instance of this fragment; it holds the adapter position of
     * the last tapped row.
     */
    public static int selectedPosition;
    /**
     * Zero-based page index passed to getOrderByStatus; page 0 rebuilds the list and adapter,
     * higher pages append to them.
     */
    int page = 0;
    private int pageSize = 5;
    /**
     * While this is 0 and no request is pending, scrolling to the bottom requests another page. It
     * is set to 1 once a later page comes back null, and a refresh or an incoming chat message
     * resets it to 0.
     */
    int noMoreData = 0;
    /**
     * Incremented on every loadOrders call and captured by that call's callback, so only the reply
     * to the newest request touches the list. For example, after two quick calls with generations
     * 3 and 4, the reply for 3 returns early even if it arrives last.
     */
    private int loadGeneration = 0;
    /**
     * True from sending a request until its current-generation callback runs; the scroll listener
     * checks it so one bottom scroll cannot start a second request while one is pending.
     */
    private boolean loading = false;
    /**
     * Kept in a field so onDestroyView removes the same listener instance that was registered.
     */
    private PTChatManager.OnChatMessageChangeListener chatListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_task_item, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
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

                noMoreData = 0;
                orders.clear();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                // Setting page to 0 before loadOrders sends it down the page-0 path, which
                // replaces the adapter when the reply succeeds.
                page = 0;
                loadOrders();
            }
        });
        loadOrders();
        // The listener is added to the chat manager obtained from the application context, so it
        // stays registered until onDestroyView removes it.
        PTChatManager.getInstance(
                TimeApplication.getInstance().getApplicationContext()).addChatMessageChangedListener(chatListener = new PTChatManager.OnChatMessageChangeListener() {
            @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
            @Override
            public void OnChatMessageChanged(PTChatMessage chatMessage, boolean bRead) {
                // Any non-null message reloads from page 0, dropping pages appended by scrolling;
                // bRead is not consulted.
                if (chatMessage != null) {
                    noMoreData = 0;
                    page = 0;
                    loadOrders();

                }
            }
        });
        setupScrollListener();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        PTChatManager.getInstance(TimeApplication.getInstance().getApplicationContext()).removeChatMessageChangedListener(chatListener);
    }

    /**
     * Sends one request for the current page and handles the reply in the callback. Callers must
     * set page first; the method itself never changes page.
     */
    final void loadOrders() {
        if(orders==null){
            return;
        }
        else{
            if(blankPage!=null){
                blankPage.removeAllViews();
            }
            // Clearing before the request means the list stays empty while a reload is in flight.
            if(page == 0){
                orders.clear();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            // The query is serialized as s with $gte 2 and $lte 6, an inclusive range of 2 to 6,
            // together with cat equal to 0.
            JsonObject jsonObject = new JsonObject();
            JsonObject conditionObject = new JsonObject();
            conditionObject.put("$gte", 2L);
            conditionObject.put("$lte", 6L);
            jsonObject.put("s", conditionObject);
            jsonObject.put("cat", 0L);
            // The pre-increment gives this request a value different from every earlier request,
            // which the callbacks compare against.
            final int generation = ++loadGeneration;
            loading = true;

            PTReleaseOrder.getOrderByStatus(jsonObject.toString(), page, pageSize, new PTReleaseOrder.GetCallback() {
                @Override
                public void onSuccess(final ArrayList<PTReleaseOrder> value) {
                    if (generation != loadGeneration) {
                        return;
                    }
                    loading = false;
                    // The spinner stops whether the reply has rows or not.
                    refreshLayout.setRefreshing(false);
                    if (value != null) {
                        blankPage.setVisibility(View.GONE);
                        // On page 0 a new adapter is built over the same orders list and attached,
                        // so the click listener has to be set on this new adapter each time.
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
                                    // position indexes orders directly because the adapter is
                                    // built over this very list.
                                    mIntent.putExtra("id",orders.get(position).getId());
                                    startActivity(mIntent);
                                }
                            });
                            adapter.notifyItemRemoved(adapter.getItemCount());
                        }
                        else{
                            // Later pages append to the existing list and notify the existing
                            // adapter.
                            orders.addAll(value);
                            adapter.notifyDataSetChanged();
                            refreshLayout.setRefreshing(false);
                            adapter.notifyItemRemoved(adapter.getItemCount());
                        }
                    }
                    else{
                        // A null result on a later page ends scroll paging by setting noMoreData.
                        // On page 0 it clears the list and shows the empty-state view instead.
                        if (page > 0) {
                            adapter.notifyItemRemoved(adapter.getItemCount());
                            noMoreData = 1;
                        } else {
                            orders.clear();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                            blankPage.removeAllViews();
                            BlankPageView blankPageView = new BlankPageView("您没有执行中的任务",R.mipmap.icon_fabukong);
                            blankPageView.setOnBlankClickListener(new BlankPageView.OnBlankListener() {
                                @Override
                                public void onClick() {
                                    // Retry restarts from page 0; loadOrders also empties the
                                    // blank container itself.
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
                    if (generation != loadGeneration) {
                        return;
                    }
                    loading = false;
                    refreshLayout.setRefreshing(false);
                    // This undoes the page++ done by the scroll listener. For example, a failed
                    // request for page 2 leaves page at 1, so the next bottom scroll asks for page
                    // 2 again.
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

    /**
     * Adds the listener that requests the next page once the last row becomes visible.
     */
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
                // This runs on every scroll event while the last row is showing. For example, with
                // 5 items and position 4 visible, 4 + 1 == 5 passes.
                if (lastVisibleItemPosition + 1 == adapter.getItemCount()) {
                    // Both flags gate the request, so repeated onScrolled events at the bottom
                    // advance page only once per reply.
                    if(noMoreData == 0 && !loading){
                        page++;
                        loadOrders();
                    }
                }
            }
        });
    }

}
