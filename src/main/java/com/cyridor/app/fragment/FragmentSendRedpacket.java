/*
 * Shows the current user's sent red packets: a summary count and total at the top and a list of
 * individual packets below. After the view is created, bindViews sets up a vertical list and
 * loadRecords fetches one page from a REST path built from the user name, page and pageSize. On
 * page 0 the cached rows are cleared and the summary fields are read from the response; each
 * page's "data" rows are appended to records and a new adapter is set. Tapping a row opens that
 * packet's detail screen.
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
import com.cyridor.app.adapter.RedpacketAdapter;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class FragmentSendRedpacket extends Fragment{

    RedpacketAdapter adapter;

    TextView countText;
    TextView moneyText;
    RecyclerView recordList;

    /**
     * Each row maps uid, id, money and time to strings; the adapter and the click handler both
     * read this same list by position.
     */
    ArrayList<Map<String,String>> records=new ArrayList<Map<String,String>>();

    /**
     * Zero-based page number placed in the request path; page 0 also clears records and triggers
     * the summary read.
     */
    int page=0;
    private int pageSize=20;

    String avatar;
    String nickname;
    int packCount;
    String totalMoney;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_receive_redpacket,container,false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        bindViews(view);
        loadRecords();
    }

    private void bindViews(View view){
        countText = (TextView) view.findViewById(R.id.fragment_receive_redpacket_num);
        moneyText = (TextView) view.findViewById(R.id.fragment_receive_redpacket_totalmoney);
        recordList = (RecyclerView) view.findViewById(R.id.fragment_receive_redpacket_recyclerview);

        LinearLayoutManager manager=new LinearLayoutManager(getActivity());
        manager.setOrientation(LinearLayoutManager.VERTICAL);
        recordList.setLayoutManager(manager);
        recordList.setItemAnimator(new DefaultItemAnimator());
    }

    private void loadRecords(){

        // Cleared before the request starts, so a failing first page leaves an empty list.
        if(page==0){
            records.clear();
        }

        Hub.rest().async(Rest.Method.GET, "/document/redpack/send/" + HubUser.current().getName() + "/" + page + "/" + pageSize, new HubHandler<JsonObject>() {
            @Override
            public void handle(HubResult<JsonObject> result) {

                if(result!=null&&result.isSuccess()){

                    if(page==0){
                        if(result.value().contains("u")){
                           JsonObject u=result.value().getObject("u");
                            if(u!=null){

                                avatar=u.getString("avator");
                                nickname=u.getString("nickname");
                                packCount=u.getInt("sed_pack_count");

                                // Totals arrive in cents and are shown with two decimals; for
                                // example sed_pack_money 1250 becomes 12.50.
                                DecimalFormat fnum  =   new  DecimalFormat("##0.00");
                                totalMoney=fnum.format((double)u.getLong("sed_pack_money")/100);

                                countText.setText("共发出"+packCount+"个红包");
                                moneyText.setText(totalMoney);
                            }else{
                                // A response holding "u" with a null object shows zero packets and
                                // leaves the money text unchanged.
                                countText.setText("共发出0个红包");
                            }
                        }
                    }

                    JsonArray data=result.value().getArray("data");

                    if(data!=null&&data.size()>0){
                        for(int i=0;i<data.size();i++){

                            Map<String,String> record=new HashMap<String,String>();

                            record.put("uid",data.getObject(i).getString("uid"));
                            record.put("id",data.getObject(i).getString("id"));
                            // Per-row money is divided by 100 but not formatted, so 150 becomes
                            // "1.5" and 200 becomes "2.0".
                            record.put("money",""+(double)data.getObject(i).getInt("money")/100);
                            // ctime is kept as its raw number in text form.
                            record.put("time",""+data.getObject(i).getLong("ctime"));

                            records.add(record);

                        }

                        // A new adapter is built over the whole records list each time rows
                        // arrive, using the avatar and nickname read on page 0, so it must follow
                        // that read.
                        adapter=new RedpacketAdapter(getActivity(),records,avatar,nickname);
                        recordList.setAdapter(adapter);
                        adapter.setOnItemClickListener(new RedpacketAdapter.OnRecyclerViewItemClickListener() {
                            @Override
                            public void onItemClick(View view, int position) {

                                Intent intent=new Intent();
                                intent.setClass(getActivity(), TaskDetailsRedActivity.class);
                                intent.putExtra("id",records.get(position).get("id"));
                                // The detail screen receives the packet id and a fixed state of 2.
                                intent.putExtra("state",2);
                                getActivity().startActivity(intent);

                            }
                        });
                    }


                }
            }
        });
    }

}
