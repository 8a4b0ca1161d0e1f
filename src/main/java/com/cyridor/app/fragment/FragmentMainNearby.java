/*
 * Shows a vertical list of users near the coordinates held in FragmentMap.longitude and
 * FragmentMap.latitude, read from the "user" collection with HubDocument.fetchAll. initData runs
 * the first, unfiltered query when the view is created, and again on reload. addNearbyUser
 * flattens each result document into a string map and appends it to nearbyUsers, which
 * createAdapter gives to MainNearByAdapter. Tapping the filter row broadcasts
 * "FragmentMap_screens". The chosen filters come back on "FragmentMainNearby_screens", are stored
 * in fields, summarized in screenText, and turned by filterHandler into a second query that
 * refills the same list.
 */
package com.cyridor.app.fragment;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenmeza.baas.android.HubDocument;
import com.zenmeza.baas.android.HubHandler;
import com.zenmeza.baas.android.HubQuery;
import com.zenmeza.baas.android.HubResult;
import com.zenmeza.baas.android.HubUser;
import com.zenmeza.baas.android.json.JsonArray;
import com.zenmeza.baas.android.json.JsonObject;
import com.cyridor.app.R;
import com.cyridor.app.TimeApplication;
import com.cyridor.app.activity.personinfo.MyselfInfoActivity;
import com.cyridor.app.adapter.MainNearByAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentMainNearby extends Fragment implements View.OnClickListener{

    RecyclerView recyclerView;
    MainNearByAdapter adapter;
    TextView screenText;
    private LinearLayout screenClickLayout;
    String logTag = "FragmentMainNearby";
    /**
     * One shared list of row maps, keyed uid, avator, nickname, position, skills, dis, interest
     * and gender. Both queries clear and refill this same object instead of replacing it. The
     * adapter and the item-click lookup therefore always read the current contents.
     */
    ArrayList<Map<String,String>> nearbyUsers = new ArrayList<>();
    /**
     * Scratch accumulators for addNearbyUser's "/"-joined text. Every caller resets both to ""
     * before each document; otherwise one user's positions or skills would be prefixed to the next
     * user's.
     */
    String positionText = "";
    String skillText = "";
    private String currentUserName = null;
    /**
     * Filter state written by screenReceiver and read later by filterHandler. In gender, 0 is
     * shown as 女 and 1 as 男, and 2 means no gender condition is sent. The ages are raw strings,
     * parsed only when the query is built.
     */
    int gender;
    String minAge;
    String maxAge;
    ArrayList<String> majors;
    ArrayList<String> positions;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_main_nearby,container,false);
    }

    @Override
    public void onViewCreated(View rootView, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(rootView, savedInstanceState);
        //注册筛选条件广播监听
        IntentFilter intentFilter = new IntentFilter("FragmentMainNearby_screens");
        // Registered on the activity each time the view is created; onDestroyView unregisters it
        // so a recreated view does not end up with two registrations.
        getActivity().registerReceiver(screenReceiver,intentFilter);
        initViews(rootView);
        // Runs after initViews because the query callback may call createAdapter, which attaches
        // the adapter to recyclerView.
        initData();
    }

    private void initViews(View v){
        recyclerView = (RecyclerView) v.findViewById(R.id.fragment_main_nearby_recyclerview);
        screenText = (TextView) v.findViewById(R.id.fragment_mian_nearby_screen_tj_text);
        screenClickLayout = (LinearLayout) v.findViewById(R.id.fragment_mian_nearby_screen_click_ll);
        screenClickLayout.setOnClickListener(this);
        LinearLayoutManager manager = new LinearLayoutManager(getActivity());
        manager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(manager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());//设置增加或删除条目的动画
    }

    private void initData(){

        //查询附近的人
        try{
            // With nobody signed in, currentUserName stays null and addNearbyUser keeps every
            // result, including what would be the user's own document.
            if(HubUser.current()!=null) currentUserName = HubUser.current().getName();
            // The two placeholders take longitude and latitude in that order; the distance 5.0 is
            // fixed inside the where string itself.
            HubDocument.fetchAll("user", HubQuery.builder().
                            where("lng = ? and lat = ? and distance = 5.0").
                            whereParams(FragmentMap.longitude, FragmentMap.latitude).
                            criteria(),
                    new HubHandler<List<HubDocument>>() {
                        @SuppressLint("LongLogTag")
                        @Override
                        public void handle(HubResult<List<HubDocument>> res) {
                            Log.d(logTag, "getNearbyUser res.isSuccess=" + res.isSuccess());
                            if (res.isSuccess()) {

                                // Cleared only when the query succeeds; on failure the previous
                                // rows stay and are simply redrawn.
                                nearbyUsers.clear();
                                List<HubDocument> list = res.value();
                                if(list != null && list.size() >0) {
                                    for (int i = 0; i < list.size(); i++) {
                                        positionText = "";
                                        skillText = "";
                                        // A JSONException drops only that document. addNearbyUser
                                        // adds its map as the last step, so a half-filled map is
                                        // never listed.
                                        try {
                                            addNearbyUser(list,i);
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }

                                    // Every non-empty result builds a fresh adapter over the same
                                    // list.
                                    createAdapter();
                                } else {
                                    Log.d(logTag, "getNearbyUser list = null");
                                    // An empty result leaves the list cleared. An existing adapter
                                    // is redrawn empty; if there is no adapter yet, nothing is
                                    // attached.
                                    if(adapter != null)adapter.notifyDataSetChanged();
                                }
                            } else {
                                Log.e(logTag, "getNearbyUser Error", res.error());
                                if(adapter != null)adapter.notifyDataSetChanged();
                            }
                        }
                    }
            );

        }catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * 加载数据
     * @param list
     * @param i
     * @throws JSONException
     */
    final void addNearbyUser(List<HubDocument> list,int i) throws JSONException {
        // The document's toJson text is reparsed as an org.json object. getString("id") throws
        // when there is no id, so such a document is skipped by the caller's catch. The document
        // whose id equals currentUserName is left out. Missing optional keys become "", so the
        // adapter always finds every key.
        JSONObject obj = new JSONObject(list.get(i).toJson().toString());
        boolean isNotCurrentUser;
        if(currentUserName==null){//当前用户名为空时全部显示
            isNotCurrentUser = true;
        }else isNotCurrentUser = !currentUserName.equals(obj.getString("id"));
        if(isNotCurrentUser){//不把当前用户加入显示队列
            Map<String,String> map = new HashMap<>();
            map.put("uid",obj.getString("id"));
            if(obj.has("avator")){//头像地址
                map.put("avator",obj.getString("avator"));
            }else{
                map.put("avator","");
            }
            if(obj.has("nickname")){//昵称
                map.put("nickname",obj.getString("nickname"));
            }else{
                map.put("nickname","");
            }
            if(obj.has("pro")){//职位
                JSONArray pro = obj.getJSONArray("pro");

                // A one-element array is copied as is. Longer arrays are joined with "/", so
                // ["a","b","c"] gives "a/b/c". An empty array skips the loop and leaves "".
                if(pro.length()==1){
                    String item1 = pro.getString(0);
                    if(item1!=null) positionText += item1;
                }else {
                    if (pro != null) {
                        for (int j = 0; j < pro.length(); j++) {
                            String item = pro.getString(j);
                            // The separator is added only once text already exists, so no leading
                            // "/" appears. This relies on positionText being "" on entry.
                            if (item != null) positionText += (positionText.isEmpty() ? "" : "/") + item;
                        }
                    }
                }
                map.put("position",positionText);
            }else {
                map.put("position","");
            }

            if(obj.has("major")){//专业技能
                JSONArray major = obj.getJSONArray("major");

                if(major.length()==1){
                    String item1 = major.getString(0);
                    if(item1!=null) skillText += item1;
                }else {
                    if (major != null) {
                        for (int j = 0; j < major.length(); j++) {
                            String item = major.getString(j);
                            if (item != null) skillText += (skillText.isEmpty() ? "" : "/") + item;
                        }
                    }
                }
                map.put("skills",skillText);
            }else {
                map.put("skills","");
            }
            // getString also turns a numeric distance into its text form, so the adapter always
            // gets a string.
            if(obj.has("dis")){//距离
                map.put("dis",obj.getString("dis"));
            }else{
                map.put("dis","");
            }
            if(obj.has("interest")){//兴趣
                map.put("interest",obj.getString("interest"));
            }else{
                map.put("interest","");
            }
            if(obj.has("gender")){//性别
                // Stored as the decimal string of an int. A gender value that getInt cannot read
                // throws, and the whole user is dropped.
                map.put("gender",String.valueOf(obj.getInt("gender")));
            }else{
                map.put("gender","");
            }
            // Rows keep the order in which the server returned the documents.
            nearbyUsers.add(map);
        }
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()){

            case R.id.fragment_mian_nearby_screen_click_ll://筛选

                Intent intent = new Intent();
                intent.setAction("FragmentMap_screens");
                // Sent through the application context as a system-wide broadcast. The screen that
                // handles "FragmentMap_screens" is expected to answer with
                // "FragmentMainNearby_screens", which screenReceiver handles.
                TimeApplication.getInstance().getApplicationContext().sendBroadcast(intent);

                break;
        }
    }

    private BroadcastReceiver screenReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            // An intent without extras is ignored completely: the summary text is unchanged and no
            // query is sent.
            if (intent != null && intent.getExtras() != null) {

                Bundle extras = intent.getExtras();
                // Bundle.getInt returns 0 when "gender" is absent, and the code below treats 0 as
                // 女.
                gender = extras.getInt("gender");
                minAge = extras.getString("age0", "");
                maxAge = extras.getString("age1", "");
                if (minAge == null) minAge = "";
                if (maxAge == null) maxAge = "";
                majors = extras.getStringArrayList("major");
                positions = extras.getStringArrayList("pro");
                String text = "";
                if(gender==0){
                    text += "女";
                }else if(gender ==1){
                    text += "男";
                }

                // Age summary, for example: min "" with max "30" gives "·30以内·", min "20" with max
                // "" gives "·20以上·", and both give "·20-30·".
                if(!minAge.isEmpty() || !maxAge.isEmpty()){
                    if(minAge.isEmpty()){
                        text += "·" + maxAge + "以内·";
                    }else if(maxAge.isEmpty()){
                        text += "·" + minAge + "以上·";
                    }else {
                        text +="·" + minAge + "-" + maxAge + "·";
                    }
                }
                // Majors are joined with "·" with no separator before the first. Positions, below,
                // each get a leading "·". For gender 1, ages 20 and 30, majors [A,B] and positions
                // [P], the text is "男·20-30·A·B·P".
                if(majors!=null && majors.size()>0){
                    for (int i= 0;i < majors.size();i++){
                        if(i == majors.size()-1){
                            text += majors.get(i);
                        }else {
                            text += majors.get(i) + "·";
                        }
                    }
                }
                if(positions!=null && positions.size()>0){
                    for (int i= 0;i < positions.size();i++){
                        text += "·" + positions.get(i);
                    }
                }

                screenText.setText(text);

                // The query is not run inside onReceive; a message with arg1 = 1 is queued to
                // filterHandler, which acts only on that value.
                Message message = new Message();
                message.arg1 = 1;

                filterHandler.sendMessage(message);
            }

        }
    };

    Handler filterHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {

            if(msg.arg1 == 1){

                // The filter object always carries lng, lat, major and pro; the two arrays may be
                // empty. gender is added unless it is 2. Each age is added only when it parses to
                // an integer. The whole object's text is passed as the where clause.
                JsonObject js = new JsonObject();
                js.put("lng",FragmentMap.longitude);
                js.put("lat",FragmentMap.latitude);
                if(gender!=2) js.put("gender",gender);
                // For example, " 25 " becomes 25, while "abc" or "" becomes null, so that key is
                // left out of the filter.
                Integer minAgeValue = parseAge(minAge);
                Integer maxAgeValue = parseAge(maxAge);
                if(minAgeValue != null) js.put("minAge",minAgeValue.intValue());
                if(maxAgeValue != null) js.put("maxAge",maxAgeValue.intValue());

                JsonArray jsonArray1 = new JsonArray();
                if(majors!=null)
                {
                    if(majors.size()>0) {
                        for (int i = 0; i < majors.size(); i++)
                            jsonArray1.add(majors.get(i));
                    }
                }
                js.put("major",jsonArray1);

                JsonArray jsonArray2 = new JsonArray();
                if(positions!=null)
                {
                    if(positions.size()>0) {
                        for (int i = 0; i < positions.size(); i++)
                            jsonArray2.add(positions.get(i));
                    }
                }
                js.put("pro",jsonArray2);

                //调用服务器，得到新的附近的人的数据
                HubDocument.fetchAll("user", HubQuery.builder().
                                where(js.toString()).
                                criteria(),
                        new HubHandler<List<HubDocument>>() {
                            @Override
                            public void handle(HubResult<List<HubDocument>> res) {

                                if(res!=null && res.isSuccess()){

                                    // The drawer is closed only on success. On failure nothing
                                    // here runs, so the drawer and the old rows stay as they were.
                                    FragmentMap.closeDrawer();
                                    //刷新UI
                                    if(nearbyUsers!=null) nearbyUsers.clear();

                                    List<HubDocument> list = res.value();
                                    if(list != null && list.size() >0) {
                                        for (int i = 0; i < list.size(); i++) {
                                            positionText = "";
                                            skillText = "";
                                            try {
                                                addNearbyUser(list,i);
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }
                                    // Unlike initData, this branch reuses an existing adapter,
                                    // because the list it holds was refilled in place.
                                    if(adapter == null) createAdapter();
                                    else adapter.notifyDataSetChanged();
                                }
                            }
                        }
                );
            }
        }
    };

    // 创建附近的人列表的适配器，点击条目跳转至用户详情
    private void createAdapter() {
        // The adapter receives the same nearbyUsers object, so a clicked position indexes the rows
        // it is drawing.
        adapter = new MainNearByAdapter(getActivity(),nearbyUsers);
        if(recyclerView != null) recyclerView.setAdapter(adapter);

        adapter.setOnItemClickListener(new MainNearByAdapter.OnRecyclerViewItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                //跳转至用户详情
                Intent intent = new Intent();
                intent.setClass(getActivity(), MyselfInfoActivity.class);
                // The uid stored by addNearbyUser, which is the document's "id", is what the
                // detail screen receives as "userId".
                intent.putExtra("userId",nearbyUsers.get(position).get("uid"));
                startActivity(intent);
            }
        });
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        //视图销毁时，注销监听（重建视图时会重新注册）
        if (screenReceiver != null) {
            try {
                // unregisterReceiver throws IllegalArgumentException for a receiver that is not
                // registered; that case is ignored.
                getActivity().unregisterReceiver(screenReceiver);
            } catch (IllegalArgumentException e) {
                //接收器未注册
            }
        }
    }

    /**
     * Returns null for null, "" or any text that is not an integer after trimming. A string of
     * only spaces trims to "", fails parseInt, and also gives null.
     */
    private static Integer parseAge(String age) {
        if (age == null || "".equals(age)) return null;
        try {
            return Integer.parseInt(age.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * 重新加载附近的人
     */
    public void reload(){
        // Reruns the unfiltered query from initData. The stored filter fields and screenText are
        // left unchanged but are not applied.
        initData();
    }

}
