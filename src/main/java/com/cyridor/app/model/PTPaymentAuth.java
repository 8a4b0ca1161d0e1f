/*
 * Keeps a user's payment verification details and stores them as documents in the "payment_auth"
 * collection. getMyPaymentAuth only reports whether the current user has at least one such
 * document; it does not read its fields. save picks the document to update: the one with this
 * object's id when set, otherwise the user's newest document, and a new one when neither is found.
 * saveInternal writes the fields into that document and saves it. On success it takes id and
 * userID from the saved document. Lookup failures fall back to creating a new document rather than
 * reporting failure.
 */
package com.cyridor.app.model;

import android.util.Log;

import com.zenmeza.baas.android.HubDocument;
import com.zenmeza.baas.android.HubHandler;
import com.zenmeza.baas.android.HubQuery;
import com.zenmeza.baas.android.HubResult;
import com.zenmeza.baas.android.HubUser;
import com.cyridor.app.TimeApplication;

import java.util.Iterator;
import java.util.List;

public class PTPaymentAuth {
    private static final String TAG = "PTPaymentAuth";
    /**
     * Collection queried by getMyPaymentAuth and save, and used for every new document in
     * saveInternal.
     */
    private static final String collection = "payment_auth";
    /**
     * Short field names inside the stored document; saveInternal writes all five, and the queries
     * filter on KeyUserID.
     */
    private static final String KeyUserID = "uid";
    private static final String KeyName = "n";
    private static final String KeyIdentification = "i";
    private static final String KeyPhone = "phone";
    private static final String KeyAuthCode = "c";

    /**
     * Null until a successful save assigns the store's id. save uses null to mean it must search
     * for the user's latest document instead of fetching by id.
     */
    private String id;
    private String userID;
    private String name;
    private String identification;
    private String phone;
    private String authCode;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getUserID() {
        return userID;
    }

    public void setUserID(String userID) {
        this.userID = userID;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getIdentification() {
        return identification;
    }

    public void setIdentification(String identification) {
        this.identification = identification;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getAuthCode() {
        return authCode;
    }

    public void setAuthCode(String authCode) {
        this.authCode = authCode;
    }

    @Override
    public String toString() {
        return "PTPaymentAuth{" +
                "id='" + id + '\'' +
                ", userID='" + userID + '\'' +
                ", name='" + name + '\'' +
                ", identification='" + identification + '\'' +
                ", authCode='" + authCode + '\'' +
                '}';
    }

    private void parse(HubDocument doc) {
        if (doc != null) {
            setUserID(doc.getAuthor());
            setId(doc.getId());
            if (doc.contains(KeyName)) {
                setName(doc.getString(KeyName, null));
            }
            if (doc.contains(KeyIdentification)) {
                setIdentification(doc.getString(KeyIdentification, null));
            }
            if (doc.contains(KeyAuthCode)) {
                setAuthCode(doc.getString(KeyAuthCode, null));
            }
            if (doc.contains(KeyPhone)) {
                setPhone(doc.getString(KeyPhone, null));
            }
            if (doc.contains(KeyUserID)) {
                setUserID(doc.getString(KeyUserID));
            }
        }
    }

    /**
     * Asks for the first page of at most 5 documents, newest first by creation date, whose "uid"
     * equals the current user's name. The callback gets true if any of them is non-null. A missing
     * user, an empty result and a query error all give false, so the caller cannot tell them
     * apart.
     */
    public static void getMyPaymentAuth(final HasAuthCallback callback) {
        HubUser user = HubUser.current();
        if (user == null) {
            Log.e(TAG, "getMyPaymentAuth user is null");
            if (callback != null) {
                callback.onHasAuth(false);
            }
        } else {
            HubDocument.fetchAll(collection, HubQuery.builder()
                    .pagination(0, 5)
                    .orderBy("_creation_date  desc")
                    .where(KeyUserID + " = ?").whereParams(user.getName())
                    .criteria(), new HubHandler<List<HubDocument>>() {
                @Override
                public void handle(HubResult<List<HubDocument>> res) {
                    Log.d(TAG, "getMyPaymentAuth res.isSuccess=" + res.isSuccess());
                    if (res.isSuccess()) {
                        List<HubDocument> list = res.value();
                        HubDocument doc = null;
                        if (list != null && list.size() > 0) {
                            Log.d(TAG, "getMyPaymentAuth list.size=" + list.size());
                            // Stops at the first non-null entry. If every entry is null, doc ends
                            // as the last, null, element. For example, [null, null] leaves doc
                            // null and reports false.
                            for (Iterator<HubDocument> iterator = list.iterator(); iterator.hasNext(); ) {
                                doc = iterator.next();
                                if (doc != null) {
                                    Log.d(TAG, "getMyPaymentAuth Doc: " + doc.toJson().toString());
                                    break;
                                }
                            }
                        } else {
                            Log.d(TAG, "getMyPaymentAuth list = null");
                        }

                        if (doc != null) {
                            if (callback != null) {
                                callback.onHasAuth(true);
                            }
                        } else {
                            Log.d(TAG, "getMyPaymentAuth doc is null");
                            if (callback != null) {
                                callback.onHasAuth(false);
                            }
                        }
                    } else {
                        Log.e(TAG, "getMyPaymentAuth Error ", res.error());
                        if (callback != null) {
                            callback.onHasAuth(false);
                        }
                        TimeApplication.handleHubException(res.error());
                    }
                }
            });
        }
    }

    /**
     * Both branches end in saveInternal unless there is no user, so the callback reflects only the
     * outcome of the final save.
     */
    public void save(final SaveCallback callback) {
        HubUser user = HubUser.current();
        if (user == null) {
            Log.e(TAG, "save user is null");
            if (callback != null) {
                callback.onSaved(false);
            }
        } else {
            // Without an id, uses the same query as getMyPaymentAuth and updates the user's newest
            // document. Saving again then overwrites that record instead of adding another.
            if (getId() == null) {
                HubDocument.fetchAll(collection, HubQuery.builder()
                        .pagination(0, 5)
                        .orderBy("_creation_date  desc")
                        .where(KeyUserID + " = ?").whereParams(user.getName())
                        .criteria(), new HubHandler<List<HubDocument>>() {
                    @Override
                    public void handle(HubResult<List<HubDocument>> res) {
                        Log.d(TAG, "getOld res.isSuccess=" + res.isSuccess());
                        if (res.isSuccess()) {
                            List<HubDocument> list = res.value();
                            HubDocument doc = null;
                            if (list != null && list.size() > 0) {
                                Log.d(TAG, "getOld list.size=" + list.size());
                                // Picks the first non-null document, in newest-first order, the
                                // same way getMyPaymentAuth does.
                                for (Iterator<HubDocument> iterator = list.iterator(); iterator.hasNext(); ) {
                                    doc = iterator.next();
                                    if (doc != null) {
                                        Log.d(TAG, "getOld Doc: " + doc.toJson().toString());
                                        break;
                                    }
                                }
                            } else {
                                Log.d(TAG, "getOld list = null");
                            }

                            if (doc != null) {
                                Log.d(TAG, "save fetch" + doc.toString());
                                saveInternal(doc, callback); // save old document
                            } else {
                                Log.d(TAG, "save fetch is null");
                                saveInternal(null, callback); // save new document
                            }
                        } else {
                            // The error still goes to handleHubException even though a save is
                            // attempted right after.
                            Log.e(TAG, "save fetch Error", res.error());
                            saveInternal(null, callback); // if error happen, save new document
                            TimeApplication.handleHubException(res.error());
                        }
                    }
                });
            } else {
                // With an id, fetches that document. If none comes back, or the fetch fails, a new
                // document is created, and its new id replaces this id once the save succeeds.
                HubDocument.fetch(collection, getId(), new HubHandler<HubDocument>() {
                    @Override
                    public void handle(final HubResult<HubDocument> res) {
                        if (res.isSuccess()) {
                            HubDocument doc = res.value();
                            if (doc != null) {
                                Log.d(TAG, "save fetch" + doc.toString());
                                saveInternal(doc, callback); // save existing document
                            } else {
                                Log.d(TAG, "save fetch is null");
                                saveInternal(null, callback); // save new document
                            }
                        } else {
                            Log.e(TAG, "save fetch Error", res.error());
                            saveInternal(null, callback); // if error happen, save new document
                            TimeApplication.handleHubException(res.error());
                        }
                    }
                });
            }
        }
    }

    /**
     * name and identification are written only when non-null, so an existing document keeps its
     * old values for them. authCode, userID and phone are always passed to put, even when null.
     * For example, with name null and phone null on a fetched document, "n" is left alone while
     * "phone" is written with null.
     */
    final void saveInternal(HubDocument doc /* nullable */, final SaveCallback callback) {
        Log.d(TAG, "saveInternal doc=" + (doc != null ? doc.getId() : null));
        if (doc == null)
            doc = new HubDocument(collection);

        if (getName() != null) {
            doc.put(KeyName, getName());
        }
        if (getIdentification() != null) {
            doc.put(KeyIdentification, getIdentification());
        }
        doc.put(KeyAuthCode, getAuthCode());
        doc.put(KeyUserID, getUserID());
        doc.put(KeyPhone, getPhone());
        Log.d(TAG, "saveInternal doc=" + doc.getId());

        // Uses the default save mode, unlike PTJobAuthentication, which passes
        // SaveMode.IGNORE_VERSION.
        doc.save(new HubHandler<HubDocument>() {
            @Override
            public void handle(HubResult<HubDocument> res) {
                Log.d(TAG, "saveInternal.isSuccess=" + res.isSuccess());
                if (res.isSuccess()) {
                    HubDocument doc = res.value();
                    setId(doc.getId());
                    // userID is replaced by the saved document's author, not by the "uid" value
                    // just written. A later query on "uid" still uses the user's name.
                    setUserID(doc.getAuthor());
                    Log.d(TAG, "saveInternal: " + res.value());
                    if (callback != null) {
                        callback.onSaved(true);
                    }
                } else {
                    Log.d(TAG, "saveInternal.error=" + res.error());
                    if (callback != null) {
                        callback.onSaved(false);
                    }
                    TimeApplication.handleHubException(res.error());
                }
            }
        });
    }

    public interface SaveCallback {
        void onSaved(boolean isSuccess);
    }

    /**
     * isAuth is true only when at least one non-null document matched the current user's name.
     */
    public interface HasAuthCallback {
        void onHasAuth(boolean isAuth);
    }
}
