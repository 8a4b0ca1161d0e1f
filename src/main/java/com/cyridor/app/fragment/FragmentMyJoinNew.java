/*
 * Shows a paged, pull-to-refresh list of PTCampaigner orders fetched with a JSON filter, and swaps
 * in a BlankPageView when the first page comes back null or a request fails. Pull-to-refresh, any
 * non-null chat message from PTChatManager and a tap on the blank page reload from page 0, while
 * scrolling to the last row fetches the next page. The fields page, noMoreData, loading and
 * requestSeq are shared by these triggers and by loadData's callbacks, and requestSeq lets only
 * the newest request's callback apply its result.
 */
package com.cyridor.app.fragment;

import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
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
import com.cyridor.app.activity.order.JoinDetailsActivity;
import com.cyridor.app.adapter.MyJoinAdapter;
import com.cyridor.app.model.PTCampaigner;
import com.cyridor.app.widget.BlankPageView;

import java.util.ArrayList;

public class FragmentMyJoinNew extends Fragment {

    RecyclerView recyclerView;
    MyJoinAdapter adapter;
    SwipeRefreshLayout swipeRefresh;
    LinearLayoutManager layoutManager;
    LinearLayout blankPageLayout;

    /**
     * Backing list handed to each new MyJoinAdapter; it is changed in place and the adapter is
     * then notified, so the adapter and the click handler read the same instance.
     */
    ArrayList<PTCampaigner> items = new ArrayList<>();
    /**
     * Zero-based page index sent with the request; 0 means a full reload that clears items first.
     */
    int page = 0;
    private int pageSize = 5;
    /**
     * Set to 1 once a later page returns null, which stops the scroll listener from asking for
     * more; every full reload resets it to 0.
     */
    int noMoreData = 0;
    /**
     * True from the start of loadData until the matching callback runs, so scrolling cannot start
     * a second page while one is in flight.
     */
    private boolean loading = false;
    private PTChatManager.OnChatMessageChangeListener chatListener;
    /**
     * Incremented by every loadData call; a callback whose captured value no longer matches
     * returns at once. For example, a refresh (seq 3) during a page-2 fetch (seq 2) means only seq
     * 3's result is applied.
     */
    private int requestSeq = 0;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_task_item, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initViews(view);
        loadData();

        // The listener is kept in chatListener so onDestroyView can remove the same instance; any
        // non-null message restarts from page 0 and allows paging again.
        PTChatManager.getInstance(TimeApplication.getInstance().getApplicationContext()).addChatMessageChangedListener(chatListener = new PTChatManager.OnChatMessageChangeListener() {
            @Override
            @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
            public void OnChatMessageChanged(PTChatMessage message, boolean isOffline) {
                if (message!=null) {
                    if (message!=null) {
                        noMoreData = 0;
                        page = 0;
                        loadData();
                    }

                }

            }
        });
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Unregistering here keeps chat messages from triggering loadData once this fragment's
        // views are gone.
        PTChatManager.getInstance(TimeApplication.getInstance().getApplicationContext()).removeChatMessageChangedListener(chatListener);
    }

    /**
     * Must run before loadData, because the callbacks use swipeRefresh, blankPageLayout and
     * recyclerView.
     */
    private void initViews(View view){
        blankPageLayout = (LinearLayout) view.findViewById(R.id.fragment_task_item_blank_page);
        recyclerView = (RecyclerView) view.findViewById(R.id.fragment_task_item_recyclerview);
        layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        swipeRefresh = (SwipeRefreshLayout) view.findViewById(R.id.fragment_task_item_refresh);
        //设置刷新时动画的颜色
        swipeRefresh.setColorSchemeResources(R.color.main_blue);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                noMoreData = 0;
                page= 0;
                loadData();
            }
        });

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Triggers when the last visible row is the adapter's final item, for example with
                // 5 items and last visible index 4, 4+1 == 5.
                if (layoutManager.findLastVisibleItemPosition()+1 == adapter.getItemCount()&& noMoreData == 0 && !loading){
                    // page is raised before loadData so the request asks for the next slice;
                    // onFailure lowers it again so the same page is retried.
                    page++;
                    loadData();
                }
            }
        });
    }



        /**
         * Starts one request for the current page; only the callback of the latest request updates
         * loading, the refresh spinner, items and the views.
         */
        final void loadData(){
            if (items != null) {
                if (blankPageLayout != null) {
                    blankPageLayout.removeAllViews();
                }
                // On a full reload the old rows are cleared at once, so the list is empty while
                // the request runs.
                if (page == 0)
                {   items.clear();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                loading = true;
                // page can change before the response arrives, so the success branch uses this
                // captured copy to decide between first page and append.
                final int requestPage = page;
                final int seq = ++requestSeq;

                JsonObject jsonObject = new JsonObject();
                jsonObject.put("s", 1L);
                // The filter is a JSON object with key s set to 1; page and pageSize (5) choose
                // the slice.
                PTCampaigner.getCmpOrderByStatus(jsonObject.toString(), page, pageSize, new PTCampaigner.GetCallback() {
                    @Override
                    public void onSuccess(ArrayList<PTCampaigner> orders) {
                        if (seq != requestSeq) {
                            return;
                        }
                        loading = false;
                        swipeRefresh.setRefreshing(false);

                        if (orders != null) {
                            blankPageLayout.setVisibility(View.GONE);
                            // For the first page a fresh adapter and click listener are built
                            // around items each time.
                            if (requestPage == 0) {

                                items.addAll(orders);
                                adapter = new MyJoinAdapter(getActivity(), items);
                                recyclerView.setAdapter(adapter);
                                adapter.setOnItemClickListener(new MyJoinAdapter.OnRecyclerViewItemClickListener() {
                                    @Override
                                    public void onItemClick(View view, int position) {
                                        Intent intent = new Intent();
                                        intent.setClass(getActivity(), JoinDetailsActivity.class);
                                        // The tapped PTCampaigner goes to JoinDetailsActivity as
                                        // the "order" extra; position indexes items, the list the
                                        // adapter shows.
                                        intent.putExtra("order", items.get(position));
                                        getActivity().startActivity(intent);
                                    }
                                });
                                adapter.notifyItemRemoved(adapter.getItemCount());
                            }
                            else {
                                items.addAll(orders);
                                adapter.notifyDataSetChanged();
                                adapter.notifyItemRemoved(adapter.getItemCount());
                            }
                        }
                        else {
                            //没有返回订单数据时，判定为没有更多数据或者是无订单时的展示
                            if (requestPage > 0){
                                // A null result for a later page means the end of the data, so
                                // paging stops until a reload resets noMoreData.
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
                                BlankPageView blankPageView = new BlankPageView("您还没有新接的订单", R.mipmap.icon_fabukong);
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
                    public void onFailure(int statusCode) {
                        // Stale failures are dropped the same way as stale successes.
                        if (seq != requestSeq) {
                            return;
                        }
                        loading = false;
                        swipeRefresh.setRefreshing(false);
                        // Undoes the scroll listener's page++; on page 0 nothing changes.
                        if (page > 0) {
                            page--;
                        }
                        blankPageLayout.removeAllViews();
                        // The network-error page replaces whatever blank page was shown and offers
                        // a tap that reloads from page 0.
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

}
