/*
 * Keeps the current user's contact groups. parse turns each stored member object into a map with
 * id, name, nickname and logo, and save turns the maps back into objects, so one map shape moves
 * between the server and the screens. A group without id is created on save, and one with id is
 * written under that id. The id from a successful save is kept, so later saves go to the same
 * document. getContacts loads every group whose author is the current user.
 */
package com.cyridor.app.model;

import android.util.Log;

import com.cyridor.app.TimeApplication;
import com.zenmeza.baas.android.Grant;
import com.zenmeza.baas.android.HubACL;
import com.zenmeza.baas.android.HubDocument;
import com.zenmeza.baas.android.HubHandler;
import com.zenmeza.baas.android.HubQuery;
import com.zenmeza.baas.android.HubResult;
import com.zenmeza.baas.android.HubUser;
import com.zenmeza.baas.android.SaveMode;
import com.zenmeza.baas.android.json.JsonArray;
import com.zenmeza.baas.android.json.JsonObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 联系人分组（发布任务时按组指定可见的人），存在 group 集合：t 组名，u 成员数组。
 * 成员存为 {id, nickname, logo}；选人页给的 "name" 存作 nickname，读回时 name 与 nickname 相同。
 */
public class PTContactsGroup implements Serializable {
    private static final String Tag = "PTContactsGroup";
    public static final String collection = "group";
    private static final String KeyName = "t";
    private static final String KeyUsers = "u";

    private String id;
    private String tag_name;
    /**
     * Never null: setContactsList replaces null with an empty list, and parse always builds a new
     * one.
     */
    private ArrayList<Map<String, String>> contactsList = new ArrayList<>();

    public interface GetCallback {
        void onResult(ArrayList<PTContactsGroup> list);
    }

    public interface SaveCallback {
        void onResult(boolean result);
    }

    public String getId() {
        return id;
    }

    public String getTag_name() {
        return tag_name;
    }

    public void setTag_name(String tag_name) {
        this.tag_name = tag_name;
    }

    /**
     * Returns the live list, so edits by the caller are saved with the next save.
     */
    public ArrayList<Map<String, String>> getContactsList() {
        return contactsList;
    }

    public void setContactsList(List<Map<String, String>> contactsList) {
        // Copies the outer list but not the maps inside it.
        this.contactsList = contactsList == null ? new ArrayList<Map<String, String>>() : new ArrayList<>(contactsList);
    }

    void parse(HubDocument doc) {
        id = doc.getId();
        tag_name = doc.getString(KeyName, null);
        // Rebuilt first, so a reparse never keeps members from an earlier document; null array
        // entries are skipped.
        contactsList = new ArrayList<>();
        JsonArray users = doc.getArray(KeyUsers);
        if (users != null) {
            for (int i = 0; i < users.size(); i++) {
                JsonObject user = users.getObject(i);
                if (user == null) {
                    continue;
                }
                Map<String, String> map = new HashMap<>();
                String nickname = user.getString("nickname", null);
                map.put("id", user.getString("id", null));
                map.put("name", nickname);
                map.put("nickname", nickname);
                map.put("logo", user.getString("logo", null));
                contactsList.add(map);
            }
        }
    }

    /** 保存分组（有 id 时更新原分组）。 */
    public void save(final SaveCallback callback) {
        // Requires a logged-in user; otherwise the callback gets false and nothing is sent.
        if (HubUser.current() == null) {
            Log.e(Tag, "save user is null");
            if (callback != null) {
                callback.onResult(false);
            }
            return;
        }
        // With an id, create(collection, id) writes over the existing group instead of adding a
        // second one.
        HubDocument doc = id == null ? new HubDocument(collection) : HubDocument.create(collection, id);
        doc.put(KeyName, tag_name);
        JsonArray users = new JsonArray();
        for (Map<String, String> map : contactsList) {
            JsonObject user = new JsonObject();
            // nickname wins over name: {name: "Li"} stores nickname "Li", while a map holding both
            // keeps its nickname.
            String nickname = map.get("nickname") != null ? map.get("nickname") : map.get("name");
            user.put("id", map.get("id"));
            user.put("nickname", nickname);
            user.put("logo", map.get("logo"));
            users.add(user);
        }
        doc.put(KeyUsers, users);
        // The ACL passed here grants READ to the "registered" role.
        doc.save(SaveMode.IGNORE_VERSION, HubACL.grantRole("registered", Grant.READ), new HubHandler<HubDocument>() {
            @Override
            public void handle(HubResult<HubDocument> res) {
                if (res.isSuccess()) {
                    id = res.value().getId();
                } else {
                    Log.e(Tag, "save Error", res.error());
                    TimeApplication.handleHubException(res.error());
                }
                if (callback != null) {
                    callback.onResult(res.isSuccess());
                }
            }
        });
    }

    /** 当前用户建的全部分组；没有分组或出错时为 null。 */
    public static void getContacts(final GetCallback callback) {
        HubUser user = HubUser.current();
        if (user == null) {
            if (callback != null) {
                callback.onResult(null);
            }
            return;
        }
        // Only groups whose _author equals the current user's name are returned, in the server's
        // order.
        HubDocument.fetchAll(collection, HubQuery.builder().where("_author = ?").whereParams(user.getName()).criteria(),
                new HubHandler<List<HubDocument>>() {
                    @Override
                    public void handle(HubResult<List<HubDocument>> res) {
                        // Stays null for both an empty result and an error, so callers cannot tell
                        // the two apart by value alone.
                        ArrayList<PTContactsGroup> groups = null;
                        if (res.isSuccess()) {
                            List<HubDocument> list = res.value();
                            if (list != null && list.size() > 0) {
                                groups = new ArrayList<>();
                                for (HubDocument doc : list) {
                                    PTContactsGroup group = new PTContactsGroup();
                                    group.parse(doc);
                                    groups.add(group);
                                }
                            }
                        } else {
                            Log.e(Tag, "getContacts Error", res.error());
                            TimeApplication.handleHubException(res.error());
                        }
                        if (callback != null) {
                            callback.onResult(groups);
                        }
                    }
                });
    }
}
