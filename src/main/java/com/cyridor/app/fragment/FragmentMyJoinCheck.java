/*
 * Shows a paged, pull-to-refresh list of campaigner orders whose "s" field is 7, fetched five at a
 * time through PTCampaigner.getCmpOrderByStatus into a RecyclerView. Every load goes through
 * loadData: first view creation, a swipe refresh, a chat message change and a blank-page tap reset
 * page to 0 first, while scrolling to the last row raises page by one. The fields page, noMoreData
 * and loading carry paging state between these triggers and the asynchronous reply. initViews must
 * run before loadData, because the reply callbacks use refreshLayout, recyclerView and
 * blankContainer.
 */
package com.cyridor.app.fragment;

import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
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

import java.io.Serializable;
import java.util.ArrayList;

public class FragmentMyJoinCheck extends Fragment {

    RecyclerView recyclerView;
    MyJoinAdapter adapter;

    SwipeRefreshLayout refreshLayout;
    LinearLayoutManager layoutManager;
    LinearLayout blankContainer;

    /**
     * Filled and cleared in place and never reassigned, so each new MyJoinAdapter and the item
     * click handler read this same list.
     */
    ArrayList<PTCampaigner> items = new ArrayList<>();


    /**
     * Zero-based page index sent with each request; 0 clears items and rebuilds the adapter,
     * higher values append.
     */
    int page = 0;
    private int pageSize = 5;
    /**
     * Set to 1 when a later page comes back null, which stops scroll paging until a refresh or
     * chat change sets it back to 0.
     */
    int noMoreData = 0;
    /**
     * True while a page request is pending. Scroll paging waits for its reply.
     */
    boolean loading = false;
    /**
     * Kept in a field so onDestroyView removes the same listener instance that onViewCreated
     * registered.
     */
    private PTChatManager.OnChatMessageChangeListener chatListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_task_item, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initViews(view);
        loadData();
        PTChatManager.getInstance(TimeApplication.getInstance().getApplicationContext()).addChatMessageChangedListener(chatListener = new PTChatManager.OnChatMessageChangeListener() {
            @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
            @Override
            public void OnChatMessageChanged(PTChatMessage message, boolean isAdd) {
                // Any non-null chat message change, added or not, reloads from page 0 and lets
                // paging run again.
                if (message != null && message != null) {
                    noMoreData = 0;
                    page = 0;
                    loadData();
                }
            }
        });
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Paired with the registration in onViewCreated, so the manager stops calling loadData
        // after this fragment's views are gone.
        PTChatManager.getInstance(TimeApplication.getInstance().getApplicationContext()).removeChatMessageChangedListener(chatListener);
    }

    //初始化控件
    private void initViews(View v) {
        blankContainer = (LinearLayout) v.findViewById(R.id.fragment_task_item_blank_page);
        recyclerView = (RecyclerView) v.findViewById(R.id.fragment_task_item_recyclerview);
        layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        refreshLayout = (SwipeRefreshLayout) v.findViewById(R.id.fragment_task_item_refresh);
        refreshLayout.setColorSchemeResources(R.color.main_blue);

        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Clearing noMoreData lets a list that had reached its end page again after the
                // refresh.
                noMoreData = 0;
                page = 0;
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
                int lastVisibleItem = layoutManager.findLastVisibleItemPosition();
                // With five rows, scrolling so position 4 is the last visible gives 4 + 1 == 5, so
                // page goes from 0 to 1 and the next five are requested; noMoreData and loading
                // keep further scroll events from asking again.
                if (lastVisibleItem + 1 == adapter.getItemCount() && noMoreData == 0 && !loading) {
                    page++;
                    loadData();
                }
            }
        });

    }

    //加载数据
    final void loadData() {
        if (items != null) {
            if (blankContainer != null) {
                blankContainer.removeAllViews();
            }

            // A fresh load empties the list before the request is sent, so the view stays empty
            // until the reply arrives.
            if (page == 0) {
                items.clear();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

            JsonObject status = new JsonObject();
            // Filter object with key "s" set to 7, passed to the request in its string form.
            status.put("s", 7L);

            // Set before the request and cleared at the start of both callbacks, so refresh and
            // first loads also hold off scroll paging.
            loading = true;
            PTCampaigner.getCmpOrderByStatus(status.toString(), page, pageSize, new PTCampaigner.GetCallback() {
                @Override
                public void onSuccess(ArrayList<PTCampaigner> ptCampaigners) {
                    loading = false;
                    refreshLayout.setRefreshing(false);
                    if (ptCampaigners != null) {
                        //下拉刷新或者首次加载
                        if (page == 0) {
                            // On page 0 a new adapter is built over the refilled list and its
                            // click listener attached again, since the previous adapter is
                            // replaced.
                            items.addAll(ptCampaigners);
                            //创建适配器
                            adapter = new MyJoinAdapter(getActivity(), items);

                            recyclerView.setAdapter(adapter);
                            adapter.setOnItemClickListener(new MyJoinAdapter.OnRecyclerViewItemClickListener() {
                                @Override
                                public void onItemClick(View view, int position) {
                                    Intent intent = new Intent();
                                    intent.setClass(getActivity(), JoinDetailsActivity.class);
                                    // The tapped order is passed under the "order" extra; the cast
                                    // means PTCampaigner instances must be Serializable at
                                    // runtime.
                                    intent.putExtra("order", (Serializable) items.get(position));
                                    getActivity().startActivity(intent);
                                }
                            });
                            adapter.notifyItemRemoved(adapter.getItemCount());
                        }
                        //上来刷新
                        else {
                            // Later pages append, so rows already shown keep their positions.
                            items.addAll(ptCampaigners);
                            adapter.notifyDataSetChanged();
                            adapter.notifyItemRemoved(adapter.getItemCount());
                        }
                    } else {
                        //如果是上拉 就是没数据
                        if (page > 0) {
                            // Only a null reply counts as no data; an empty non-null list takes
                            // the branch above and adds nothing. Here page keeps its raised value.
                            adapter.notifyItemRemoved(adapter.getItemCount());
                            noMoreData = 1;
                        }
                        //如果是刷新 就是主动刷新 网络也通 就是没返回数据
                        else {
                            // A null first page shows a blank page whose tap reloads from page 0
                            // and hides the container.
                            items.clear();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                            blankContainer.removeAllViews();
                            BlankPageView blankPageView = new BlankPageView("您没有验收中的订单", R.mipmap.icon_fabukong);
                            blankPageView.setOnBlankClickListener(new BlankPageView.OnBlankListener() {
                                @Override
                                public void onClick() {
                                    page = 0;
                                    loadData();
                                    blankContainer.setVisibility(View.GONE);
                                    blankContainer.removeAllViews();
                                }
                            });
                            blankContainer.setVisibility(View.VISIBLE);
                            blankContainer.addView(blankPageView.getBlankView());
                        }
                    }
                }

                @Override
                public void onFailure(int i) {
                    loading = false;
                    refreshLayout.setRefreshing(false);
                    // Rolls back the raised page so the next scroll asks for the same page again;
                    // for example, a failed page 2 returns page to 1 and the next scroll requests
                    // 2 again.
                    if (page > 0) {
                        page--;
                    }
                    // A failure on any page replaces the container's content with the network
                    // error view, whose tap restarts from page 0.
                    blankContainer.removeAllViews();
                    BlankPageView blankPageView = new BlankPageView("网络异常，请检查网络", R.mipmap.icon_wangluokong);
                    blankPageView.setOnBlankClickListener(new BlankPageView.OnBlankListener() {
                        @Override
                        public void onClick() {
                            page = 0;
                            loadData();
                            blankContainer.setVisibility(View.GONE);
                            blankContainer.removeAllViews();
                        }
                    });
                    blankContainer.setVisibility(View.VISIBLE);
                    blankContainer.addView(blankPageView.getBlankView());
                }
            });
        }
    }
}
