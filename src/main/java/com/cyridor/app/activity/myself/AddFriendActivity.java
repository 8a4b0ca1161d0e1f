/*
 * Lists nearby users as people to follow, and lets the user open a profile or follow one. onCreate
 * sets up a vertical list and then sends one remote query built from the coordinates held in
 * FragmentMap. NearbyUsersHandler turns each returned document into a string map. It drops entries
 * that match a local contact of relation 1 or the current user, then attaches a new adapter with
 * two click listeners. Both listeners read rows from the shared nearbyUsers list by adapter
 * position. A follow tap calls follow() on that user, and FollowResultHandler saves a Contacter
 * locally and removes the row.
 */
package com.cyridor.app.activity.myself;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenmeza.baas.android.HubDocument;
import com.zenmeza.baas.android.HubHandler;
import com.zenmeza.baas.android.HubQuery;
import com.zenmeza.baas.android.HubResult;
import com.zenmeza.baas.android.HubUser;
import com.cyridor.app.R;
import com.cyridor.app.TimeApplication;
import com.cyridor.app.activity.BaseAcivity;
import com.cyridor.app.activity.message.SearchPersonActivity;
import com.cyridor.app.activity.personinfo.MyselfInfoActivity;
import com.cyridor.app.adapter.AddFriendAdapter;
import com.cyridor.app.bean.Contacter;
import com.cyridor.app.db.ContacterDao;
import com.cyridor.app.fragment.FragmentMap;
import com.cyridor.app.utils.ToastUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AddFriendActivity extends BaseAcivity implements View.OnClickListener {
    private ImageView backButton;
    private TextView titleView;
    private LinearLayout searchLayout;
    RecyclerView recyclerView;
    AddFriendAdapter adapter;
    /**
     * Shared state for the whole screen: the handler fills it, and the listeners read it by
     * position. The follow result removes from it. The adapter is built on this same list object,
     * so a removal shows after notifyDataSetChanged without building a new adapter.
     */
    ArrayList<Map<String, String>> nearbyUsers = new ArrayList<>();

    String logTag = AddFriendActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Called before setContentView so the views inflated from the layout pick up this theme.
        setTheme(R.style.theme_publish_pt);
        setContentView(R.layout.act_add_friend);
        initViews();
        // Must run after initViews, because the result handler sets the adapter on recyclerView
        // and needs that field set.
        loadNearbyUsers();
    }

    private void initViews() {
        backButton = (ImageView) findViewById(R.id.btn_back);
        titleView = (TextView) findViewById(R.id.title_text);
        titleView.setText("添加朋友");
        searchLayout = (LinearLayout) findViewById(R.id.act_add_friend_search_ll);
        recyclerView = (RecyclerView) findViewById(R.id.act_add_friend_recyclerview);

        backButton.setOnClickListener(this);
        searchLayout.setOnClickListener(this);
        LinearLayoutManager manager = new LinearLayoutManager(this);
        manager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(manager);
        // No adapter is attached here; one is set only when the query succeeds with a non-empty
        // result, so otherwise the list stays blank.
        recyclerView.setItemAnimator(new DefaultItemAnimator());
    }

    private void loadNearbyUsers() {
        // Each load starts from an empty list, so a repeated call cannot append the same users
        // twice.
        nearbyUsers.clear();
        // The two placeholders take longitude then latitude, in that order. Results are handled in
        // NearbyUsersHandler.
        HubDocument.fetchAll("user", HubQuery.builder().where("lng = ? and lat = ? and distance = 5.0").whereParams(new Object[]{FragmentMap.longitude, FragmentMap.latitude}).criteria(), new NearbyUsersHandler(this));
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Finishes the screen on back and still passes the key to super.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_back:
                finish();
                break;
            case R.id.act_add_friend_search_ll:
                //搜索
                Intent intent = new Intent(this, SearchPersonActivity.class);
                startActivity(intent);
                break;
            default:
                break;
        }
    }

    /**
     * Receives the query result and builds the rows; it keeps the activity so the listeners it
     * creates can reach the list and views through it.
     */
    static class NearbyUsersHandler implements HubHandler<List<HubDocument>> {
        final AddFriendActivity activity;

        NearbyUsersHandler(AddFriendActivity activity) {
            this.activity = activity;
        }

        @Override
        @SuppressLint({"LongLogTag"})
        public void handle(HubResult<List<HubDocument>> res) {
            Log.d(activity.logTag, "getNearbyUser res.isSuccess=" + res.isSuccess());

            if (res.isSuccess()) {
                List<HubDocument> list1 = res.value();

                // A null or empty result is only logged, so no adapter is attached and the list
                // stays empty.
                if ((null != list1) && (list1.size() > 0)) {
                    for (int i = 0; i < list1.size(); i++) {
                        try {
                            // The document is round-tripped through its JSON string into a
                            // JSONObject. getString("id") throws if id is missing, so the catch
                            // below skips that one document while the loop goes on with the rest.
                            JSONObject d = new JSONObject(list1.get(i).toJson().toString());

                            Map<String, String> descriptor = new HashMap<String, String>();

                            descriptor.put("uid", d.getString("id"));
                            // Each absent optional field becomes "", so the adapter and listeners
                            // get a string rather than null for these keys; note jobTitle is
                            // stored under the key "position".
                            if (d.has("avator")) {
                                descriptor.put("avator", d.getString("avator"));
                            } else {
                                descriptor.put("avator", "");
                            }
                            if (d.has("nickname")) {
                                descriptor.put("nickname", d.getString("nickname"));
                            } else {
                                descriptor.put("nickname", "");
                            }
                            if (d.has("jobTitle")) {
                                descriptor.put("position", d.getString("jobTitle"));
                            } else {
                                descriptor.put("position", "");
                            }
                            if (d.has("skills")) {
                                descriptor.put("skills", d.getString("skills"));
                            } else {
                                descriptor.put("skills", "");
                            }

                            if (d.has("dis")) {
                                descriptor.put("dis", d.getString("dis"));
                            } else {
                                descriptor.put("dis", "");
                            }

                            if (d.has("interest")) {
                                descriptor.put("interest", d.getString("interest"));
                            } else {
                                descriptor.put("interest", "");
                            }
                            if (d.has("gender")) {
                                // The gender is read as an int and stored as a decimal string, so
                                // 2 becomes "2" and an absent field becomes "1". A non-numeric
                                // value makes getInt throw, and the document is skipped.
                                descriptor.put("gender", "" + d.getInt("gender"));
                            } else {
                                descriptor.put("gender", "1");
                            }

                            activity.nearbyUsers.add(descriptor);
                        } catch (JSONException e1) {
                            e1.printStackTrace();
                        }
                    }

                    // Drop users that are already followed, and the current user
                    List<Contacter> contacters = ContacterDao.getInstance(TimeApplication.getInstance().getApplicationContext()).listByRelation(1);

                    // Filter pass over every nearby row against every stored contact. For example,
                    // with nearby uids A, B and C, a contact whose userId is B, and a current user
                    // named C, only A is kept.
                    ArrayList<Map<String, String>> users = new ArrayList<Map<String, String>>();

                    for (int i = 0; i < activity.nearbyUsers.size(); i++) {
                        boolean isAddUser = true;
                        for (int j = 0; j < contacters.size(); j++) {
                            if (activity.nearbyUsers.get(i).get("uid").equals(contacters.get(j).getUserId())) {
                                isAddUser = false;
                                break;
                            }
                        }

                        // The current user's name is compared with the row's uid, so the user
                        // never sees their own entry.
                        if ((null != HubUser.current()) && (activity.nearbyUsers.get(i).get("uid").equals(HubUser.current().getName()))) {
                            isAddUser = false;
                        }
                        if (isAddUser) {
                            users.add(activity.nearbyUsers.get(i));
                        }
                    }
                    // The list is refilled in place rather than replaced, so every holder of this
                    // list object sees the filtered rows.
                    activity.nearbyUsers.clear();
                    activity.nearbyUsers.addAll(users);
                    // A new adapter is created on each successful load and bound to the same list.
                    activity.adapter = new AddFriendAdapter(activity, activity.nearbyUsers);
                    activity.recyclerView.setAdapter(activity.adapter);

                    // Both listeners get the handler and reach the activity through it.
                    activity.adapter.setOnItemClickListener(new NearbyUserClickListener(this));
                    activity.adapter.setOnGuanZhuClickListener(new FollowClickListener(this));
                } else {
                    Log.d(activity.logTag, "getNearbyUser list = null");
                }
            } else {
                Log.e(activity.logTag, "getNearbyUser Error", res.error());
            }
        }
    }

    /**
     * The click position indexes nearbyUsers directly, which holds while the adapter rows mirror
     * that list one to one.
     */
    static class NearbyUserClickListener implements AddFriendAdapter.OnRecyclerViewItemClickListener {
        final NearbyUsersHandler outer;

        NearbyUserClickListener(NearbyUsersHandler outer) {
            this.outer = outer;
        }

        @Override
        public void onItemClick(View view, int position) {
            Intent i = new Intent();
            i.setClass(outer.activity, MyselfInfoActivity.class);
            // The uid is passed on as the userId extra for the profile screen.
            i.putExtra("userId", outer.activity.nearbyUsers.get(position).get("uid"));
            outer.activity.startActivity(i);
        }
    }

    static class FollowClickListener implements AddFriendAdapter.OnGuanzhuClickListener {
        final NearbyUsersHandler outer;

        FollowClickListener(NearbyUsersHandler outer) {
            this.outer = outer;
        }

        @Override
        public void onGuanzhuClick(int position) {
            // The follow request is keyed by the row's uid; the position is captured at tap time
            // and handed to the result handler.
            HubUser.withUserName(outer.activity.nearbyUsers.get(position).get("uid")).follow(new FollowResultHandler(this, position));
        }
    }

    static class FollowResultHandler implements HubHandler<HubUser> {
        final FollowClickListener outer;
        final int position;
        /**
         * The map object shown at tap time, read in the constructor so a later shift in indexes
         * does not move the follow onto another row.
         */
        final Object row;

        FollowResultHandler(FollowClickListener outer, int position) {
            this.outer = outer;
            this.position = position;
            this.row = outer.outer.activity.nearbyUsers.get(position);
        }

        @Override
        public void handle(HubResult<HubUser> res) {
            if (res.isSuccess()) {
                // The list may have changed since the tap, so look up the row's current index.
                int position = this.outer.outer.activity.nearbyUsers.indexOf(row);
                if (position < 0) {
                    return;
                }
                ContacterDao dao = ContacterDao.getInstance(TimeApplication.getInstance().getApplicationContext());
                // The stored relation decides the new one: -1 maps to 1, and any other value, for
                // example 2, maps to 3.
                int relation = dao.getRelation(this.outer.outer.activity.nearbyUsers.get(position).get("uid"));
                Contacter c = new Contacter();
                // parseInt succeeds for values built by NearbyUsersHandler, which stores either an
                // int string or the default "1".
                c.setGender(Integer.parseInt(this.outer.outer.activity.nearbyUsers.get(position).get("gender")));
                if (relation == -1) {
                    c.setRelation(1);
                } else {
                    c.setRelation(3);
                }
                c.setUserId(this.outer.outer.activity.nearbyUsers.get(position).get("uid"));
                c.setUserImg(this.outer.outer.activity.nearbyUsers.get(position).get("avator"));
                c.setUserJob(this.outer.outer.activity.nearbyUsers.get(position).get("position"));
                c.setUserName(this.outer.outer.activity.nearbyUsers.get(position).get("nickname"));
                ContacterDao.getInstance(TimeApplication.getInstance().getApplicationContext()).save(c);
                ToastUtil.show(TimeApplication.getInstance().getApplicationContext(), "关注成功");

                if (null != this.outer.outer.activity.nearbyUsers) {
                    // Removal uses the recomputed index, so the followed user leaves the list and
                    // the adapter is told to redraw.
                    this.outer.outer.activity.nearbyUsers.remove(position);
                }
                this.outer.outer.activity.adapter.notifyDataSetChanged();
                return;
            }
            // On failure the list and local store are left unchanged and only a toast is shown.
            ToastUtil.show(TimeApplication.getInstance().getApplicationContext(), "关注失败，请稍后重试");
        }
    }
}
