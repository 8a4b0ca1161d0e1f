/*
 * Shows the user's joined orders as a paged list of PTCampaigner items fetched five at a time
 * through getCmpOrder. Page 0 replaces the list and builds a new adapter, while later pages are
 * appended. Scrolling to the last item requests the next page unless the end was reached or a
 * request is pending. A swipe, a blank-page tap and any non-null chat message from PTChatManager
 * each restart from page 0. The chat listener is added in onViewCreated and removed in
 * onDestroyView.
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
import com.cyridor.app.R;
import com.cyridor.app.TimeApplication;
import com.cyridor.app.activity.order.JoinDetailsActivity;
import com.cyridor.app.adapter.MyJoinAdapter;
import com.cyridor.app.model.PTCampaigner;
import com.cyridor.app.widget.BlankPageView;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * 所有订单
 */
public class FragmentMyJoinAll extends Fragment {

    RecyclerView recyclerView;
    LinearLayoutManager layoutManager;
    SwipeRefreshLayout refreshLayout;
    LinearLayout blankLayout;
    MyJoinAdapter adapter;
    /**
     * Cleared and refilled on page 0 and appended to on later pages; taps look items up here by
     * adapter position.
     */
    ArrayList<PTCampaigner> campaigners = new ArrayList<>();

    /**
     * The zero-based page index sent to getCmpOrder, which the callbacks also compare against to
     * drop stale responses.
     */
    int page = 0;
    private int pageSize = 5;
    /**
     * Set to 1 once a later page returns null, which stops scroll paging; refresh and chat
     * messages reset it to 0.
     */
    int endReached = 0;
    /**
     * Set by loadData and cleared only by a callback whose page still matches, so the scroll
     * listener waits for the current request.
     */
    boolean loading = false;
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
        // The listener is kept in chatListener so that onDestroyView can remove this same
        // instance.
        PTChatManager.getInstance(TimeApplication.getInstance().getApplicationContext()).addChatMessageChangedListener(chatListener = new PTChatManager.OnChatMessageChangeListener() {
            @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
            @Override
            public void OnChatMessageChanged(PTChatMessage message, boolean localMsg) {
                if (message == null)
                    return;
                if (message != null) {
                    endReached = 0;
                    page = 0;
                    loadData();
                }
            }
        });
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        PTChatManager.getInstance(TimeApplication.getInstance().getApplicationContext()).removeChatMessageChangedListener(chatListener);
    }

    private void initViews(View view) {
        blankLayout = (LinearLayout) view.findViewById(R.id.fragment_task_item_blank_page);
        recyclerView = (RecyclerView) view.findViewById(R.id.fragment_task_item_recyclerview);
        layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.fragment_task_item_refresh);
        refreshLayout.setColorSchemeResources(R.color.main_blue);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                endReached = 0;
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
                // Fires when the last visible position is the final item; for example, with 5
                // items this is position 4, and 4 + 1 == 5.
                if (layoutManager.findLastVisibleItemPosition() + 1 == adapter.getItemCount()) {
                    if (endReached == 0 && !loading) {
                        // The page is advanced before the request is made, and onFailure steps it
                        // back.
                        page++;
                        loadData();
                    }
                }
            }
        });
    }

    final void loadData() {
        if (campaigners != null) {
            if (blankLayout != null)
                blankLayout.removeAllViews();
            loading = true;
            // The callback ignores a response whose page no longer matches the current page.
            final int requestPage = page;
            PTCampaigner.getCmpOrder(page, pageSize, new PTCampaigner.GetCallback() {
                @Override
                public void onSuccess(ArrayList<PTCampaigner> array) {
                    // If a refresh resets page to 0 while page 2 is still loading, the page 2
                    // response returns here and leaves loading as the newer request set it.
                    if (requestPage != page)
                        return;
                    loading = false;
                    refreshLayout.setRefreshing(false);
                    // A null array means no data: on page 0 the empty page is shown, and on later
                    // pages paging stops.
                    if (array != null) {
                        blankLayout.setVisibility(View.GONE);
                        if (page == 0) {
                            campaigners.clear();
                            campaigners.addAll(array);
                            // Each page 0 success builds a new adapter and click listener. The
                            // listener reads campaigners at tap time, so rows from pages appended
                            // later also open correctly.
                            adapter = new MyJoinAdapter(getActivity(), campaigners);
                            recyclerView.setAdapter(adapter);
                            adapter.setOnItemClickListener(new MyJoinAdapter.OnRecyclerViewItemClickListener() {
                                @Override
                                public void onItemClick(View view, int position) {
                                    Intent intent = new Intent();
                                    intent.setClass(getActivity(), JoinDetailsActivity.class);
                                    // Each item must be Serializable at runtime, or this cast
                                    // throws.
                                    intent.putExtra("order", (Serializable) campaigners.get(position));
                                    getActivity().startActivity(intent);
                                }
                            });
                            adapter.notifyDataSetChanged();
                            adapter.notifyItemRemoved(adapter.getItemCount());
                        } else {
                            campaigners.addAll(array);
                            adapter.notifyDataSetChanged();
                            adapter.notifyItemRemoved(adapter.getItemCount());
                        }
                    } else if (page > 0) {
                        adapter.notifyItemRemoved(adapter.getItemCount());
                        endReached = 1;
                    } else {
                        // Page 0 with no data empties the list; adapter is checked because it
                        // exists only after a page 0 success.
                        campaigners.clear();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                        blankLayout.removeAllViews();
                        BlankPageView blankPageView = new BlankPageView("您还没有接到任何订单", R.mipmap.icon_fabukong);
                        blankPageView.setOnBlankClickListener(new BlankPageView.OnBlankListener() {
                            @Override
                            public void onClick() {
                                page = 0;
                                loadData();
                                blankLayout.setVisibility(View.GONE);
                                blankLayout.removeAllViews();
                            }
                        });
                        blankLayout.setVisibility(View.VISIBLE);
                        blankLayout.addView(blankPageView.getBlankView());
                    }
                }

                @Override
                public void onFailure(int statusCode) {
                    if (requestPage != page)
                        return;
                    loading = false;
                    refreshLayout.setRefreshing(false);
                    // Rolls back the scroll listener's advance, so a failed page 3 leaves page at
                    // 2 and a failed page 0 stays at 0. The network blank page is shown in either
                    // case.
                    if (page > 0)
                        page--;
                    blankLayout.removeAllViews();
                    BlankPageView blankPageView = new BlankPageView("网络异常，请检查网络", R.mipmap.icon_wangluokong);
                    blankPageView.setOnBlankClickListener(new BlankPageView.OnBlankListener() {
                        @Override
                        public void onClick() {
                            // Retrying from this page always restarts at page 0.
                            page = 0;
                            loadData();
                            blankLayout.setVisibility(View.GONE);
                            blankLayout.removeAllViews();
                        }
                    });
                    blankLayout.setVisibility(View.VISIBLE);
                    blankLayout.addView(blankPageView.getBlankView());
                }
            });
        }
    }
}
