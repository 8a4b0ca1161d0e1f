/*
 * Models one petition record kept in the "petition" collection of a hosted document store and
 * moves it to and from that store. parse fills an instance from a fetched document, saveInternal
 * writes the instance's fields onto a document, and save chooses between creating a new document
 * and fetching the stored one to update, based on whether an id is set. Two static queries fetch a
 * page of records, one by author and one by help-service id, and pass the parsed instances to a
 * GetCallback. All store calls are asynchronous: the nested handler classes receive each result,
 * report it to the caller's callback and then pass any error to the application's shared exception
 * handler.
 */
package com.cyridor.app.model;

import android.util.Log;

import com.zenmeza.baas.android.Grant;
import com.zenmeza.baas.android.HubACL;
import com.zenmeza.baas.android.HubDocument;
import com.zenmeza.baas.android.HubHandler;
import com.zenmeza.baas.android.HubQuery;
import com.zenmeza.baas.android.HubResult;
import com.zenmeza.baas.android.HubUser;
import com.cyridor.app.TimeApplication;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class PTHelper implements Serializable {
    private static final String Tag = "PTHelper";

    /**
     * Save, fetch and both queries all use this collection name, so changing it moves every one of
     * them to another collection at once.
     */
    private static final String collection = "petition";

    /**
     * These short strings are the field names stored in each document and are also used in the
     * query where and orderBy clauses; renaming one means values already stored under the old name
     * are no longer read or matched.
     */
    public static final String KeyID = "id";
    public static final String KeyHelpServiceID = "hid";
    public static final String KeyPrice = "p";
    public static final String KeyDesc = "d";
    public static final String KeyHour = "h";
    public static final String KeyTotalFee = "t";
    public static final String KeyTimestamp = "ts";
    public static final String KeyUserID = "urid";

    /**
     * Leaves every field at null or zero; the query handlers create instances this way and then
     * fill them with parse.
     */
    public PTHelper() {
    }

    private String id;
    private String helpServiceID;
    private double price;
    private String description;
    private int hour;
    /**
     * Stored as set by the caller; nothing in this class computes it from price and hour.
     */
    private double totalFee;
    /**
     * The queries sort on this value, and save writes it unchanged, so the caller must set it
     * before saving for the ordering to mean anything.
     */
    private long timestamp;
    private String userID;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getHelpServiceID() {
        return helpServiceID;
    }

    public void setHelpServiceID(String helpServiceID) {
        this.helpServiceID = helpServiceID;
    }

    public double getPrice() {
        return price;
    }

    public void setPrice(double price) {
        this.price = price;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public int getHour() {
        return hour;
    }

    public void setHour(int hour) {
        this.hour = hour;
    }

    public double getTotalFee() {
        return totalFee;
    }

    public void setTotalFee(double totalFee) {
        this.totalFee = totalFee;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public String getUserID() {
        return userID;
    }

    public void setUserID(String userID) {
        this.userID = userID;
    }

    @Override
    public String toString() {
        return "PTHelper{" +
                "id='" + id + '\'' +
                ", helpServiceID='" + helpServiceID + '\'' +
                ", price=" + price +
                ", description='" + description + '\'' +
                ", hour=" + hour +
                ", totalFee=" + totalFee +
                ", timestamp=" + timestamp +
                ", userID='" + userID + '\'' +
                '}';
    }

    /**
     * Reads the store's own author and document id first, then lets any of the explicitly stored
     * fields override them. A key missing from the document leaves the current value in place, so
     * on a fresh instance it stays null or zero; a null document changes nothing.
     */
    final void parse(HubDocument doc) {
        if (doc != null) {

            // Sets the fallbacks first so that a document without its own urid or id field still
            // yields an owner and an id.
            setUserID(doc.getAuthor());
            setId(doc.getId());

            if (doc.contains(KeyID)) {
                setId(doc.getString(KeyID, null));
            }
            if (doc.contains(KeyHelpServiceID)) {
                setHelpServiceID(doc.getString(KeyHelpServiceID, null));
            }
            if (doc.contains(KeyPrice)) {
                setPrice(doc.getDouble(KeyPrice, 0.0));
            }
            if (doc.contains(KeyDesc)) {
                setDescription(doc.getString(KeyDesc, null));
            }
            if (doc.contains(KeyHour)) {
                setHour(doc.getInt(KeyHour, 0));
            }
            if (doc.contains(KeyTotalFee)) {
                setTotalFee(doc.getDouble(KeyTotalFee, 0.0));
            }
            if (doc.contains(KeyTimestamp)) {
                setTimestamp(doc.getLong(KeyTimestamp, 0L));
            }
            if (doc.contains(KeyUserID)) {
                setUserID(doc.getString(KeyUserID));
            }

        }
    }

    /**
     * Works asynchronously and reports through the callback, which may be null. For example, a new
     * instance has a null id, so saveInternal creates a document; once that save succeeds
     * PetitionSaveHandler stores the new id, so a second save of the same instance takes the
     * fetch-and-update path instead.
     */
    public void save(final SaveCallback callback) {
        final HubUser user = HubUser.current();
        // With no signed-in user nothing is sent to the store; the callback simply gets false.
        if (user == null) {
            Log.e(Tag, "save user is null");
            if (callback != null) {
                callback.onSaved(false);
            }
            return;
        }
        if (getId() == null) {
            saveInternal(null, callback);
            return;
        }
        // Fetches the stored document first so that the update lands on it rather than on a new
        // document; UpdateFetchHandler continues the save.
        HubDocument.fetch(collection, getId(), new UpdateFetchHandler(this, callback));

    }

    /**
     * Writes every field except id onto the given document, or onto a new one when doc is null.
     * The result is readable by the "registered" role. PetitionSaveHandler copies the saved id back.
     */
    final void saveInternal(
            HubDocument doc, final SaveCallback callback
    ) {
        Log.e(Tag, "saveInternal doc=" + doc);
        HubDocument one = doc != null ? doc : new HubDocument(collection);
        one.put(KeyHelpServiceID, getHelpServiceID());
        one.put(KeyPrice, getPrice());
        one.put(KeyDesc, getDescription());
        one.put(KeyHour, getHour());
        one.put(KeyTotalFee, getTotalFee());
        one.put(KeyTimestamp, getTimestamp());
        one.put(KeyUserID, getUserID());
        // The ACL grants read access to the "registered" role; the result arrives in
        // PetitionSaveHandler, not on this thread.
        one.save(HubACL.grantRole("registered", Grant.READ), new PetitionSaveHandler(this, callback));
    }


    /**
     * Matches on the store's _author field, not on the urid value, so a record is returned to the
     * user who created it even if its stored urid names someone else. With desc true the order
     * clause is "ts desc", otherwise plain "ts"; page and size are passed to pagination unchanged.
     */
    public static void getHelperByUser(
            String userID, int page, int size, boolean desc,
            final GetCallback callback
    ) {
        HubDocument.fetchAll(collection, HubQuery
                .builder()
                .pagination(page, size)
                .orderBy(KeyTimestamp + (desc ? " desc" : ""))
                .where("_author = ?")
                .whereParams(userID)
                .criteria(), new HelpersByUserHandler(callback));
    }

    /**
     * Same paging and ordering as getHelperByUser, but filters on the stored hid field instead of
     * the author.
     */
    public static void getHelperByHelpServiceID(
            String helpServiceID, int page, int size, boolean desc,
            final GetCallback callback
    ) {
        HubDocument.fetchAll(collection, HubQuery
                .builder()
                .pagination(page, size)
                .orderBy(KeyTimestamp + (desc ? " desc" : ""))
                .where(KeyHelpServiceID + " = ?")
                .whereParams(helpServiceID)
                .criteria(), new HelpersByServiceHandler(callback));
    }

    /**
     * Receives true only after the store confirms the write; false when no user is signed in, when
     * the fetch before an update fails, or when the save itself fails.
     */
    public interface SaveCallback {
        void onSaved(boolean succeed);
    }

    /**
     * Receives null both on failure and when no documents match; the list can be empty only if
     * every returned entry was null.
     */
    public interface GetCallback {
        void onResult(List<PTHelper> items);
    }

    /**
     * Handles the fetch done before an update. A missing document means a new document is saved; a
     * failed fetch saves nothing and the callback gets false.
     */
    static class UpdateFetchHandler implements HubHandler<HubDocument> {
        final PTHelper helper;
        final PTHelper.SaveCallback callback;

        UpdateFetchHandler(
                PTHelper helper,
                PTHelper.SaveCallback callback) {
            this.helper = helper;
            this.callback = callback;
        }

        @Override
        public void handle(HubResult<HubDocument> result) {
            // A successful fetch that yields no document is treated as not found, and a new
            // document is created rather than failing.
            if (result.isSuccess()) {
                HubDocument doc = result.value();
                if (doc != null) {
                    Log.d("PTHelper", "save fetch" + doc);
                    helper.saveInternal(doc, callback);
                } else {
                    Log.d("PTHelper", "save fetch is null");
                    helper.saveInternal(null, callback);
                }
            } else {
                Log.e("PTHelper", "save fetch Error", result.error());
                if (callback != null) {
                    callback.onSaved(false);
                }
                // The caller's callback runs before the shared exception handler sees the error.
                TimeApplication.handleHubException(result.error());
            }
        }
    }

    /**
     * Completes a save by copying the id and author the store assigned back into the same
     * PTHelper, so the caller's object already holds them when onSaved(true) fires.
     */
    static class PetitionSaveHandler implements HubHandler<HubDocument> {
        final PTHelper helper;
        final PTHelper.SaveCallback callback;

        PetitionSaveHandler(
                PTHelper helper,
                PTHelper.SaveCallback callback) {
            this.helper = helper;
            this.callback = callback;
        }

        @Override
        public void handle(HubResult<HubDocument> result) {
            Log.d("PTHelper", "saveInternal.isSuccess=" + result.isSuccess());
            if (result.isSuccess()) {
                HubDocument doc = result.value();
                // Keeping the assigned id is what makes the next save update this document instead
                // of creating a duplicate.
                helper.setId(doc.getId());
                helper.setUserID(doc.getAuthor());
                Log.d("PTHelper", "saveInternal: " + result.value());
                if (callback != null) {
                    callback.onSaved(true);
                }
            } else {
                Log.d("PTHelper", "saveInternal.error=" + result.error());
                if (callback != null) {
                    callback.onSaved(false);
                }
                TimeApplication.handleHubException(result.error());
            }
        }
    }

    /**
     * Turns each non-null returned document into a new PTHelper through parse, keeping the order
     * the query returned.
     */
    static final class HelpersByUserHandler implements HubHandler<List<HubDocument>> {
        final PTHelper.GetCallback callback;

        HelpersByUserHandler(
                PTHelper.GetCallback callback) {
            this.callback = callback;
        }

        @Override
        public void handle(HubResult<List<HubDocument>> res) {
            Log.d("PTHelper", "getMyService res.isSuccess=" + res.isSuccess());
            if (res.isSuccess()) {
                List<HubDocument> list = res.value();
                // A null list and an empty list are both reported as null, so callers cannot tell
                // "no records" from "query failed" by the value alone.
                if (list != null && list.size() > 0) {
                    Log.d("PTHelper", "getMyService list.size=" + list.size());
                    List<PTHelper> items = new ArrayList<>();
                    for (HubDocument doc : list) {
                        Log.d("PTHelper", "getMyService Doc: " + doc);
                        if (doc != null) {
                            PTHelper one = new PTHelper();
                            one.parse(doc);
                            items.add(one);
                        }
                    }
                    if (callback != null) {
                        callback.onResult(items);
                        return;
                    }
                    return;
                }
                Log.d("PTHelper", "getMyService list = null");
                if (callback != null) {
                    callback.onResult(null);
                    return;
                }
                return;
            }
            Log.e("PTHelper", "getMyService Error", res.error());
            if (callback != null) {
                callback.onResult(null);
            }
            TimeApplication.handleHubException(res.error());
        }
    }

    /**
     * Follows the same steps and null rules as HelpersByUserHandler; it differs only in logging
     * each document as JSON.
     */
    static final class HelpersByServiceHandler implements HubHandler<List<HubDocument>> {
        final PTHelper.GetCallback callback;

        HelpersByServiceHandler(
                PTHelper.GetCallback callback) {
            this.callback = callback;
        }

        @Override
        public void handle(HubResult<List<HubDocument>> res) {
            Log.d("PTHelper", "getHelperByHelpServiceID res.isSuccess=" + res.isSuccess());
            if (res.isSuccess()) {
                List<HubDocument> list = res.value();
                if (list != null && list.size() > 0) {
                    Log.d("PTHelper", "getHelperByHelpServiceID list.size=" + list.size());
                    List<PTHelper> items = new ArrayList<>();
                    for (HubDocument doc : list) {
                        if (doc != null) {
                            Log.d("PTHelper", "getHelperByHelpServiceID Doc: " + doc.toJson().toString());
                            PTHelper one = new PTHelper();
                            one.parse(doc);
                            items.add(one);
                        }
                    }
                    if (callback != null) {
                        callback.onResult(items);
                        return;
                    }
                    return;
                }
                Log.d("PTHelper", "getMyService list = null");
                if (callback != null) {
                    callback.onResult(null);
                    return;
                }
                return;
            }
            Log.e("PTHelper", "getMyService Error", res.error());
            if (callback != null) {
                callback.onResult(null);
            }
            TimeApplication.handleHubException(res.error());
        }
    }
}
