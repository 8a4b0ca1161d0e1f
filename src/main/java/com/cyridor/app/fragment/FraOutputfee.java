/*
 * Shows one month's receipts with a total amount, loading pageSize receipts per page and appending
 * more when the user flings to the end. onViewCreated binds the views and sets the month label
 * from today's date, but the data is fetched by refreshData, which lazyLoad, pull-to-refresh and
 * setMonth all call. refreshData resets paging and refills the shared receipts list, and
 * updateView builds a new WalletAdapter over that list. The scroll listener posts a delayed
 * message whose handler fetches the next page and appends it to the same list. pageIndex and
 * hasMore are the paging state shared by these paths.
 */
package com.cyridor.app.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyridor.app.R;
import com.cyridor.app.TimeApplication;
import com.cyridor.app.adapter.WalletAdapter;
import com.cyridor.app.model.PTReceipt;
import com.cyridor.app.utils.DensityUtil;
import com.cyridor.app.utils.ToastUtil;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * desc   : 收支明细
 */

public class FraOutputfee extends BaseLazyFragment implements SwipeRefreshLayout.OnRefreshListener {

    private LinearLayout emptyLayout2;
    private RecyclerView recyclerView;
    private TextView monthView;
    private TextView moneyView;
    private int month;
    private View rootView = null;
    /**
     * Static, so every instance shares one formatter; its pattern gives a four-digit year, a dash
     * and a two-digit month, the form setMonth slices.
     */
    private static final SimpleDateFormat monthFormat = new SimpleDateFormat("yyyy-MM");
    /**
     * Month key sent with every receipt request; set from today in loadIfReady or by the caller in
     * setMonth.
     */
    String currentMonth;
    /**
     * Zero-based page number; refreshData resets it to 0 and each load-more adds 1 before
     * requesting, while hasMore holds.
     */
    int pageIndex = 0;
    double totalSum;
    List<PTReceipt> receipts = new ArrayList<>();
    WalletAdapter adapter;
    /**
     * Receipts per page; a response of pageSize + 1 items is trimmed back to pageSize before use.
     */
    int pageSize = 7;
    SwipeRefreshLayout refreshLayout;
    LinearLayoutManager layoutManager;
    /**
     * Updated on every scroll so onScrollStateChanged can tell whether the last adapter item is on
     * screen.
     */
    int lastVisiblePosition;
    /**
     * Cleared when a load-more returns nothing; while false, pageIndex stays put, so a later
     * load-more asks for the same page again.
     */
    boolean hasMore = true;

    /**
     * Runs the load-more request; the scroll listener sends it an empty message 2000 ms late and
     * the message content is ignored. The no-argument Handler binds to the looper of the thread
     * that builds the fragment.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            if (hasMore) {
                // After a refresh pageIndex is 0, so the first load-more requests page 1 and the
                // next one page 2.
                pageIndex++;
            }
            PTReceipt.getReceiptInRange(0, currentMonth, pageIndex, pageSize, new PTReceipt.GetCallback() {
                @Override
                public void onReceiptsLoaded(List<PTReceipt> ptReceiptList) {
                    // A null or empty page, or no adapter yet, clears hasMore and shows a "no more
                    // data" toast. refreshData sets hasMore back to true.
                    if (ptReceiptList == null || ptReceiptList.size() <= 0 || adapter == null) {
                        hasMore = false;
                        ToastUtil.show(TimeApplication.getInstance().getApplicationContext(), "没有更多数据了");
                    } else {
                        // With pageSize 7, a response of 8 drops the item at index 7 and appends
                        // the other 7; any other size is appended whole.
                        if (ptReceiptList.size() == pageSize + 1) {
                            ptReceiptList.remove(pageSize);
                            receipts.addAll(ptReceiptList);
                        } else {
                            receipts.addAll(ptReceiptList);
                        }
                        adapter.notifyDataSetChanged();
                    }

                    if (adapter != null) {
                        adapter.notifyItemRemoved(adapter.getItemCount());
                    }
                }
            });
        }
    };

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // Inflated only once; later calls return the cached view, so findEmptyLayout can run again
        // on the same views.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.frg_inputfee, container, false);
        }

        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Must run before loadIfReady, which uses refreshLayout and monthView.
        findEmptyLayout(view);

        loadIfReady();


    }

    /**
     * Wires pull-to-refresh and shows the current month; it fetches no data.
     */
    private void loadIfReady() {

        refreshLayout.setOnRefreshListener(this);

        Date date = new Date(System.currentTimeMillis());
        // Date.getMonth is zero-based, hence the +1, so January gives 1.
        month = date.getMonth() + 1;

        currentMonth = monthFormat.format(date);
        // Pads to two digits: month 3 shows "03月", month 11 shows "11月".
        if (month < 10) {
            monthView.setText("0" + month + "月");
        } else {
            monthView.setText(month + "月");
        }
    }

    /**
     * Reloads page 0 of currentMonth and resets paging so load-more starts over.
     */
    private void refreshData() {
        refreshLayout.setRefreshing(true);
        pageIndex = 0;
        hasMore = true;
        PTReceipt.getReceiptInRange(0, currentMonth, pageIndex, pageSize, new PTReceipt.GetCallback() {
            @Override
            public void onReceiptsLoaded(List<PTReceipt> ptReceipts) {
                String type = null;
                totalSum = Double.valueOf(0);
                if (ptReceipts != null) {
                    // Each receipt whose type is "0" overwrites totalSum with the absolute value
                    // of its sum, so the last such receipt in the page sets the figure; sums -5
                    // then -12 give 12.
                    for (PTReceipt receipt : ptReceipts) {
                        type = receipt.getType();
                        if (type != null && type.equals("0")) {
                            totalSum = Math.abs(receipt.getSum());
                        }
                    }
                }
                receipts.clear();
                // type now holds the last receipt's type, so the list is filled only when that
                // last receipt has type "0"; otherwise receipts stays empty and the empty view
                // shows.
                if (ptReceipts != null && "0".equals(type)) {
                    if (ptReceipts.size() == pageSize + 1) {
                        ptReceipts.remove(pageSize);
                        receipts.addAll(ptReceipts);
                    } else {
                        receipts.addAll(ptReceipts);
                    }
                }

                updateView();

                // Keeps the spinner up for one more second after the data is drawn.
                refreshLayout.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        refreshLayout.setRefreshing(false);
                    }
                }, 1000);

            }
        });
    }

    /**
     * Shows totalSum and puts a new adapter over the shared receipts list, so later load-more
     * appends reach the list on screen.
     */
    final void updateView() {

        // 12.5 renders as "￥12.50" and 0 as "￥0.00".
        DecimalFormat format = new DecimalFormat("￥#0.00");
        moneyView.setText(format.format(totalSum));

        if (receipts != null) {
            if (receipts.size() == 0) {
                emptyLayout2.setVisibility(View.VISIBLE);
            } else {
                emptyLayout2.setVisibility(View.GONE);
            }

            adapter = new WalletAdapter(TimeApplication.getInstance().getApplicationContext(), receipts);
            if (null != adapter) {
                recyclerView.setAdapter(adapter);
                adapter.notifyDataSetChanged();
                adapter.notifyItemRemoved(adapter.getItemCount());
            }
        }
    }

    @Override
    protected void findEmptyLayout(View contentView) {
        refreshLayout = (SwipeRefreshLayout) contentView.findViewById(R.id.fra_inputfee_refresh);
        recyclerView = (RecyclerView) contentView.findViewById(R.id.ry_fra_inputfee);
        // Lets the spinner travel down to 100 dp, converted to pixels for this screen.
        refreshLayout.setProgressViewOffset(false, 0, DensityUtil.dip2px(getContext(), 100));
        //设置进度条的颜色
        refreshLayout.setColorSchemeResources(android.R.color.holo_blue_light,
                android.R.color.holo_blue_bright);

        moneyView = (TextView) contentView.findViewById(R.id.tv_putfee_money);
        layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);
        monthView = (TextView) contentView.findViewById(R.id.tv_fra_month);
        emptyLayout2 = (LinearLayout) contentView.findViewById(R.id.ly_inputfee);
        // Drops earlier listeners so a reused root view doesn't stack duplicates that would each
        // post a load-more.
        recyclerView.clearOnScrollListeners();
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Load-more starts only when a fling settles with the last item visible and at
                // least a full page shown; with 7 items lastVisiblePosition must be 6, and with
                // fewer than 7 nothing loads.
                if (adapter != null && newState == RecyclerView.SCROLL_STATE_SETTLING
                        && lastVisiblePosition + 1 == adapter.getItemCount() && adapter.getItemCount() >= pageSize) {
                    handler.sendEmptyMessageDelayed(0, 2000);
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                lastVisiblePosition = layoutManager.findLastVisibleItemPosition();
            }
        });
    }

    @Override
    public void lazyLoad() {
        // The first lazy load and pull-to-refresh both reset to page 0 through refreshData.
        refreshData();
    }

    @Override
    public void onRefresh() {
        refreshData();
    }

    public void setMonth(String currentMonth) {
        this.currentMonth = currentMonth;
        // Takes characters 5 and 6 of the "yyyy-MM" form, the month digits, so a value ending
        // "-04" shows "04月". Text shorter than 7 characters throws
        // StringIndexOutOfBoundsException, and monthView must already be bound.
        String month = currentMonth.substring(5, 7);
        monthView.setText(month + "月");
        refreshData();
    }
}
