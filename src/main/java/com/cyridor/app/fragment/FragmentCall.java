/*
 * Shows a receipt list handed in through setReceipts, with an empty view when that list has no
 * items. initViews reads receipts only once, when the view is created, so the list must be set
 * before then; setting it later changes nothing on screen until the view is built again. If
 * receipts was never set, no adapter is attached and the empty view keeps its layout default.
 */
package com.cyridor.app.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.cyridor.app.R;
import com.cyridor.app.TimeApplication;
import com.cyridor.app.adapter.MessageBillAdapter;
import com.cyridor.app.model.PTReceipt;

import java.util.List;

public class FragmentCall extends Fragment {

    private RecyclerView recyclerView;
    private LinearLayout emptyLayout;
    /**
     * Set by the host before the view exists; may stay null.
     */
    private List<PTReceipt> receipts;


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_messge_info, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        initViews(view);
    }

    private void initViews(View view){
        emptyLayout = (LinearLayout) view.findViewById(R.id.ly_messageinfo);
        recyclerView = (RecyclerView) view.findViewById(R.id.ry_fra_info);
        LinearLayoutManager layoutManager = new LinearLayoutManager(TimeApplication.getInstance().getApplicationContext());
        recyclerView.setLayoutManager(layoutManager);

        // A null list skips both the empty-view toggle and the adapter.
        if (receipts != null) {
            if (receipts.size() == 0) {
                emptyLayout.setVisibility(View.VISIBLE);
            } else {
                emptyLayout.setVisibility(View.GONE);
            }
            MessageBillAdapter adapter = new MessageBillAdapter(receipts);
            recyclerView.setAdapter(adapter);
        }

    }

    //接口获取数据回调
    public void setReceipts(List<PTReceipt> receipts){
        // Only stores the reference; the views are not touched.
        this.receipts = receipts;
    }

}
