/*
 * Shows a pull-to-refresh, paged list of release orders fetched through getOrderByStatus with the
 * query {"cat":0,"s":1}, five per page. loadOrders fetches whatever page the shared page field
 * holds. The swipe-refresh listener, the chat-message listener and taps on the blank page reset it
 * to 0, while the scroll listener advances it when the last row comes on screen. The loading and
 * noMoreData fields stop scroll loads while a request is outstanding or after a later page
 * returned null. Tapping a row records its position and opens TaskCtrActivity with that order's
 * id.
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
import android.support.v7.widget.OrientationHelper;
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

public class FragmentMyPublishChoose extends Fragment {
    RecyclerView recyclerView;
    SwipeRefreshLayout refreshLayout;
    LinearLayout blankContainer;
    MyPublishAdapter adapter;
    ArrayList<PTReleaseOrder> orders = new ArrayList<PTReleaseOrder>();
    /**
     * Static, so the last tapped row position is shared by every instance of this fragment and can
     * be read without a reference to it.
     */
    public static int selectedPosition;
    LinearLayoutManager layoutManager;
    /**
     * Zero-based index of the page to fetch next; page 0 means a fresh list, higher values append
     * to it.
     */
    int page = 0;
    private int pageSize = 5;
    /**
     * Set to 1 when a later page comes back null, which stops scroll-triggered loads; only a
     * refresh or a new chat message sets it back to 0.
     */
    int noMoreData = 0;
    /**
     * True from the start of a request until either callback runs, so scrolling cannot start
     * another request for the next page in between.
     */
    private boolean loading = false;
    /**
     * Kept in a field so onDestroyView can remove the exact listener instance that onViewCreated
     * added.
     */
    private PTChatManager.OnChatMessageChangeListener chatListener;

    public FragmentMyPublishChoose() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_task_item, container, false);
    }

    /**
     * Finds the views, sets up the vertical list and the refresh colour, then starts the first
     * load and registers the chat and scroll listeners; the scroll listener is added after the
     * first request is already in flight.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
         /*recyclerView*/
        blankContainer = (LinearLayout) view.findViewById(R.id.fragment_task_item_blank_page);
        recyclerView = (RecyclerView) view.findViewById(R.id.fragment_task_item_recyclerview);
        layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(OrientationHelper.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());

    /*refreshLayout*/
        refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.fragment_task_item_refresh);
        refreshLayout.setColorSchemeResources(R.color.main_blue);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Resets paging so the reload starts from the first page and scroll loading works
                // again even after an empty page ended it.
                noMoreData = 0;
                orders.clear();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                page = 0;
                loadOrders();
            }
        });


        loadOrders();
        // Any non-null chat message reloads the list from page 0, so it updates without the user
        // pulling to refresh.
        PTChatManager.getInstance(TimeApplication.getInstance()
                .getApplicationContext())
                .addChatMessageChangedListener(chatListener = new PTChatManager.OnChatMessageChangeListener() {
                    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
                    @Override
                    public void OnChatMessageChanged(PTChatMessage pTChatMessage,
                                                     boolean b) {
                        if (pTChatMessage != null) {
                            noMoreData = 0;
                            page = 0;
                            loadOrders();
                        }
                    }
                });

        setupLoadMore();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Removing the listener here stops chat events from calling loadOrders once the views it
        // touches are gone.
        PTChatManager.getInstance(TimeApplication.getInstance().getApplicationContext()).removeChatMessageChangedListener(chatListener);
    }


    /**
     * Clears any blank page and empties the list when page is 0, then requests page `page` of
     * pageSize rows. On success the callback builds a new adapter for page 0 or appends for later
     * pages. A null result or an error shows a blank page and changes the paging state.
     */
    final void loadOrders() {


        if (orders!=null) {
            if (blankContainer !=null){
                blankContainer.removeAllViews();
            }
            if (page == 0) {
                orders.clear();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            // Set before the request goes out so onScrolled sees it at once; both callbacks clear
            // it.
            loading = true;
            JsonObject jsonObject = new JsonObject();
            jsonObject.put("cat", 0L);

            jsonObject.put("s", 1L);

            PTReleaseOrder.getOrderByStatus(jsonObject.toString(), page, pageSize, new PTReleaseOrder.GetCallback() {
                @Override
                public void onSuccess(ArrayList<PTReleaseOrder> ptReleaseOrders) {
                    refreshLayout.setRefreshing(false);
                    loading = false;
                    // Only a null result counts as no data; an empty list takes this branch.
                    if (ptReleaseOrders != null) {
                        blankContainer.setVisibility(View.GONE);
                        // Page 0 replaces the adapter with a new one over the same orders list, so
                        // the click listener has to be attached again each time.
                        if (page == 0) {
                            orders.addAll(ptReleaseOrders);
                            adapter = new MyPublishAdapter(getActivity(), orders);
                            recyclerView.setAdapter(adapter);
                            adapter.setOnItemClickListener(new MyPublishAdapter.OnRecyclerViewItemClickListener() {
                                @Override
                                public void onItemClick(View view, int position) {
                                    // The position indexes orders directly because the adapter was
                                    // built over that same list.
                                    selectedPosition = position;
                                    Intent intent = new Intent();
                                    intent.setClass(getActivity(), TaskCtrActivity.class);
                                    intent.putExtra("id", orders.get(position).getId());
                                    startActivity(intent);
                                }
                            });
                            adapter.notifyItemRemoved(adapter.getItemCount());
                        } else {
                            orders.addAll(ptReleaseOrders);
                            adapter.notifyDataSetChanged();
                            refreshLayout.setRefreshing(false);
                            adapter.notifyItemRemoved(adapter.getItemCount());
                        }

                    } else {
                        // For a later page, null means the end of the data; for page 0 it means
                        // there is nothing to show, so a blank page with a retry tap appears
                        // instead.
                        if (page > 0) {
                            adapter.notifyItemRemoved(adapter.getItemCount());
                            noMoreData = 1;
                        } else {
                            orders.clear();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                            blankContainer.removeAllViews();
                            BlankPageView blankView = new BlankPageView("您没有待选中的任务", R.mipmap.icon_fabukong);
                            blankView.setOnBlankClickListener(new BlankPageView.OnBlankListener() {
                                @Override
                                public void onClick() {
                                    // Tapping the empty page retries from the first page.
                                    page = 0;
                                    loadOrders();
                                    blankContainer.setVisibility(View.GONE);
                                    blankContainer.removeAllViews();
                                }
                            });
                            blankContainer.setVisibility(View.VISIBLE);
                            blankContainer.addView(blankView.getBlankView());
                        }

                    }
                }

                @Override
                public void onError(int error) {
                    refreshLayout.setRefreshing(false);
                    loading = false;
                    // Steps page back after a later page fails, so the next scroll to the bottom
                    // asks for the same page again; for example, page 2 fails, page becomes 1, and
                    // the next trigger raises it to 2.
                    if (page > 0) {
                        page--;
                    }
                    blankContainer.removeAllViews();
                    BlankPageView blankView = new BlankPageView("网络异常，请检查网络", R.mipmap.icon_wangluokong);
                    // Tapping the error page reloads from page 0 rather than retrying only the
                    // page that failed.
                    blankView.setOnBlankClickListener(new BlankPageView.OnBlankListener() {
                        @Override
                        public void onClick() {
                            page = 0;
                            loadOrders();
                            blankContainer.setVisibility(View.GONE);
                            blankContainer.removeAllViews();
                        }
                    });
                    blankContainer.setVisibility(View.VISIBLE);
                    blankContainer.addView(blankView.getBlankView());
                }
            });
        }


    }

    private void setupLoadMore() {

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Index of the last row on screen; with 5 rows, a value of 4 makes 4 + 1 equal the
                // item count and triggers the next page.
                int lastVisibleItem = layoutManager.findLastVisibleItemPosition();

                // load the next page once the last item is visible
                if (lastVisibleItem + 1 == adapter.getItemCount()) {
                    if (noMoreData == 0 && !loading) {
                        // Incremented before loadOrders so the request reads the new page number;
                        // onError undoes it if the request fails.
                        page++;
                        loadOrders();
                    }
                }
            }
        });
    }
}
