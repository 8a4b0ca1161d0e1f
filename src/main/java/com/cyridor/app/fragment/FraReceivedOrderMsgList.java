/*
 * Lists joined-order records with status 0 to 7, each paired with its chat, and opens
 * JoinDetailsActivity for a tapped one. lazyLoad fetches and filters into campaigners, then
 * loadIfReady rebuilds chats so chats index i belongs to campaigners index i, and setData hands
 * both lists to the adapter. onResume repeats the chat rebuild so chats are looked up again on
 * each return to the screen. findEmptyLayout creates the lists and adapter, so it must run before
 * onResume or lazyLoad use them.
 */
package com.cyridor.app.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.zenmeza.android.sdk.manager.PTChatManager;
import com.zenmeza.android.sdk.model.PTChat;
import com.cyridor.app.R;
import com.cyridor.app.activity.order.JoinDetailsActivity;
import com.cyridor.app.adapter.ReceiveOrderMessageAdapter;
import com.cyridor.app.model.PTCampaigner;

import java.util.ArrayList;
import java.util.List;

/**
 * 参加订单聊天Compaigner端
 */

public class FraReceivedOrderMsgList extends BaseLazyFragment {
    private View rootView;
    private ListView listView;
    ReceiveOrderMessageAdapter adapter;
    ArrayList<PTCampaigner> campaigners;
    List<PTChat> chats;
    LinearLayout emptyLayout4;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated once and reused on later calls.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.frg_received_ordermsg_list, container, false);
        }
        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        findEmptyLayout(view);
    }

    @Override
    public void onResume() {
        super.onResume();
        loadIfReady();
        // adapter exists here because findEmptyLayout runs in onViewCreated, before onResume.
        adapter.setData(campaigners,chats);

    }

    @Override
    protected void findEmptyLayout(View contentView) {
        super.findEmptyLayout(contentView);
        // Fresh lists on each call; the adapter is built over these exact instances.
        campaigners = new ArrayList<>();
        chats = new ArrayList<>();
        emptyLayout4 = (LinearLayout) rootView.findViewById(R.id.ly_frg_order);
        listView = (ListView) rootView.findViewById(R.id.lv_receive_order_msg);
        adapter = new ReceiveOrderMessageAdapter(getContext(), campaigners, chats);

        // Header and footer are each added only when missing, so a reused ListView keeps exactly
        // one of each.
        if (listView.getHeaderViewsCount() == 0) {
            listView.addHeaderView(new ViewStub(getContext()));
        }
        if (listView.getFooterViewsCount() == 0) {
            listView.addFooterView(new ViewStub(getContext()));
        }
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {



                // Position 0 is the header, so position p is campaigners index p - 1.
                if (position >= 1) {
                    PTCampaigner order = campaigners.get(position - 1);

                    Intent intent = new Intent(getContext(), JoinDetailsActivity.class);
                    // Passes the whole campaigner record under the "order" key.
                    intent.putExtra("order", order);
                    startActivity(intent);
                }

            }
        });

    }

    @Override
    public void lazyLoad() {
        // 2 while loading, 4 after success, 1 on failure.
        emptyLayout.setErrorType(2);
        PTCampaigner.getCmpOrderChatList(new PTCampaigner.GetCallback() {
            @Override
            public void onSuccess(ArrayList<PTCampaigner> orderArrayList) {

                if (campaigners.size() > 0) {
                    campaigners.clear();
                }

                ArrayList<PTCampaigner> tmpCmpList = new ArrayList<>();

                if (orderArrayList != null && orderArrayList.size() > 0) {
                    for (int i = 0; i < orderArrayList.size(); i++) {
                        // Keeps statuses 0 through 7; 8 and negatives are dropped.
                        if (orderArrayList.get(i).getOrderStatus() < 8 && orderArrayList.get(i).getOrderStatus() >= 0) {
                            tmpCmpList.add(orderArrayList.get(i));
                        }
                    }
                }

                if (tmpCmpList.size() > 0) {
                    emptyLayout4.setVisibility(View.GONE);
                } else {
                    emptyLayout4.setVisibility(View.VISIBLE);
                }

                campaigners.addAll(tmpCmpList);

                // Rebuilds chats after the list changes so indexes line up before setData.
                loadIfReady();

                if (adapter != null) {

                    adapter.setData(campaigners, chats);
                }
                emptyLayout.setErrorType(4);
            }

            @Override
            public void onFailure(int error) {
                emptyLayout.setErrorType(1);
            }
        });

    }

    /**
     * Clears chats and adds one lookup per campaigner in list order, so an empty campaigners list
     * leaves chats empty.
     */
    final void loadIfReady() {

        if (chats.size() > 0) {
            chats.clear();
        }

        for (int i = 0; i < campaigners.size(); i++) {
            PTCampaigner compaigner = campaigners.get(i);
            String destId = compaigner.getUid();
            String destRole = compaigner.getId();

            // The chat is found by the campaigner's uid and id.
            PTChat chat = PTChatManager.getInstance(getContext()).getchat(destId, destRole);
            chats.add(chat);
        }

    }
}
