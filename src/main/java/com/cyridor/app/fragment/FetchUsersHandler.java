/*
 * Receives the result of a filtered nearby-user query started by FilterMessageHandler and rebuilds
 * the fragment's list from it. On success it broadcasts a close action, empties the shared users
 * list and converts each returned document into a string map. It then installs a fresh
 * NearByUserAdapter over users with a new all-zero selectedFlags array, wiring
 * FetchItemClickListener for row toggles. Unlike UsersResultHandler, it does not leave out the
 * logged-in user and stores no gender entry.
 */
package com.cyridor.app.fragment;

import android.content.Intent;

import com.zenmeza.baas.android.HubDocument;
import com.zenmeza.baas.android.HubHandler;
import com.zenmeza.baas.android.HubResult;
import com.cyridor.app.adapter.NearByUserAdapter;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class FetchUsersHandler implements HubHandler<List<HubDocument>> {
    final FilterMessageHandler handler;

    FetchUsersHandler(FilterMessageHandler handler) {
        this.handler = handler;
    }

    @Override
    public void handle(HubResult<List<HubDocument>> res) {
        // A failed or missing result leaves the current list, adapter and selection untouched, and
        // nothing is broadcast.
        if (res == null || !res.isSuccess()) {
            return;
        }
        Intent intent = new Intent();
        intent.setAction("PublishTaskConditionActivity_close_right");
        handler.fragment.getActivity().sendBroadcast(intent);
        // The old adapter is notified right after clearing so the view stops showing rows no
        // longer backed by users; if the new result is empty, this cleared list is what stays on
        // screen.
        if (handler.fragment.users != null) {
            handler.fragment.users.clear();
            if (handler.fragment.adapter != null) {
                handler.fragment.adapter.notifyDataSetChanged();
            }
        }
        List<HubDocument> nearbyUserlist = res.value();

        if (nearbyUserlist != null && nearbyUserlist.size() > 0) {
            // One flag per returned document, each starting at 0 (unselected).
            handler.fragment.selectedFlags = new int[nearbyUserlist.size()];
            for (int i = 0; i < handler.fragment.selectedFlags.length; i++) {
                handler.fragment.selectedFlags[i] = 0;
            }

            for (int i = 0; i < nearbyUserlist.size(); i++) {
                // positionBuilder is a fragment field used as scratch space, so it must be reset
                // for each user before the pro entries are appended.
                handler.fragment.positionBuilder = "";
                try {
                    JSONObject userObject = new JSONObject(nearbyUserlist.get(i).toJson().toString());
                    Map<String, String> users = new HashMap<String, String>();
                    // A document without id throws JSONException here and the catch below skips
                    // that user; other missing fields fall back to empty strings.
                    users.put("uid", userObject.getString("id"));
                    if (userObject.has("avator")) {
                        users.put("avator", userObject.getString("avator"));
                    } else {
                        users.put("avator", "");
                    }

                    if (userObject.has("nickname")) {
                        users.put("nickname", userObject.getString("nickname"));
                    } else {
                        users.put("nickname", "");
                    }

                    // One position as is, several joined with "/".
                    if (userObject.has("pro")) {
                        JSONArray proJsonArray = userObject.getJSONArray("pro");
                        if (proJsonArray.length() == 1) {
                            String proval = proJsonArray.getString(0);
                            if (proval != null) {
                                handler.fragment.positionBuilder += proval;
                            }
                        } else {
                            if (proJsonArray != null) {
                                for (int j = 0; j < proJsonArray.length(); j++) {
                                    String proval = proJsonArray.getString(j);
                                    if (proval != null) {
                                        // The separator is added only once positionBuilder is
                                        // non-empty, so ["a","b","c"] gives "a/b/c" with no
                                        // leading slash.
                                        handler.fragment.positionBuilder += (handler.fragment.positionBuilder.isEmpty() ? "" : "/") + proval;
                                    }
                                }
                            }
                        }
                        users.put("position", handler.fragment.positionBuilder);
                    } else {
                        users.put("position", "");
                    }

                    if (userObject.has("skills")) {
                        users.put("skills", userObject.getString("skills"));
                    } else {
                        users.put("skills", "");
                    }

                    if (userObject.has("dis")) {
                        users.put("dis", userObject.getString("dis"));
                    } else {
                        users.put("dis", "");
                    }

                    if (userObject.has("interest")) {
                        users.put("interest", userObject.getString("interest"));
                    } else {
                        users.put("interest", "");
                    }
                    handler.fragment.users.add(users);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // A new adapter is built rather than reusing the old one because selectedFlags was
            // replaced and the flags array is handed in at construction.
            handler.fragment.adapter = new NearByUserAdapter(handler.fragment.getActivity(),
                    handler.fragment.users, handler.fragment.selectedFlags);
            handler.fragment.recyclerView.setAdapter(handler.fragment.adapter);

            handler.fragment.adapter.setOnItemClickListener(new FetchItemClickListener(this));

        }
    }
}
