/*
 * Shows one month's income receipts with a money total. It reloads on the first lazy show, on
 * pull-to-refresh, and when setMonth picks another month. refreshData keeps requesting pages of
 * pageSize through a single callback object that counts its own pages, and stops when a page comes
 * back short or null. It then filters the collected receipts by type, sums their fees and installs
 * a new list adapter. findEmptyLayout binds every view field, so it has to run in onViewCreated
 * before any refresh touches the views.
 */
package com.cyridor.app.fragment;

import android.os.Bundle;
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

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * desc   : 收入明细（按月）
 */
public class FraInputfee extends BaseLazyFragment implements SwipeRefreshLayout.OnRefreshListener {
    /**
     * For a value shaped yyyy-MM, characters 5 and 6 are the month digits, which is what the
     * substring(5, 7) calls below rely on.
     */
    private static final SimpleDateFormat monthFormat = new SimpleDateFormat("yyyy-MM");
    private View rootView;
    private SwipeRefreshLayout refreshLayout;
    private RecyclerView recyclerView;
    private TextView monthView, moneyView;
    private LinearLayout emptyLayout;
    private final List<PTReceipt> receipts = new ArrayList<>();
    /**
     * Set to the current month when the fragment object is created.
     */
    private String currentMonth = monthFormat.format(new Date());
    /**
     * A page with at least this many receipts counts as full and triggers a request for the next
     * page.
     */
    private int pageSize = 20;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The inflated view is kept, so a later onCreateView returns the same view instead of
        // inflating again.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.frg_inputfee, container, false);
        }
        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        findEmptyLayout(view);
        refreshLayout.setOnRefreshListener(this);
        // Keeps the leading zero, so the label reads like "03月".
        monthView.setText(currentMonth.substring(5, 7) + "月");
    }

    @Override
    protected void findEmptyLayout(View contentView) {
        refreshLayout = (SwipeRefreshLayout) contentView.findViewById(R.id.fra_inputfee_refresh);
        recyclerView = (RecyclerView) contentView.findViewById(R.id.ry_fra_inputfee);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        moneyView = (TextView) contentView.findViewById(R.id.tv_putfee_money);
        monthView = (TextView) contentView.findViewById(R.id.tv_fra_month);
        emptyLayout = (LinearLayout) contentView.findViewById(R.id.ly_inputfee);
    }

    /** 选择月份（"yyyy-MM"） */
    public void setMonth(String month) {
        currentMonth = month;
        // The month must follow the yyyy-MM shape, or substring throws. monthView must already be
        // bound, so this only works after onViewCreated.
        monthView.setText(month.substring(5, 7) + "月");
        refreshData();
    }

    // 一页满了就接着取下一页，整月取完再显示列表和合计
    private void refreshData() {
        refreshLayout.setRefreshing(true);
        // Receipts from all pages collect here and replace the shown list only when paging ends,
        // so the visible list does not change midway.
        final List<PTReceipt> loaded = new ArrayList<>();
        PTReceipt.getReceiptInRange(PTReceipt.intype, currentMonth, 0, pageSize, new PTReceipt.GetCallback() {
            // Counts pages already requested after the initial page 0, so the first follow-up asks
            // for page 1.
            private int page;

            @Override
            public void onReceiptsLoaded(List<PTReceipt> list) {
                if (list != null) {
                    loaded.addAll(list);
                    // With pageSize 20, a page of 20 leads to another request and a page of 7 ends
                    // the loop. A month with exactly 40 receipts therefore takes three requests,
                    // the last one returning fewer than 20.
                    if (list.size() >= pageSize) {
                        // Passes this same callback, so page keeps counting and loaded keeps
                        // growing across requests.
                        PTReceipt.getReceiptInRange(PTReceipt.intype, currentMonth, ++page, pageSize, this);
                        return;
                    }
                }
                receipts.clear();
                double total = 0;
                if (list != null) {
                    for (PTReceipt receipt : loaded) {
                        // Receipts whose getType is not TypeIn are left out of both the list and
                        // the total.
                        if (PTReceipt.TypeIn.equals(receipt.getType())) {
                            receipts.add(receipt);
                            total += receipt.getFee();
                        }
                    }
                }
                // Two decimals with a yuan sign: a total of 12.5 shows as ￥12.50, and 0 shows as
                // ￥0.00.
                moneyView.setText(new DecimalFormat("￥#0.00").format(total));
                emptyLayout.setVisibility(receipts.isEmpty() ? View.VISIBLE : View.GONE);
                // A new WalletAdapter is created on every refresh, using the application context
                // rather than the fragment's.
                recyclerView.setAdapter(new WalletAdapter(TimeApplication.getInstance().getApplicationContext(), receipts));
                // The spinner is switched off only after the whole month has loaded, however many
                // pages that took.
                refreshLayout.setRefreshing(false);
            }
        });
    }

    @Override
    public void lazyLoad() {
        refreshData();
    }

    @Override
    public void onRefresh() {
        refreshData();
    }
}
