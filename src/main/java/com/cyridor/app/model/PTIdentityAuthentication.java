/*
 * Holds one identity-verification record and maps it to and from documents in the "identity_auth"
 * collection. The record holds the ID card number, name and status, three image keys each with its
 * own status, an overall status and a failure reason. parse fills the fields from a fetched
 * document. save writes them back: into a new document when id is null, or else, after
 * SaveFetchHandler fetches the stored document by id, into that document through saveInternal.
 * SaveInternalHandler then records the returned id. The two static lookups query by "uid" and hand
 * the matches to CurrentAuthHandler or UserAuthHandler, which return the first parsed record.
 */
package com.cyridor.app.model;

import android.util.Log;

import com.zenmeza.baas.android.Grant;
import com.zenmeza.baas.android.HubACL;
import com.zenmeza.baas.android.HubDocument;
import com.zenmeza.baas.android.HubQuery;
import com.zenmeza.baas.android.HubUser;
import com.zenmeza.baas.android.SaveMode;
import com.zenmeza.baas.android.json.JsonObject;

import java.io.Serializable;

public class PTIdentityAuthentication implements Serializable {

    /**
     * Used for the fetch in save, for new documents in saveInternal and for both lookup queries.
     */
    private static final String collection = "identity_auth";
    private static final String TAG = "PTIdentityAuthentication";
    // 状态
    public static final String KeyStatus = "s";
    /**
     * Values stored under "s"; a document without "s" leaves status at its default 0, which equals
     * StatusNull.
     */
    public static final int StatusFailed = -2;//验证失败
    public static final int StatusSuccess = 2;//验证成功
    public static final int StatusReview = 1;//验证中
    public static final int StatusNull = 0;//未验证

    /**
     * parse prefers an explicit "id" field and falls back to the document's own id; saveInternal
     * never writes "id".
     */
    private static final String KeyId = "id";
    /**
     * Also the field both lookups filter on, compared against a user name.
     */
    private static final String KeyUserID = "uid";

    // 身份证验证参数
    private static final String KeyIDCard = "ids";

    // 身份证图片参数
    private static final String KeyUserIdCardbKey = "bkoid";
    private static final String KeyUserIdCardFrontKey = "foid";
    /**
     * The hand-held photo is stored under "boid"; the key read into idCardbKey is "bkoid".
     */
    private static final String KeyUserIdCardHandKey = "boid";

    // 失败的信息
    private static final String KeyReasonsFailure = "r";

    /**
     * identity_auth
     * id         身份ID
     * uid        用户ID
     * ids        = { idn 身份证号码, n 姓名, s 状态 }
     * foid       = { url 图片, s 识别图片状态 }
     * boid       = { url 图片, s 识别图片状态 }
     * s          识别结果
     * r          失败原因
     */

    private com.cyridor.app.bean.PTAuthIDCard authIDCard;
    /**
     * Null means the record has no stored document yet; save uses this to choose between creating
     * and fetch-then-update.
     */
    private String id;
    private String userID;
    private com.cyridor.app.bean.PTAuthImageKey idCardFrontKey;
    private com.cyridor.app.bean.PTAuthImageKey idCardHandKey;
    private com.cyridor.app.bean.PTAuthImageKey idCardbKey;
    /**
     * Copied unchanged by parse and saveInternal; no range check is made against the Status
     * constants.
     */
    private int status;
    private String reasonsFailure;

    public PTIdentityAuthentication() {
    }

    public com.cyridor.app.bean.PTAuthImageKey getIdCardbKey() {
        return idCardbKey;
    }

    public void setIdCardbKey(com.cyridor.app.bean.PTAuthImageKey idCardbKey) {
        this.idCardbKey = idCardbKey;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public com.cyridor.app.bean.PTAuthIDCard getAuthIDCard() {
        return authIDCard;
    }

    public void setAuthIDCard(com.cyridor.app.bean.PTAuthIDCard authIDCard) {
        this.authIDCard = authIDCard;
    }

    public com.cyridor.app.bean.PTAuthImageKey getIdCardFrontKey() {
        return idCardFrontKey;
    }

    public void setIdCardFrontKey(com.cyridor.app.bean.PTAuthImageKey idCardFrontKey) {
        this.idCardFrontKey = idCardFrontKey;
    }

    public com.cyridor.app.bean.PTAuthImageKey getIdCardHandKey() {
        return idCardHandKey;
    }

    public void setIdCardHandKey(com.cyridor.app.bean.PTAuthImageKey idCardHandKey) {
        this.idCardHandKey = idCardHandKey;
    }


    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getReasonsFailure() {
        return reasonsFailure;
    }

    public void setReasonsFailure(String reasonsFailure) {
        this.reasonsFailure = reasonsFailure;
    }

    public String getUserID() {
        return userID;
    }

    public void setUserID(String userID) {
        this.userID = userID;
    }

    @Override
    public String toString() {
        return "PTIdentityAuthentication{" +
                "authIDCard=" + authIDCard +
                ", id='" + id + '\'' +
                ", userID='" + userID + '\'' +
                ", idCardFrontKey=" + idCardFrontKey +
                ", idCardHandKey=" + idCardHandKey +
                ", status=" + status +
                ", reasonsFailure='" + reasonsFailure + '\'' +
                ", idCardbKey=" + idCardbKey +
                '}';
    }

    /**
     * Reads only keys that exist in doc, so calling it on an object that already holds values
     * overwrites just those fields. For example, a document with only "uid" and "s" = 2 sets
     * userID and status to StatusSuccess and leaves every other field as it was.
     */
    final void parse(HubDocument doc) {
        if (doc == null) {
            return;
        }

        Log.i(TAG, doc.toJson().toString());
        //id
        if (doc.contains(KeyId)) {
            // The default null applies only if the value under "id" cannot be read as a string.
            setId(doc.getString(KeyId, null));
            Log.i(TAG, "   doc.KeyId()=" + this.getId());
        } else {
            setId(doc.getId());
            Log.i(TAG, "   doc.KeyId()=" + this.getId());
        }

        // 用户ID
        if (doc.contains(KeyUserID)) {
            setUserID(doc.getString(KeyUserID, ""));
        }

        // 身份证
        if (doc.contains(KeyIDCard)) {
            JsonObject authJson = doc.getObject(KeyIDCard);
            // The nested "ids" object is used only when it contains "idn"; otherwise authIDCard
            // keeps its old value. A missing "n" gives a null name and a missing "s" gives status
            // 0.
            if (authJson != null && authJson.contains("idn")) {
                com.cyridor.app.bean.PTAuthIDCard authIdCard = new com.cyridor.app.bean.PTAuthIDCard();
                authIdCard.setIDNumber(authJson.getString("idn", null));
                authIdCard.setName(authJson.getString("n", null));
                authIdCard.setStatus(authJson.getInt("s", 0));
                setAuthIDCard(authIdCard);
            }
        }

        // 身份证头像
        if (doc.contains(KeyUserIdCardFrontKey)) {
            JsonObject authFrontlIdCard = doc.getObject(KeyUserIdCardFrontKey);
            // Same rule for each image: a nested object without "url" is ignored, and a missing
            // "s" gives status 0.
            if (authFrontlIdCard != null && authFrontlIdCard.contains("url")) {
                com.cyridor.app.bean.PTAuthImageKey frontKey = new com.cyridor.app.bean.PTAuthImageKey();
                frontKey.setImageKey(authFrontlIdCard.getString("url", null));
                frontKey.setStatus(authFrontlIdCard.getInt("s", 0));
                setIdCardFrontKey(frontKey);
            }
        }

        // 手持身份证
        if (doc.contains(KeyUserIdCardHandKey)) {
            JsonObject authHandIdCard = doc.getObject(KeyUserIdCardHandKey);
            if (authHandIdCard != null && authHandIdCard.contains("url")) {
                com.cyridor.app.bean.PTAuthImageKey handKey = new com.cyridor.app.bean.PTAuthImageKey();
                handKey.setImageKey(authHandIdCard.getString("url", null));
                handKey.setStatus(authHandIdCard.getInt("s", 0));
                setIdCardHandKey(handKey);
            }
        }

        if (doc.contains(KeyUserIdCardbKey)) {
            JsonObject authBackIdCard = doc.getObject(KeyUserIdCardbKey);
            // Read from "bkoid" into idCardbKey with the same url/status layout as the other two
            // images.
            if (authBackIdCard != null && authBackIdCard.contains("url")) {
                com.cyridor.app.bean.PTAuthImageKey bckKey = new com.cyridor.app.bean.PTAuthImageKey();
                bckKey.setImageKey(authBackIdCard.getString("url", null));
                bckKey.setStatus(authBackIdCard.getInt("s", 0));
                setIdCardbKey(bckKey);
            }
        }

        // 验证结果
        if (doc.contains(KeyStatus)) {
            setStatus(doc.getInt(KeyStatus, StatusNull));
        }

        // 验证失败原因
        if (doc.contains(KeyReasonsFailure)) {
            setReasonsFailure(doc.getString(KeyReasonsFailure, ""));
        }


    }

    /**
     * Gets true only after a successful save. It gets false when no user is logged in, when the
     * fetch of the stored document fails or when the save itself fails.
     */
    public interface SaveCallback {
        void onSaveResult(boolean success);
    }

    /**
     * Asynchronous; the result arrives through callback, which may be null.
     */
    public void save(SaveCallback callback) {
        HubUser current = HubUser.current();
        // Only the presence of a logged-in user is checked; the uid written comes from this
        // object's userID field, not from the user.
        if (current == null) {
            Log.e(TAG, "save user is null");
            if (callback != null)
                callback.onSaveResult(false);
            return;
        }
        if (this.getId() == null) {
            this.saveInternal(null, callback);
        } else {
            // Fetching first makes the update go into the stored document, so keys this object
            // does not write keep their stored values.
            HubDocument.fetch(collection, this.getId(), new SaveFetchHandler(this, callback));
        }
    }

    /**
     * doc is either the fetched document or null; null starts a new document in the collection,
     * which also happens when the fetch returned no document.
     */
    final void saveInternal(HubDocument doc, final SaveCallback callback) {
        if (doc == null)
            doc = new HubDocument(collection);

        // uid, s and r are written on every save, even when userID or reasonsFailure is null.
        doc.put(KeyUserID, getUserID());         // uid
        doc.put(KeyStatus, getStatus());         // s
        doc.put(KeyReasonsFailure, getReasonsFailure());         // r

        // 身份证
        if (authIDCard != null && authIDCard.getIDNumber().length() > 0) {
            JsonObject authIdCardJson = new JsonObject();
            authIdCardJson.put("n", authIDCard.getName());
            authIdCardJson.put("idn", authIDCard.getIDNumber());
            authIdCardJson.put("s", authIDCard.getStatus());
            doc.put(KeyIDCard, authIdCardJson);
        }

        // 身份证头像
        if (idCardFrontKey != null && idCardFrontKey.getImageKey().length() > 0) {
            JsonObject frontIdCard = new JsonObject();
            frontIdCard.put("url", idCardFrontKey.getImageKey());
            frontIdCard.put("s", idCardFrontKey.getStatus());
            doc.put(KeyUserIdCardFrontKey, frontIdCard);
        }

        // 手持身份证
        if (idCardHandKey != null && idCardHandKey.getImageKey().length() > 0) {
            JsonObject handIdCard = new JsonObject();
            handIdCard.put("url", idCardHandKey.getImageKey());
            handIdCard.put("s", idCardHandKey.getStatus());
            doc.put(KeyUserIdCardHandKey, handIdCard);
        }

        if (idCardbKey != null && idCardbKey.getImageKey().length() > 0) {
            JsonObject backIdCard = new JsonObject();
            backIdCard.put("url", idCardbKey.getImageKey());
            backIdCard.put("s", idCardbKey.getStatus());
            doc.put(KeyUserIdCardbKey, backIdCard);
        }

        // Saves with IGNORE_VERSION and grants READ to the "registered" role; SaveInternalHandler
        // stores the resulting id and reports to callback.
        doc.save(SaveMode.IGNORE_VERSION,
                HubACL.grantRole("registered", Grant.READ),
                new SaveInternalHandler(this, callback));
    }


    /**
     * Receives the parsed record, or null when no user is logged in, no document matches or the
     * request fails.
     */
    public interface GetCallback {
        void onAuthenticationResult(PTIdentityAuthentication authentication);
    }

    /**
     * 获取当前登录用户的实名认证
     */
    public static void getCurrentAuthentication(GetCallback callback) {
        final HubUser currentUser = HubUser.current();
        if (currentUser == null) {
            Log.d(TAG, "getCurrentAuthentication user is null");
            if (callback != null) {
                callback.onAuthenticationResult(null);
            }
            return;
        }

        // Matches records whose uid equals the logged-in user's name, so uid is expected to hold
        // user names.
        HubDocument.fetchAll(collection,
                HubQuery.builder().where("uid = ?").whereParams(currentUser.getName()).criteria(),
                new CurrentAuthHandler(callback));
    }

    /**
     * Looks up another user's record by name, yet still requires someone to be logged in and
     * reports null otherwise.
     */
    public static void getAuthenticationByUserName(String userName, GetCallback callback) {
        final HubUser currentUser = HubUser.current();
        if (currentUser == null) {
            Log.d(TAG, "getCurrentAuthentication user is null");
            if (callback != null) {
                callback.onAuthenticationResult(null);
            }
            return;
        }

        // UserAuthHandler applies the same first-match rule as CurrentAuthHandler.
        HubDocument.fetchAll(collection,
                HubQuery.builder().where("uid = ?").whereParams(userName).criteria(),
                new UserAuthHandler(callback));
    }
}
