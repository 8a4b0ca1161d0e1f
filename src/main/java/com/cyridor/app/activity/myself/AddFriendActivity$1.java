package com.cyridor.app.activity.myself;

import android.annotation.SuppressLint;
import android.util.Log;

import com.zenmeza.baas.android.HubDocument;
import com.zenmeza.baas.android.HubHandler;
import com.zenmeza.baas.android.HubResult;
import com.zenmeza.baas.android.HubUser;
import com.cyridor.app.TimeApplication;
import com.cyridor.app.adapter.AddFriendAdapter;
import com.cyridor.app.bean.Contacter;
import com.cyridor.app.db.ContacterDao;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles the nearby-user query. It turns each document into a string map, filters the maps, then
 * builds the adapter and its click listeners.
 */
class AddFriendActivity$1 implements HubHandler<List<HubDocument>> {
    final AddFriendActivity activity;

    AddFriendActivity$1(AddFriendActivity activity) {
        this.activity = activity;
    }

    @Override
    @SuppressLint({"LongLogTag"})
    public void handle(HubResult<List<HubDocument>> res) {
        Log.d(activity.logTag, "getNearbyUser res.isSuccess=" + res.isSuccess());

        if (res.isSuccess()) {
            List<HubDocument> list1 = res.value();

            // A null or empty result leaves the adapter unset, so the list shows nothing.
            if ((null != list1) && (list1.size() > 0)) {
                for (int i = 0; i < list1.size(); i++) {
                    try {
                        // Goes through a JSON string so the org.json getters can be used on the
                        // document.
                        JSONObject d = new JSONObject(list1.get(i).toJson().toString());

                        Map<String, String> descriptor = new HashMap<String, String>();

                        // "id" is required. If it is absent, getString throws and the catch below
                        // skips only this user.
                        descriptor.put("uid", d.getString("id"));
                        // Each optional field defaults to "", so readers of these keys never get
                        // null. Note that "jobTitle" is stored under "position".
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
                            // Stored as a decimal string. A missing gender defaults to "1", which
                            // the follow handler parses back with Integer.parseInt.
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

                ArrayList<Map<String, String>> users = new ArrayList<Map<String, String>>();

                // Compares every user against every relation-1 contact by uid, so the cost grows
                // with users times contacts.
                for (int i = 0; i < activity.nearbyUsers.size(); i++) {
                    boolean isAddUser = true;
                    for (int j = 0; j < contacters.size(); j++) {
                        if (activity.nearbyUsers.get(i).get("uid").equals(contacters.get(j).getUserId())) {
                            isAddUser = false;
                            break;
                        }
                    }

                    // When nobody is signed in, HubUser.current() is null and only followed users
                    // are dropped.
                    if ((null != HubUser.current()) && (activity.nearbyUsers.get(i).get("uid").equals(HubUser.current().getName()))) {
                        isAddUser = false;
                    }
                    if (isAddUser) {
                        users.add(activity.nearbyUsers.get(i));
                    }
                }
                // Refilled in place rather than reassigned, so the adapter and the listeners share
                // one list.
                activity.nearbyUsers.clear();
                activity.nearbyUsers.addAll(users);
                activity.adapter = new AddFriendAdapter(activity, activity.nearbyUsers);
                activity.recyclerView.setAdapter(activity.adapter);

                activity.adapter.setOnItemClickListener(new AddFriendActivity$1$1(this));
                activity.adapter.setOnGuanZhuClickListener(new AddFriendActivity$1$2(this));
            } else {
                Log.d(activity.logTag, "getNearbyUser list = null");
            }
        } else {
            Log.e(activity.logTag, "getNearbyUser Error", res.error());
        }
    }
}
