/*
 * Builds a withdrawal request as a document in the transaction collection and reads one back by
 * id. saveToServer writes the current field values, which the caller sets first through the
 * setters. It then reports success through SaveCallback and keeps the server id. getWithdrawByID
 * fetches a document and passes either a filled PTWithdraw or null to GetCallback. Both calls are
 * asynchronous, and their results arrive only in the handlers.
 */
package com.cyridor.app.model;

import android.util.Log;

import com.cyridor.app.TimeApplication;
import com.zenmeza.baas.android.HubDocument;
import com.zenmeza.baas.android.HubHandler;
import com.zenmeza.baas.android.HubResult;

/**
 * 提现申请，存在 transaction 集合（键与 PTPayManager 的提现记录相同：type、status、name、account、fee），
 * 另有 uid、短信验证码 code、创建时间 ct 和更新时间 ut。
 */
public class PTWithdraw {
    /**
     * Log tag, collection name and document keys; both save and load use these, so renaming a key
     * breaks reading of records already stored.
     */
    private static final String Tag = "PTWithdraw";
    private static final String collection = "transaction";
    private static final String KeyType = "type";
    private static final String KeyStatus = "status";
    private static final String KeyName = "name";
    private static final String KeyAccount = "account";
    private static final String KeyFee = "fee";
    private static final String KeyUserID = "uid";
    private static final String KeyCode = "code";
    private static final String KeyCreateTime = "ct";
    private static final String KeyUpdateTime = "ut";

    private String id;
    private int type;
    private int status;
    private String name;
    private String account;
    private double fee;
    private String userID;
    private String code;
    /**
     * createTime and updateTime are never filled in automatically: saveToServer stores whatever
     * the caller set, or 0 if nothing was set.
     */
    private long createTime;
    private long updateTime;

    public interface SaveCallback {
        void onSaveResult(boolean isSuccess);
    }

    public interface GetCallback {
        void getCallback(PTWithdraw withdraw);
    }

    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public void setFee(double fee) {
        this.fee = fee;
    }

    public void setUserID(String userID) {
        this.userID = userID;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    public void setUpdateTime(long updateTime) {
        this.updateTime = updateTime;
    }

    /** 提交提现申请。 */
    public void saveToServer(final SaveCallback callback) {
        // Each call builds a new document from the fields as they are at that moment, so later
        // changes to the object are not included.
        HubDocument doc = new HubDocument(collection);
        doc.put(KeyType, type);
        doc.put(KeyStatus, status);
        // Only name and code are skipped when null. Account and userID are put whatever their
        // value.
        if (name != null) {
            doc.put(KeyName, name);
        }
        doc.put(KeyAccount, account);
        doc.put(KeyFee, fee);
        doc.put(KeyUserID, userID);
        if (code != null) {
            doc.put(KeyCode, code);
        }
        doc.put(KeyCreateTime, createTime);
        doc.put(KeyUpdateTime, updateTime);
        // The save completes later in the handler. The id is updated only on success, and the
        // callback gets the success flag in both cases.
        doc.save(new HubHandler<HubDocument>() {
            @Override
            public void handle(HubResult<HubDocument> res) {
                if (res.isSuccess()) {
                    id = res.value().getId();
                } else {
                    Log.e(Tag, "saveToServer Error", res.error());
                    // Failures are logged here and also passed to the application's shared error
                    // handling.
                    TimeApplication.handleHubException(res.error());
                }
                // The callback is optional, so a null callback still saves.
                if (callback != null) {
                    callback.onSaveResult(res.isSuccess());
                }
            }
        });
    }

    /** 按 id 读取提现记录，读不到时为 null。 */
    public static void getWithdrawByID(String id, final GetCallback callback) {
        HubDocument.fetch(collection, id, new HubHandler<HubDocument>() {
            @Override
            public void handle(HubResult<HubDocument> res) {
                PTWithdraw withdraw = null;
                // There are three outcomes. On success with a document, a withdrawal is built. On
                // success with no document, null is passed without a log. On failure, the error is
                // logged and null is passed.
                if (res.isSuccess() && res.value() != null) {
                    HubDocument doc = res.value();
                    withdraw = new PTWithdraw();
                    withdraw.id = doc.getId();
                    // A missing number reads as 0 and a missing string as null. The code key is
                    // not read back, so a fetched withdrawal always has a null code.
                    withdraw.type = doc.getInt(KeyType, 0);
                    withdraw.status = doc.getInt(KeyStatus, 0);
                    withdraw.name = doc.getString(KeyName, null);
                    withdraw.account = doc.getString(KeyAccount, null);
                    withdraw.fee = doc.getDouble(KeyFee, 0);
                    withdraw.userID = doc.getString(KeyUserID, null);
                    withdraw.createTime = doc.getLong(KeyCreateTime, 0);
                    withdraw.updateTime = doc.getLong(KeyUpdateTime, 0);
                } else if (!res.isSuccess()) {
                    Log.e(Tag, "getWithdrawByID Error", res.error());
                }
                if (callback != null) {
                    callback.getCallback(withdraw);
                }
            }
        });
    }
}
