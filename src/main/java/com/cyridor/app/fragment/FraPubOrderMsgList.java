/*
 * Lists the user's published orders whose status is 0 to 7 and opens TaskCtrActivity for a tapped
 * one. lazyLoad fetches the list, filters it into the orders list the adapter was built on, and
 * updates both the base class's emptyLayout state and the local empty view. A receiver for
 * "push_data_update", onResume and loadIfReady only redraw the adapter from data already held, and
 * new data comes only from lazyLoad. The receiver is registered on the application context in
 * onViewCreated and unregistered in onDestroy.
 */
package com.cyridor.app.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.cyridor.app.R;
import com.cyridor.app.TimeApplication;
import com.cyridor.app.activity.order.TaskCtrActivity;
import com.cyridor.app.adapter.PublishOrderMessageAdapter;
import com.cyridor.app.model.PTReleaseOrder;

import java.util.ArrayList;
import java.util.List;

public class FraPubOrderMsgList extends BaseLazyFragment {

    PublishOrderMessageAdapter adapter;
    private View rootView = null;
    private ListView listView;
    LinearLayout emptyLayout3;
    List<PTReleaseOrder> orders;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflated once and reused, so onViewCreated and findEmptyLayout can run again on the same
        // views.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.frg_pub_ordermsg_list, container, false);
        }
        return rootView;

    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The null check registers at most one receiver per fragment; it sits on the application
        // context, so it outlives the view until onDestroy.
        if (updateReceiver == null) {
            updateReceiver = new UpdateDataBroadCast();
            IntentFilter filter = new IntentFilter();
            filter.addAction("push_data_update");
            TimeApplication.getInstance().getApplicationContext().registerReceiver(updateReceiver, filter);
        }

        findEmptyLayout(view);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void findEmptyLayout(View contentView) {
        super.findEmptyLayout(contentView);
        // A fresh list and adapter are made on each call; lazyLoad fills this list, and the
        // adapter shows whatever it holds.
        orders = new ArrayList<>();
        emptyLayout3 = (LinearLayout) rootView.findViewById(R.id.ly_frg_pub);

        listView = (ListView) rootView.findViewById(R.id.lv_publish_order_msg);
        adapter = new PublishOrderMessageAdapter(getContext(), orders);


        // The header-count guard keeps a reused ListView from gaining a second header and footer;
        // the empty ViewStub header shifts positions by one.
        if (listView.getHeaderViewsCount() == 0) {
            listView.addHeaderView(new ViewStub(getContext()));
            listView.addFooterView(new ViewStub(getContext()));
        }
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Position 0 is the header, so position p maps to orders index p - 1; tapping the
                // first order gives position 1 and index 0.
                if (position >= 1) {

                    PTReleaseOrder order = orders.get(position - 1);
                    Intent intent = new Intent(getContext(), TaskCtrActivity.class);
                    intent.putExtra("id", order.getId());
                    startActivity(intent);
                }
            }
        });
    }


    @Override
    public void lazyLoad() {
        // Set before the request. onSuccess sets 4 and onError sets 1.
        emptyLayout.setErrorType(2);

        PTReleaseOrder.getPublishOrderMessageList(new PTReleaseOrder.GetCallback() {
            @Override
            public void onSuccess(ArrayList<PTReleaseOrder> orderArrayList) {

                // Replaces the earlier contents rather than appending to them.
                if (orders.size() > 0) {
                    orders.clear();
                }

                ArrayList<PTReleaseOrder> tmpCmpList = new ArrayList<>();
                if (orderArrayList != null && orderArrayList.size() > 0) {
                    for (int i = 0; i < orderArrayList.size(); i++) {
                        // Keeps statuses 0 through 7: 7 is kept, 8 and -1 are dropped.
                        if (orderArrayList.get(i).getOrderStatus() < 8 && orderArrayList.get(i).getOrderStatus() >= 0) {
                            tmpCmpList.add(orderArrayList.get(i));
                        }
                    }
                }

                // A null or empty response counts as no orders, so the local empty view shows.
                if (tmpCmpList.size() > 0) {
                    emptyLayout3.setVisibility(View.GONE);
                } else {
                    emptyLayout3.setVisibility(View.VISIBLE);
                }

                orders.addAll(tmpCmpList);

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                emptyLayout.setErrorType(4);
            }

            @Override
            public void onError(int error) {
                emptyLayout.setErrorType(1);
            }
        });
    }

    private UpdateDataBroadCast updateReceiver = null;

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (updateReceiver != null) {
            // Unregistered from the same application context it was registered on.
            TimeApplication.getInstance().getApplicationContext().unregisterReceiver(updateReceiver);
        }
    }

    /**
     * Redraws on a push update without fetching new orders.
     */
    private class UpdateDataBroadCast extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Redraws from the current orders without refetching.
     */
    public void loadIfReady() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }
}
