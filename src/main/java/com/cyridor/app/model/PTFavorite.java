/*
 * Links a user to a seller's service. save creates a new document on each call and keeps its id,
 * which delete then needs; objects loaded by a query already carry the id from parse. Both queries
 * go through fetch, which hands back an empty list when nothing matches and null on error.
 * getMyFavorites also gives null when no user is logged in, so an empty list from getFavorites
 * means the service is not favorited.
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

import java.util.ArrayList;
import java.util.List;

/**
 * 收藏的时间服务，存在 favorite 集合：uid 收藏人，seller 服务发布人，sid 服务 id，ts 收藏时间。
 * 卖家昵称 nickname、头像 avator、服务标签 tag、距离 dis 和图片 i[] 由服务器随收藏一起给出。
 */
public class PTFavorite {
    private static final String Tag = "PTFavorite";
    private static final String collection = "favorite";
    private static final String KeyUserID = "uid";
    private static final String KeySeller = "seller";
    private static final String KeyServiceID = "sid";
    private static final String KeyTimestamp = "ts";

    private String id;
    private String userID;
    private String seller;
    private String serviceID;
    private long timestamp;
    /**
     * nickname, avatar, tag, distance and images are only filled by parse; save never writes them.
     */
    private String nickname;
    private String avatar;
    private String tag;
    private double distance;
    /**
     * Null when the document has no "i" array; an empty list when every entry lacked a url.
     */
    private List<PTServiceImage> images;

    public interface GetCallback {
        void getCallback(List<PTFavorite> list);
    }

    public interface SaveCallback {
        void saveCallback(boolean success);
    }

    public void setUserID(String userID) {
        this.userID = userID;
    }

    public String getSeller() {
        return seller;
    }

    public void setSeller(String seller) {
        this.seller = seller;
    }

    public String getServiceID() {
        return serviceID;
    }

    public void setServiceID(String serviceID) {
        this.serviceID = serviceID;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public String getNickname() {
        return nickname;
    }

    public String getAvatar() {
        return avatar;
    }

    public String getTag() {
        return tag;
    }

    public double getDistance() {
        return distance;
    }

    public List<PTServiceImage> getImages() {
        return images;
    }

    /**
     * Missing keys become null or 0; the seller avatar is read from the "avator" key.
     */
    void parse(HubDocument doc) {
        id = doc.getId();
        userID = doc.getString(KeyUserID, null);
        seller = doc.getString(KeySeller, null);
        serviceID = doc.getString(KeyServiceID, null);
        timestamp = doc.getLong(KeyTimestamp, 0);
        nickname = doc.getString("nickname", null);
        avatar = doc.getString("avator", null);
        tag = doc.getString("tag", null);
        distance = doc.getDouble("dis", 0);
        // For example, i = [{t: "a", url: "x"}, {t: "b"}] yields one image titled "a"; null
        // entries are skipped too.
        JsonArray arr = doc.getArray("i");
        if (arr != null) {
            images = new ArrayList<>();
            for (int i = 0; i < arr.size(); i++) {
                JsonObject json = arr.getObject(i);
                if (json != null && json.contains("url")) {
                    PTServiceImage image = new PTServiceImage();
                    image.setTitle(json.getString("t", null));
                    image.setUrl(json.getString("url", null));
                    images.add(image);
                }
            }
        }
    }

    /**
     * Each call creates a new document; nothing here looks for an existing favorite of the same
     * service.
     */
    public void save(final SaveCallback callback) {
        HubDocument doc = new HubDocument(collection);
        doc.put(KeyUserID, userID);
        doc.put(KeySeller, seller);
        doc.put(KeyServiceID, serviceID);
        doc.put(KeyTimestamp, timestamp);
        // Stored favorites carry an ACL that grants READ to the "registered" role.
        doc.save(SaveMode.IGNORE_VERSION, HubACL.grantRole("registered", Grant.READ), new HubHandler<HubDocument>() {
            @Override
            public void handle(HubResult<HubDocument> res) {
                if (res.isSuccess()) {
                    // id is kept only on success, which is what lets delete work on this object
                    // later.
                    id = res.value().getId();
                } else {
                    Log.e(Tag, "save Error", res.error());
                    TimeApplication.handleHubException(res.error());
                }
                if (callback != null) {
                    callback.saveCallback(res.isSuccess());
                }
            }
        });
    }

    /** 取消收藏。还没保存成功（没有 id）时什么也不做。 */
    public void delete() {
        if (id == null) {
            return;
        }
        // Fire and forget: there is no callback, and a failure is only logged and passed to
        // TimeApplication.handleHubException.
        HubDocument.delete(collection, id, new HubHandler<Void>() {
            @Override
            public void handle(HubResult<Void> res) {
                if (!res.isSuccess()) {
                    Log.e(Tag, "delete Error", res.error());
                    TimeApplication.handleHubException(res.error());
                }
            }
        });
    }

    /** 某用户对某服务的收藏（为空表示未收藏）。 */
    public static void getFavorites(String serviceID, String userName, GetCallback callback) {
        // uid is compared with userName, the same kind of value getMyFavorites passes from
        // HubUser.getName.
        fetch(HubQuery.builder().where(KeyServiceID + " = ? AND " + KeyUserID + " = ?")
                .whereParams(serviceID, userName).criteria(), callback);
    }

    /** 当前用户的全部收藏，新的在前。 */
    public static void getMyFavorites(GetCallback callback) {
        HubUser user = HubUser.current();
        if (user == null) {
            if (callback != null) {
                callback.getCallback(null);
            }
            return;
        }
        // Ordered by ts desc on the server with no pagination, so every favorite of the user is
        // loaded at once.
        fetch(HubQuery.builder().where(KeyUserID + " = ?").whereParams(user.getName())
                .orderBy("ts desc").criteria(), callback);
    }

    /**
     * Shared by both queries, so parsing and error handling are the same for them.
     */
    private static void fetch(HubQuery.Criteria criteria, final GetCallback callback) {
        HubDocument.fetchAll(collection, criteria, new HubHandler<List<HubDocument>>() {
            @Override
            public void handle(HubResult<List<HubDocument>> res) {
                // null marks a failure; on success the list is created even when the server
                // returns no documents.
                List<PTFavorite> list = null;
                if (res.isSuccess()) {
                    list = new ArrayList<>();
                    if (res.value() != null) {
                        for (HubDocument doc : res.value()) {
                            PTFavorite favorite = new PTFavorite();
                            favorite.parse(doc);
                            list.add(favorite);
                        }
                    }
                } else {
                    Log.e(Tag, "fetch Error", res.error());
                    TimeApplication.handleHubException(res.error());
                }
                if (callback != null) {
                    callback.getCallback(list);
                }
            }
        });
    }
}
