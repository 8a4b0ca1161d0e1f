/*
 * Holds one user's friend-invite bonus record (user id, recommender, people count and reward sum)
 * and maps it to and from a document in the hub's "bonus" collection. getCurrentFriendInvite
 * queries that collection by the signed-in user's name, and FriendInviteQueryHandler parses the
 * first match through parse. save either writes a new document or first fetches the stored one by
 * id through FetchSaveHandler. Both paths end in saveInternal, whose SaveResultHandler records the
 * id of the saved document.
 */
package com.cyridor.app.model;

import android.util.Log;

import com.zenmeza.baas.android.Grant;
import com.zenmeza.baas.android.HubACL;
import com.zenmeza.baas.android.HubDocument;
import com.zenmeza.baas.android.HubQuery;
import com.zenmeza.baas.android.HubUser;
import com.zenmeza.baas.android.SaveMode;

import java.io.Serializable;

/**
 * 好朋友邀请奖励
 */
public class PTFriendBonus implements Serializable {
    /**
     * Document id; it is null until parsed or saved, and save treats null as meaning no stored
     * document exists yet.
     */
    private String id = null;
    private String myRecommender = null;
    private int peopleNumber = 0;
    private double rewardSum = 0;
    private String userID = null;
    private static final String TAG = "PTFriendBonus";
    /**
     * Collection name and document field keys, shared by parse, saveInternal and the query in
     * getCurrentFriendInvite.
     */
    private static final String collection = "bonus";
    private static final String KeyId = "id";
    private static final String KeyUserID = "uid";
    private static final String KeyMyRecommender = "rec";
    private static final String KeyPeopleNumber = "count";
    private static final String KeyRewardSum = "fee";

    public interface GetCallback {
        void onResult(PTFriendBonus pt);
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getMyRecommender() {
        return myRecommender;
    }

    public void setMyRecommender(String myRecommender) {
        this.myRecommender = myRecommender;
    }

    public int getPeopleNumber() {
        return peopleNumber;
    }

    public void setPeopleNumber(int peopleNumber) {
        this.peopleNumber = peopleNumber;
    }

    public double getRewardSum() {
        return rewardSum;
    }

    public void setRewardSum(double rewardSum) {
        this.rewardSum = rewardSum;
    }

    public String getUserID() {
        return userID;
    }

    public void setUserID(String userID) {
        this.userID = userID;
    }

    @Override
    public String toString() {
        return "PTFriendBonus{" +
                "id='" + id + '\'' +
                ", userID='" + userID + '\'' +
                ", myRecommender='" + myRecommender + '\'' +
                ", peopleNumber='" + peopleNumber + '\'' +
                ", rewardSum='" + rewardSum + '\'' +
                '}';
    }

    /**
     * Copies only the fields present in doc, so absent keys keep their current values. The id
     * comes from an explicit id field when one is present, otherwise from the document's own id. A
     * null doc leaves the object unchanged.
     */
    final void parse(HubDocument doc) {
        if (doc != null) {
            Log.i(TAG, doc.toJson().toString());
            if (doc.contains(KeyId)) {
                setId(doc.getString(KeyId, null));
                Log.i(TAG, "   doc.KeyId()=" + getId());
            } else {
                setId(doc.getId());
                Log.i(TAG, "   doc.KeyId()=" + getId());
            }
            if (doc.contains(KeyUserID)) {
                setUserID(doc.getString(KeyUserID, ""));
            }
            if (doc.contains(KeyMyRecommender)) {
                setMyRecommender(doc.getString(KeyMyRecommender, ""));
            }
            if (doc.contains(KeyPeopleNumber)) {
                setPeopleNumber(doc.getInt(KeyPeopleNumber));
            }
            if (doc.contains(KeyRewardSum)) {
                setRewardSum(doc.getDouble(KeyRewardSum));
            }

        }
    }

    public interface SaveCallback {
        void onResult(boolean succeed);
    }

    /**
     * Without a signed-in user, the callback gets false and nothing is sent. With no id, a new
     * document is written directly; otherwise the stored one is fetched first so that its own
     * document is overwritten.
     */
    private void save(final SaveCallback callback) {
        HubUser user = HubUser.current();
        if (user == null) {
            Log.e(TAG, "save user is null");
            if (callback != null) {
                callback.onResult(false);
            }
        } else {
            if (getId() == null) {
                saveInternal(null, callback);
            } else {
                HubDocument.fetch(collection, getId(), new FetchSaveHandler(this, callback));
            }
        }
    }

    /**
     * Writes the four data fields onto doc, or onto a new bonus-collection document when doc is
     * null. It saves ignoring the version check, with read access granted to the registered role.
     * The id key is not written; the id comes back through SaveResultHandler.
     */
    final void saveInternal(HubDocument doc, final SaveCallback callback) {
        if (doc == null) {
            doc = new HubDocument(collection);
        }
        doc.put(KeyUserID, getUserID());
        doc.put(KeyMyRecommender, getMyRecommender());
        doc.put(KeyPeopleNumber, getPeopleNumber());
        doc.put(KeyRewardSum, getRewardSum());
        doc.save(SaveMode.IGNORE_VERSION, HubACL.grantRole("registered", Grant.READ),
                new SaveResultHandler(this, callback));
    }

    public static void getCurrentFriendInvite(final GetCallback callback) {
        HubUser user = HubUser.current();
        if (user == null) {
            Log.d(TAG, "getCurrentFriendInvite user is null");
            if (callback != null) {
                callback.onResult(null);
            }
        } else {
            // Matches the uid field, which saveInternal fills from getUserID, against the
            // signed-in user's name.
            String sql = "uid = ? ";
            HubDocument.fetchAll(collection, HubQuery.builder().where(sql).whereParams(user.getName()).criteria(),
                    new FriendInviteQueryHandler(callback));
        }
    }
}
