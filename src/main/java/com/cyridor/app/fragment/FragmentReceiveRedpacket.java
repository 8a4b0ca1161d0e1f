/*
 * Loads the red packets the current user has received from a paged REST endpoint, shows them in a
 * list, and fills a header with the count and total amount. On page 0, loadReceivedRedpackets
 * clears items and fills the header from the response's "u" object. For every page it turns each
 * "data" entry into a string map and sets a new adapter over the whole items list. Tapping a row
 * opens TaskDetailsRedActivity with that packet's id and state 1.
 */
package com.cyridor.app.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zenmeza.baas.android.Hub;
import com.zenmeza.baas.android.HubHandler;
import com.zenmeza.baas.android.HubResult;
import com.zenmeza.baas.android.HubUser;
import com.zenmeza.baas.android.Rest;
import com.zenmeza.baas.android.json.JsonArray;
import com.zenmeza.baas.android.json.JsonObject;
import com.cyridor.app.R;
import com.cyridor.app.activity.order.TaskDetailsRedActivity;
import com.cyridor.app.adapter.RedpacketAdapter2;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * 收到的红包
 */
public class FragmentReceiveRedpacket extends Fragment {
    TextView numText; // 几个红包
    TextView totalMoneyText; // 总金额
    RecyclerView recyclerView;
    RedpacketAdapter2 adapter;

    ArrayList<Map<String, String>> items = new ArrayList<>();

    /**
     * Zero-based page number sent in the request path; only loadReceivedRedpackets reads it.
     */
    int page = 0;
    private int pageSize = 20;

    // 收到的红包信息
    String nickname;
    String avatarUrl;
    int recPackCount;// 收到的红包个数
    String totalMoney; // 总金额

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_receive_redpacket, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initViews(view);
        loadReceivedRedpackets();
    }

    private void initViews(View view) {
        numText = (TextView) view.findViewById(R.id.fragment_receive_redpacket_num);
        totalMoneyText = (TextView) view.findViewById(R.id.fragment_receive_redpacket_totalmoney);
        recyclerView = (RecyclerView) view.findViewById(R.id.fragment_receive_redpacket_recyclerview);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
    }

    private void loadReceivedRedpackets() {
        // Page 0 starts a fresh list; any other page appends to it.
        if (page == 0) {
            items.clear();
        }
        // The path ends with user name, page and page size, for example ".../receive/<name>/0/20".
        Hub.rest().async(Rest.Method.GET, "/document/redpack/receive/" + HubUser.current().getName() + "/" + page + "/" + pageSize, new HubHandler<JsonObject>() {
            @Override
            public void handle(HubResult<JsonObject> r) {
                if (r != null && r.isSuccess()) {
                    // 用户信息 u 和 data 列表
                    if (page == 0) {
                        if (r.value().contains("u")) {
                            JsonObject uObject = r.value().getObject("u");
                            if (uObject != null) {
                                avatarUrl = uObject.getString("avator");
                                nickname = uObject.getString("nickname");
                                recPackCount = uObject.getInt("rec_pack_count");
                                DecimalFormat decimalFormat = new DecimalFormat("##0.00");
                                // The amount is divided by 100 and shown with two decimals, so
                                // 12345 gives "123.45" and 5 gives "0.05".
                                totalMoney = decimalFormat.format(uObject.getLong("rec_pack_money") / 100.0);
                                numText.setText("共收到" + recPackCount + "个红包");
                                totalMoneyText.setText(totalMoney);
                            }
                        }
                    }
                    // Entries are read on every page, while the header is filled only on page 0.
                    JsonArray array = r.value().getArray("data");
                    if (array != null && array.size() > 0) {
                        for (int j = 0; j < array.size(); j++) {
                            Map<String, String> map = new HashMap<>();
                            map.put("uid", array.getObject(j).getString("uid"));
                            // The packet's "rid" is stored under "id", which the click handler
                            // passes to the detail screen.
                            map.put("id", array.getObject(j).getString("rid"));
                            // Division by 100.0 gives a double string, so 250 becomes "2.5".
                            map.put("money", "" + array.getObject(j).getInt("money") / 100.0);
                            if (array.getObject(j).contains("pt")) {
                                // When "pt" is present, "money" is replaced by the sum. For
                                // example, money 250 and pt 50 give "3.0", and "pt" becomes "0.5".
                                map.put("money", "" + (array.getObject(j).getInt("money") / 100.0 + array.getObject(j).getInt("pt") / 100.0));
                                map.put("pt", "" + array.getObject(j).getInt("pt") / 100.0);
                            }
                            map.put("time", "" + array.getObject(j).getLong("ctime"));
                            map.put("max", "" + (array.getObject(j).getInt("max")));
                            // "uuid" is the uid from the nested sender object "u", kept apart from
                            // the entry's own "uid".
                            map.put("uuid", array.getObject(j).getObject("u").getString("uid"));
                            map.put("uname", array.getObject(j).getObject("u").getString("nickname"));
                            map.put("logo", array.getObject(j).getObject("u").getString("avator"));
                            items.add(map);
                        }
                        // Each response builds a new adapter over the full items list. A response
                        // with empty data keeps the previous adapter.
                        adapter = new RedpacketAdapter2(getActivity(), items);
                        recyclerView.setAdapter(adapter);
                        adapter.setOnItemClickListener(new RedpacketAdapter2.OnRecyclerViewItemClickListener() {
                            @Override
                            public void onItemClick(View view, int position) {
                                Intent intent = new Intent();
                                intent.setClass(getActivity(), TaskDetailsRedActivity.class);
                                // position indexes items, which is the same list the adapter
                                // shows.
                                intent.putExtra("id", items.get(position).get("id"));
                                intent.putExtra("state", 1);
                                getActivity().startActivity(intent);
                            }
                        });
                    }
                }
            }
        });
    }

}
