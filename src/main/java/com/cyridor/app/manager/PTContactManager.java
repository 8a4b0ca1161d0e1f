/*
 * Keeps three maps from user id to HubUser: friends, followers and followings. refresh replaces
 * all three together from the "friends" REST endpoint. Lookups check friends first, then
 * followings, then followers, so a user present in several maps is classed by the first map found.
 * followUser and unfollowUser change the relation on the server. On success they both reload the
 * maps and rebuild the local contact database, and the rebuild ends with a broadcast to
 * ContactActivity. Results reach callers through ActionCallback, whose two methods are both
 * invoked by callback().
 */
package com.cyridor.app.manager;

import android.content.Context;
import android.content.Intent;

import com.cyridor.app.TimeApplication;
import com.cyridor.app.activity.message.ContactActivity;
import com.cyridor.app.bean.Contacter;
import com.cyridor.app.db.ContacterDao;
import com.cyridor.app.model.ContactListBean;
import com.zenmeza.baas.android.Hub;
import com.zenmeza.baas.android.HubHandler;
import com.zenmeza.baas.android.HubResult;
import com.zenmeza.baas.android.HubUser;
import com.zenmeza.baas.android.Rest;
import com.zenmeza.baas.android.json.JsonArray;
import com.zenmeza.baas.android.json.JsonObject;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 当前用户的好友、关注我的人、我关注的人（按用户id保存），以及关注、取消关注
 */
public class PTContactManager {
    /**
     * Values returned by RelationThisPerson. They run from 1000 to 1003 in steps of one.
     */
    public static final int RelationFriend = 1000;     // 互相关注
    public static final int RelationFollowing = 1001;  // 我关注的人
    public static final int RelationFollower = 1002;   // 关注我的人
    public static final int RelationNone = 1003;       // 陌生人

    private static PTContactManager instance;

    /**
     * LinkedHashMap keeps the server's order for iteration. Each refresh assigns new maps rather
     * than merging into these.
     */
    private Map<String, HubUser> friends = new LinkedHashMap<>();
    private Map<String, HubUser> followers = new LinkedHashMap<>();
    private Map<String, HubUser> followings = new LinkedHashMap<>();

    /**
     * 操作结果回调，两种写法都会被调用，实现其中一个即可
     */
    public interface ActionCallback {
        default void onResult(boolean isSuccess) {
        }

        default void actionCallback(boolean isSuccess) {
        }
    }

    public static synchronized PTContactManager getInstance() {
        if (instance == null) {
            instance = new PTContactManager();
        }
        return instance;
    }

    /**
     * onResult is called first and actionCallback second. A caller that implements both hears each
     * result twice.
     */
    static void callback(ActionCallback callback, boolean isSuccess) {
        if (callback != null) {
            callback.onResult(isSuccess);
            callback.actionCallback(isSuccess);
        }
    }

    /**
     * 从服务器重新读取三个联系人列表
     */
    public void refresh(final ActionCallback callback) {
        Hub.rest().async(Rest.Method.GET, "friends", true, new HubHandler<JsonObject>() {
            @Override
            public void handle(HubResult<JsonObject> result) {
                JsonObject object = result.value();
                // Any of these counts as failure and leaves the maps unchanged: a transport
                // failure, a null body, a result other than "ok", or a missing or empty data
                // array.
                if (!result.isSuccess() || object == null || !"ok".equals(object.getString("result"))
                        || object.getArray("data") == null || object.getArray("data").size() == 0) {
                    callback(callback, false);
                    return;
                }
                // Only the first element of data is read, and it carries all three lists.
                JsonObject data = object.getArray("data").getObject(0);
                // Each relation is converted separately. A missing array gives an empty map for
                // that relation alone.
                friends = toUsers(data.getArray("friends"));
                followers = toUsers(data.getArray("followers"));
                followings = toUsers(data.getArray("followings"));
                callback(callback, true);
            }
        });
    }

    public void refreshContactList(ActionCallback callback) {
        refresh(callback);
    }

    private static Map<String, HubUser> toUsers(JsonArray array) {
        Map<String, HubUser> users = new LinkedHashMap<>();
        if (array == null) {
            return users;
        }
        for (int i = 0; i < array.size(); i++) {
            JsonObject item = array.getObject(i);
            // Items without an id are skipped. For a repeated id, the later item's user is kept
            // but at the first position, because LinkedHashMap keeps insertion order when a key is
            // put again.
            String id = item.getString("id");
            if (id == null) {
                continue;
            }
            HubUser user = HubUser.withUserName(id);
            // Only the four listed keys are copied into the user's REGISTERED scope, and only when
            // the item contains them. Any other fields are dropped.
            JsonObject scope = user.getScope(HubUser.Scope.REGISTERED);
            for (String key : new String[]{"nickname", "avator", "pro", "gender"}) {
                if (item.contains(key)) {
                    scope.put(key, item.get(key));
                }
            }
            users.put(id, user);
        }
        return users;
    }

    /**
     * Returns the map object itself. A later refresh assigns a new map, so a reference held from
     * before keeps the old data.
     */
    public Map<String, HubUser> getFriends() {
        return friends;
    }

    public Map<String, HubUser> getFollowers() {
        return followers;
    }

    public Map<String, HubUser> getFollowings() {
        return followings;
    }

    /**
     * Ids found in none of the maps fall back to HubUser.withUserName, so callers still get a user
     * object built from the id.
     */
    public HubUser getHubUserFromLocalCache(String userId) {
        if (friends.containsKey(userId)) {
            return friends.get(userId);
        }
        if (followings.containsKey(userId)) {
            return followings.get(userId);
        }
        if (followers.containsKey(userId)) {
            return followers.get(userId);
        }
        return HubUser.withUserName(userId);
    }

    /**
     * Order decides overlaps: an id in both friends and followings returns RelationFriend. An id
     * only in followers returns 1002.
     */
    public int RelationThisPerson(String userId) {
        if (friends.containsKey(userId)) {
            return RelationFriend;
        }
        if (followings.containsKey(userId)) {
            return RelationFollowing;
        }
        if (followers.containsKey(userId)) {
            return RelationFollower;
        }
        return RelationNone;
    }

    /**
     * 关注成功后重新读取列表再回调，并重写本地联系人库
     */
    public void followUser(String userId, final ActionCallback callback) {
        HubUser.withUserName(userId).follow(new HubHandler<HubUser>() {
            @Override
            public void handle(HubResult<HubUser> result) {
                if (result.isSuccess()) {
                    // The callback hears the outcome of refresh. It therefore gets true only when
                    // both the follow and the reload succeed.
                    refresh(callback);
                    // Starts at the same time as refresh without waiting for it, so the two loads
                    // run independently.
                    updateStore();
                } else {
                    callback(callback, false);
                }
            }
        });
    }

    /**
     * 本地联系人库（ContactActivity 在库非空时只读它）换成服务器上的联系人，再通知联系人页面刷新
     */
    static void updateStore() {
        ContactListBean.loadContacts(new ContactListBean.ContactListCallback() {
            @Override
            public void onContactsLoaded(List<List<Contacter>> contacts) {
                Context context = TimeApplication.getInstance().getApplicationContext();
                ContacterDao dao = ContacterDao.getInstance(context);
                // The store is emptied before saving, so a contact missing from the new load is
                // also removed locally.
                dao.clearAll();
                for (List<Contacter> group : contacts) {
                    for (Contacter contacter : group) {
                        dao.save(contacter);
                    }
                }
                // The broadcast tells ContactActivity to reload from the rebuilt store.
                context.sendBroadcast(new Intent(ContactActivity.ACTION_CONTACT_UPDATE));
            }
        });
    }

    /**
     * Same flow as followUser, with unfollow on the server: reload and store rebuild on success,
     * false to the callback on failure.
     */
    public void unfollowUser(String userId, final ActionCallback callback) {
        HubUser.withUserName(userId).unfollow(new HubHandler<HubUser>() {
            @Override
            public void handle(HubResult<HubUser> result) {
                if (result.isSuccess()) {
                    refresh(callback);
                    updateStore();
                } else {
                    callback(callback, false);
                }
            }
        });
    }
}
