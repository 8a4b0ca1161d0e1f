/*
 * Handles the result of the initial nearby-user query from loadNearbyUsers. On a non-empty success
 * it shows the content area and turns each document into a string map appended to the fragment's
 * users list, leaving out the logged-in user. It then sizes selectedFlags to the rows actually
 * added, installs a new NearByUserAdapter and attaches UserItemClickListener. An empty success or
 * a failure swaps in a blank page whose click listener reloads the list, EmptyBlankClickListener
 * or ErrorBlankClickListener respectively.
 */
package com.cyridor.app.fragment;

import android.annotation.SuppressLint;
import android.util.Log;
import android.view.View;

import com.zenmeza.baas.android.HubDocument;
import com.zenmeza.baas.android.HubHandler;
import com.zenmeza.baas.android.HubResult;
import com.cyridor.app.R;
import com.cyridor.app.TimeApplication;
import com.cyridor.app.adapter.NearByUserAdapter;
import com.cyridor.app.widget.BlankPageView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class UsersResultHandler implements HubHandler<List<HubDocument>> {
    final FragmentPubConditionNearBy fragment;

    UsersResultHandler(FragmentPubConditionNearBy fragment) {
        this.fragment = fragment;
    }

    @Override
    @SuppressLint("LongLogTag")
    public void handle(HubResult<List<HubDocument>> res) {
        Log.d(fragment.logTag, "getNearbyTag res.isSuccess=" + res.isSuccess());
        if (res.isSuccess()) {

            List<HubDocument> nearbyUserlist = res.value();

            if (nearbyUserlist != null && nearbyUserlist.size() > 0) {
                // Hiding the blank container here undoes an earlier empty or error state.
                fragment.blankLayout.setVisibility(View.GONE);
                fragment.contentLayout.setVisibility(View.VISIBLE);
                for (int i = 0; i < nearbyUserlist.size(); i++) {
                    // The shared positionBuilder is reset for each document so one user's
                    // positions don't carry into the next.
                    fragment.positionBuilder = "";
                    try {
                        JSONObject userObject = new JSONObject(nearbyUserlist.get(i).toJson().toString());
                        // 排除当前登录用户本人
                        boolean isAdminUid = !(fragment.currentUserName != null && fragment.currentUserName.equals(userObject.getString("id")));

                        // isAdminUid is false only when a user is logged in and the document id
                        // equals that name; with no logged-in user every document is kept.
                        if (isAdminUid) {
                            Map<String, String> users = new HashMap<String, String>();
                            // A document lacking id throws JSONException and is skipped by the
                            // catch; every other missing field is stored as an empty string, so
                            // each added map has all eight keys.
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

                            // One entry is used as is; several are joined with "/". For example,
                            // ["a","b"] gives "a/b", ["a"] gives "a" and [] gives "".
                            if (userObject.has("pro")) {
                                JSONArray proJsonArray = userObject.getJSONArray("pro");
                                if (proJsonArray.length() == 1) {
                                    String proval = proJsonArray.getString(0);
                                    if (proval != null) {
                                        fragment.positionBuilder += proval;
                                    }
                                } else {
                                    if (proJsonArray != null) {
                                        for (int j = 0; j < proJsonArray.length(); j++) {
                                            String proval = proJsonArray.getString(j);
                                            if (proval != null) {
                                                fragment.positionBuilder += (fragment.positionBuilder.isEmpty() ? "" : "/") + proval;
                                            }
                                        }
                                    }
                                }
                                users.put("position", fragment.positionBuilder);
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
                            if (userObject.has("gender")) {
                                // gender is read as an int and stored as text, e.g. 1 becomes "1";
                                // a non-numeric value throws and the whole user is skipped.
                                users.put("gender", String.valueOf(userObject.getInt("gender")));
                            } else {
                                users.put("gender", "");
                            }


                            fragment.users.add(users);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // Sized after the loop, so excluded and unparsable documents get no flag and each
                // flag lines up with a users row; new int arrays start at 0, so nothing is
                // selected.
                fragment.selectedFlags = new int[fragment.users.size()];
                // A fresh adapter is built because both the users contents and the flags array
                // changed.
                fragment.adapter = new NearByUserAdapter(fragment.getActivity(), fragment.users, fragment.selectedFlags);
                fragment.recyclerView.setAdapter(fragment.adapter);

                fragment.adapter.setOnItemClickListener(new UserItemClickListener(this));

            } else {
                // A null list and an empty list both land here.
                Log.d(fragment.logTag, "getNearbyTag list = null");
                fragment.contentLayout.setVisibility(View.GONE);
                fragment.blankLayout.setVisibility(View.VISIBLE);
                // Each empty result adds another blank view to blankLayout;
                // EmptyBlankClickListener removes them all when clicked.
                BlankPageView blankPageView = new BlankPageView("附近空空如也，多交几个朋友吧", R.mipmap.icon_sousuokong);
                blankPageView.setOnBlankClickListener(new EmptyBlankClickListener(this));
                fragment.blankLayout.setVisibility(View.VISIBLE);
                fragment.blankLayout.addView(blankPageView.getBlankView());
            }
        } else {
            // The error is logged and passed to TimeApplication.handleHubException before the
            // blank page is shown.
            Log.e(fragment.logTag, "getNearbyTag Error", res.error());
            TimeApplication.handleHubException(res.error());
            fragment.contentLayout.setVisibility(View.GONE);
            fragment.blankLayout.setVisibility(View.VISIBLE);
            // contentLayout's children are removed here, unlike in the empty case, which only
            // hides it.
            fragment.contentLayout.removeAllViews();
            BlankPageView blankPageView = new BlankPageView("附近空空如也，多交几个朋友吧", R.mipmap.icon_sousuokong);
            // Same blank page as the empty case, but clicks go to ErrorBlankClickListener.
            blankPageView.setOnBlankClickListener(new ErrorBlankClickListener(this));
            fragment.blankLayout.setVisibility(View.VISIBLE);
            fragment.blankLayout.addView(blankPageView.getBlankView());
        }
    }
}
