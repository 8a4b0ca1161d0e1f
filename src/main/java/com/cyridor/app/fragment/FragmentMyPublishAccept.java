/*
 * Shows a paged, pull-to-refresh list of PTReleaseOrder items fetched with a JSON filter, and
 * opens TaskCtrActivity for a tapped order after storing its row in the static selectedPosition.
 * Pull-to-refresh, a non-null chat message and a tap on the blank page reload from page 0, while
 * scrolling to the last row raises loadingMore and page before loadData fetches the next page. A
 * first-page result builds a fresh adapter over items, later pages append to it, and a null first
 * page or any error shows a BlankPageView. Callbacks read the page field as it is when they run,
 * not the value it had when the request was sent.
 */
package com.cyridor.app.fragment;

import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Build;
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

public class FragmentMyPublishAccept extends  Fragment {

    RecyclerView recyclerView;
    MyPublishAdapter adapter;
    SwipeRefreshLayout swipeRefresh;
    LinearLayoutManager layoutManager;
    LinearLayout blankPageLayout;

    /**
     * Static, so one value is shared by every instance and can be read from other classes; it
     * holds the row tapped last.
     */
    public static int selectedPosition;
    ArrayList<PTReleaseOrder> items = new ArrayList<>();
    int page = 0;
    private int pageSize = 5;

    /**
     * Becomes 1 when a later page returns null, which blocks further scroll paging; refresh and
     * chat reloads reset it to 0.
     */
    int noMoreData = 0;

    /**
     * Set only by the scroll listener and cleared in both callbacks, so repeated scroll events
     * don't queue extra page requests.
     */
    boolean loadingMore = false;
    private PTChatManager.OnChatMessageChangeListener chatListener;


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_task_item, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        blankPageLayout = (LinearLayout) view.findViewById(R.id.fragment_task_item_blank_page);
        recyclerView = (RecyclerView) view.findViewById(R.id.fragment_task_item_recyclerview);
        layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        swipeRefresh = (SwipeRefreshLayout) view.findViewById(R.id.fragment_task_item_refresh);
        //设置刷新时动画的颜色
        swipeRefresh.setColorSchemeResources(R.color.main_blue);
        // Empties the list and notifies the adapter before reloading; loadData clears again for
        // page 0, which is harmless.
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                noMoreData = 0;
                items.clear();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                page = 0;
                loadData();
            }
        });

        // The first load starts before the chat listener and scroll listener are attached.
        loadData();

        // Kept in chatListener so onDestroyView removes the same instance; any non-null message
        // reloads from page 0.
        PTChatManager.getInstance(TimeApplication.getInstance().getApplicationContext()).addChatMessageChangedListener(chatListener = new PTChatManager.OnChatMessageChangeListener() {
            @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
            @Override
            public void OnChatMessageChanged(PTChatMessage zenmezaChatMessage, boolean b) {
                if (zenmezaChatMessage!=null) {
                    noMoreData = 0;
                    page = 0;
                    loadData();
                }
            }
        });

        // Attached last; it reads adapter, which is first assigned in the page-0 success callback.
        initScrollListener();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stops chat messages from calling loadData after the views are destroyed.
        PTChatManager.getInstance(TimeApplication.getInstance().getApplicationContext()).removeChatMessageChangedListener(chatListener);
    }




    final void loadData(){
        if (items != null) {
            if (blankPageLayout != null) {
                blankPageLayout.removeAllViews();
            }
            // Page 0 means a full reload, so old rows are cleared before the request.
            if (page == 0)
            {   items.clear();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
          }

            // The filter is a JSON object with keys cat = 0 and s = 7; page and pageSize (5) pick
            // the slice.
            JsonObject jsonObject = new JsonObject();
            jsonObject.put("cat", 0L);
            jsonObject.put("s", 7L);

            PTReleaseOrder.getOrderByStatus(jsonObject.toString(), page, pageSize, new PTReleaseOrder.GetCallback() {
                @Override
                public void onSuccess(ArrayList<PTReleaseOrder> orders) {
                    swipeRefresh.setRefreshing(false);
                    loadingMore = false;
                    if (orders != null) {
                        blankPageLayout.setVisibility(View.GONE);
                        // Decides between rebuilding and appending using page at callback time.
                        if (page == 0) {
                            items.addAll(orders);
                            adapter = new MyPublishAdapter(getActivity(), items);
                            recyclerView.setAdapter(adapter);
                            adapter.setOnItemClickListener(new MyPublishAdapter.OnRecyclerViewItemClickListener() {
                                @Override
                                public void onItemClick(View view, int position) {
                                    // Recorded before the activity starts, so the tapped row can
                                    // be read through the static field.
                                    selectedPosition = position;
                                    Intent intent = new Intent();
                                    intent.setClass(getActivity(), TaskCtrActivity.class);
                                    // Only the order's id is passed to TaskCtrActivity, not the
                                    // whole object.
                                    intent.putExtra("id", items.get(position).getId());
                                    startActivity(intent);
                                }
                            });
                            adapter.notifyItemRemoved(adapter.getItemCount());
                        }
                        else {
                            items.addAll(orders);
                            adapter.notifyDataSetChanged();
                            swipeRefresh.setRefreshing(false);
                            adapter.notifyItemRemoved(adapter.getItemCount());
                        }
                    }
                    else {
                        //没有返回订单数据时，判定为没有更多数据或者是无订单时的展示
                        if (page > 0){
                            // A null later page marks the end of data; noMoreData = 1 stops the
                            // scroll listener from paging further.
                            adapter.notifyItemRemoved(adapter.getItemCount());
                            noMoreData = 1;
                        }
                        else {
                            // A null first page empties the list and shows an empty-state page
                            // whose tap reloads from page 0.
                            items.clear();
                            if (adapter!= null){
                                adapter.notifyDataSetChanged();
                            }
                            blankPageLayout.removeAllViews();
                            BlankPageView blankPageView = new BlankPageView("您没有待验收的任务", R.mipmap.icon_fabukong);
                            blankPageView.setOnBlankClickListener(new BlankPageView.OnBlankListener() {
                                @Override
                                public void onClick() {
                                    page = 0;
                                    loadData();
                                    blankPageLayout.setVisibility(View.GONE);
                                    blankPageLayout.removeAllViews();
                                }
                            });
                            blankPageLayout.setVisibility(View.VISIBLE);
                            blankPageLayout.addView(blankPageView.getBlankView());
                        }
                    }

                }

                @Override
                public void onError(int statusCode) {
                    swipeRefresh.setRefreshing(false);
                    loadingMore = false;
                    // Undoes the scroll listener's page++ so the next scroll asks for the same
                    // page again; on page 0 nothing changes.
                    if (page > 0) {
                        page--;
                    }
                    blankPageLayout.removeAllViews();
                    // Any error, whatever the page, replaces the blank page with a network-error
                    // page that reloads from page 0 when tapped.
                    BlankPageView blankPageView = new BlankPageView("网络异常，请检查网络", R.mipmap.icon_wangluokong);
                    blankPageView.setOnBlankClickListener(new BlankPageView.OnBlankListener() {
                        @Override
                        public void onClick() {
                            page = 0;
                            loadData();
                            blankPageLayout.setVisibility(View.GONE);
                            blankPageLayout.removeAllViews();
                        }
                    });
                    blankPageLayout.setVisibility(View.VISIBLE);
                    blankPageLayout.addView(blankPageView.getBlankView());
                }
            });

        }
    }
    private void initScrollListener() {
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Fires when the last visible row is the adapter's final item, for example with 10
                // items and last visible index 9, 9+1 == 10, as long as more data may exist and no
                // page load is running.
                if (layoutManager.findLastVisibleItemPosition()+1 == adapter.getItemCount() && noMoreData == 0 && !loadingMore){
                    // loadingMore is raised before page++ so that scroll events arriving before
                    // the callback are ignored.
                    loadingMore = true;
                    page ++ ;
                    loadData();
                }

            }
        });
    }
}
