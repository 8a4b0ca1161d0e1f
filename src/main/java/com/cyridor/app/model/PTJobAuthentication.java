/*
 * Holds one user's job verification record and maps it to and from a document in the "job_auth"
 * collection of the backend store. getCurrentAuthentication queries that collection by the current
 * user's name, builds an instance from each returned document through parse, and hands only the
 * first to the caller. save decides between updating and creating: with an id it fetches the
 * stored document first, without one it starts a new document. saveInternal then writes the fields
 * into that document, saves it and copies the store's id back into this object. Results reach the
 * caller only through callbacks, and backend errors are also passed to
 * TimeApplication.handleHubException.
 */
package com.cyridor.app.model;

import android.util.Log;

import com.zenmeza.baas.android.HubDocument;
import com.zenmeza.baas.android.HubHandler;
import com.zenmeza.baas.android.HubQuery;
import com.zenmeza.baas.android.HubResult;
import com.zenmeza.baas.android.HubUser;
import com.zenmeza.baas.android.SaveMode;
import com.zenmeza.baas.android.json.JsonObject;
import com.cyridor.app.TimeApplication;
import com.cyridor.app.bean.PTAuthImageKey;
import com.cyridor.app.bean.PTAuthJob;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class PTJobAuthentication implements Serializable {

    private static final String TAG = "PTJobAuthentication";
    /**
     * Collection used both by the query in getCurrentAuthentication and for every new document
     * created in saveInternal.
     */
    private static final String collection = "job_auth";
    /**
     * Short field names inside the stored document; parse and saveInternal must use the same keys,
     * or saved values will not be read back. KeyId is only read, never written, by this class.
     */
    private static final String KeyId = "id";
    private static final String KeyUserID = "uid";
    private static final String KeyUserJob = "njt";
    private static final String KeyUserJobFrontKey = "fkey";
    private static final String KeyUserJobHandKey = "hkey";
    private static final String KeyReasonsFailure = "r";
    /**
     * Public, unlike the other keys, so callers can refer to the status field by name.
     */
    public static final String KeyStatus = "s";

    /**
     * Values stored under KeyStatus. A document without that key leaves status at the int default
     * 0, which equals StatusNull.
     */
    public static final int StatusFailed = -2;
    public static final int StatusNull = 0;
    public static final int StatusReview = 1;
    public static final int StatusSuccess = 2;


    /**
     * Null until parse or a successful save sets it; save uses null to mean "never stored" and
     * creates a new document.
     */
    private String id;
    private String userID;
    private PTAuthImageKey jobFrontKey; // 存为 url(String) 和 s(int)
    private PTAuthImageKey jobHandKey; // 存为 url(String) 和 s(int)
    private int status;
    private String reasonsFailure;
    private PTAuthJob authJob; // n(String) jt(String) s(int)

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public PTAuthJob getAuthJob() {
        return authJob;
    }

    public void setAuthJob(PTAuthJob authJob) {
        this.authJob = authJob;
    }

    public PTAuthImageKey getJobFrontKey() {
        return jobFrontKey;
    }

    public void setJobFrontKey(PTAuthImageKey jobFrontKey) {
        this.jobFrontKey = jobFrontKey;
    }

    public PTAuthImageKey getJobHandKey() {
        return jobHandKey;
    }

    public void setJobHandKey(PTAuthImageKey jobHandKey) {
        this.jobHandKey = jobHandKey;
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
        return "PTJobAuthentication{" +
                "authJob=" + authJob +
                ", id='" + id + '\'' +
                ", userID='" + userID + '\'' +
                ", jobFrontKey=" + jobFrontKey +
                ", jobHandKey=" + jobHandKey +
                ", status=" + status +
                ", reasonsFailure='" + reasonsFailure + '\'' +
                '}';
    }

    /**
     * Only keys present in doc are copied, so a field missing from the document keeps whatever
     * value this object already had. A null doc changes nothing.
     */
    final void parse(HubDocument doc) {
        if (doc != null) {
            Log.i(TAG, doc.toJson().toString());

            // An explicit "id" field in the document body wins over the store's own document id.
            // saveInternal never writes that field, so documents saved here take the else branch.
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

            if (doc.contains(KeyUserJob)) {
                JsonObject jobBean = doc.getObject(KeyUserJob);
                // The nested job object is accepted only if it has "n". A job with just "jt" is
                // ignored and authJob keeps its previous value.
                if (jobBean != null && jobBean.contains("n")) {
                    PTAuthJob job = new PTAuthJob();
                    job.setJobTitle(jobBean.getString("jt", null));
                    job.setName(jobBean.getString("n", null));
                    job.setStatus(jobBean.getInt("s", 0));
                    setAuthJob(job);
                }
            }

            if (doc.contains(KeyUserJobFrontKey)) {
                JsonObject fKeyBean = doc.getObject(KeyUserJobFrontKey);
                // Image keys are accepted only when "url" is present; a missing "s" reads as 0.
                if (fKeyBean != null && fKeyBean.contains("url")) {
                    PTAuthImageKey jobFrontKey = new PTAuthImageKey();
                    jobFrontKey.setImageKey(fKeyBean.getString("url", null));
                    jobFrontKey.setStatus(fKeyBean.getInt("s", 0));
                    setJobFrontKey(jobFrontKey);
                }
            }

            if (doc.contains(KeyUserJobHandKey)) {
                JsonObject hKeyBean = doc.getObject(KeyUserJobHandKey);
                if (hKeyBean != null && hKeyBean.contains("url")) {
                    PTAuthImageKey jobHandKey = new PTAuthImageKey();
                    jobHandKey.setImageKey(hKeyBean.getString("url", null));
                    jobHandKey.setStatus(hKeyBean.getInt("s", 0));
                    setJobHandKey(jobHandKey);
                }
            }

            if (doc.contains(KeyStatus)) {
                setStatus(doc.getInt(KeyStatus, 0));
            }

            if (doc.contains(KeyReasonsFailure)) {
                setReasonsFailure(doc.getString(KeyReasonsFailure, ""));
            }
        }
    }

    /**
     * An id that is set leads to a fetch and update of that document. A missing id, or a
     * successful fetch with no document, leads to a new document. No user or a failed fetch
     * reports false.
     */
    public void save(final SaveCallback callback) {
        HubUser user = HubUser.current();
        if (user == null) {
            Log.e(TAG, "save user is null");
            if (callback != null) {
                callback.onSaved(false);
            }
        } else {
            if (getId() == null) {
                saveInternal(null, callback); // save new document
            } else {
                // Fetching first means saveInternal updates the stored document in place. This
                // keeps fields this class does not write and avoids creating a duplicate record.
                HubDocument.fetch(collection, getId(), new HubHandler<HubDocument>() {
                    @Override
                    public void handle(final HubResult<HubDocument> res) {
                        if (res.isSuccess()) {
                            HubDocument doc = res.value();
                            if (doc != null) {
                                Log.d(TAG, "save fetch" + doc.toString());
                                saveInternal(doc, callback);
                            } else {
                                Log.d(TAG, "save fetch is null");
                                saveInternal(null, callback); // save new document
                            }
                        } else {
                            Log.e(TAG, "save fetch Error", res.error());
                            if (callback != null) {
                                callback.onSaved(false);
                            }
                            TimeApplication.handleHubException(res.error());
                        }
                    }
                });
            }
        }
    }

    /**
     * Uses doc if it is given, otherwise starts a new document in the collection. userID, status
     * and the failure reason are always written. Each nested object is written only when its title
     * or image key is non-empty, so a fetched document keeps its old nested value in that case.
     * For example, a front key with imageKey "" leaves an existing "fkey" untouched.
     */
    final void saveInternal(HubDocument doc /* nullable */, final SaveCallback callback) {
        if (doc == null)
            doc = new HubDocument(collection);

        doc.put(KeyUserID, getUserID());
        doc.put(KeyStatus, getStatus());
        doc.put(KeyReasonsFailure, getReasonsFailure());

        // The job is stored only when its title is non-empty. parse accepts a job by its "n" key,
        // so a job with a name but an empty title is never written.
        if (authJob != null && authJob.getJobTitle().length() > 0) {
            JsonObject jobBean = new JsonObject();
            jobBean.put("n", authJob.getName());
            jobBean.put("jt", authJob.getJobTitle());
            jobBean.put("s", authJob.getStatus());
            doc.put(KeyUserJob, jobBean);
        }

        if (jobFrontKey != null && jobFrontKey.getImageKey().length() > 0) {
            JsonObject fKeyBean = new JsonObject();
            fKeyBean.put("url", jobFrontKey.getImageKey());
            fKeyBean.put("s", jobFrontKey.getStatus());
            doc.put(KeyUserJobFrontKey, fKeyBean);
        }

        if (jobHandKey != null && jobHandKey.getImageKey().length() > 0) {
            JsonObject hKeyBean = new JsonObject();
            hKeyBean.put("url", jobHandKey.getImageKey());
            hKeyBean.put("s", jobHandKey.getStatus());
            doc.put(KeyUserJobHandKey, hKeyBean);
        }

        // Saved with SaveMode.IGNORE_VERSION, while PTPaymentAuth uses the default save.
        doc.save(SaveMode.IGNORE_VERSION, new HubHandler<HubDocument>() {
            @Override
            public void handle(HubResult<HubDocument> res) {
                Log.d(TAG, "saveInternal.isSuccess=" + res.isSuccess());
                if (res.isSuccess()) {
                    HubDocument doc = res.value();
                    // Copying the store's id back lets a later save() on this object fetch and
                    // update the same document instead of creating another.
                    setId(doc.getId());
                    Log.d(TAG, "saveInternal: " + res.value().toJson());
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

    /**
     * Matches documents whose "uid" equals the current user's name. saveInternal stores whatever
     * getUserID() returns, so a record is found only when that value is the user's name. The
     * callback receives null when there is no user, no match or an error.
     */
    public static void getCurrentAuthentication(/*@Nullable*/ final GetCallback callback) {
        HubUser user = HubUser.current();
        if (user == null) {
            Log.d(TAG, "getCurrentAuthentication user is null");
            if (callback != null) {
                callback.onResult(null);
            }
        } else {
            HubDocument.fetchAll(collection, HubQuery.builder()
                    .where(KeyUserID + " = ? ").whereParams(user.getName())
                    .criteria(), new HubHandler<List<HubDocument>>() {
                @Override
                public void handle(HubResult<List<HubDocument>> res) {
                    Log.d(TAG, "getCurrentAuthentication res.isSuccess=" + res.isSuccess());
                    if (res.isSuccess()) {
                        List<HubDocument> list = res.value();
                        if (list != null && list.size() > 0) {
                            Log.d(TAG, "getCurrentAuthentication list.size=" + list.size());
                            // Every non-null document is parsed, but only the first is passed on.
                            // The query sets no order, so which match comes first is up to the
                            // store.
                            List<PTJobAuthentication> items = new ArrayList<>();
                            for (Iterator<HubDocument> iterator = list.iterator(); iterator.hasNext(); ) {
                                HubDocument doc = iterator.next();
                                if (doc != null) {
                                    Log.d(TAG, "getCurrentAuthentication Doc: " + doc.toString());
                                    Log.d(TAG, "getCurrentAuthentication Doc.JSON=" + doc.toJson().toString());
                                    PTJobAuthentication item = new PTJobAuthentication();
                                    item.parse(doc);
                                    items.add(item);
                                }
                            }
                            if (callback != null) {
                                callback.onResult(items.get(0));
                            }
                        } else {
                            Log.d(TAG, "getCurrentAuthentication list = null");
                            if (callback != null) {
                                callback.onResult(null);
                            }
                        }
                    } else {
                        Log.e(TAG, "getCurrentAuthentication Error", res.error());
                        if (callback != null) {
                            callback.onResult(null);
                        }
                        TimeApplication.handleHubException(res.error());
                    }
                }
            });
        }
    }

    public interface GetCallback {
        void onResult(PTJobAuthentication obj);
    }

    /**
     * isSuccess is true only after the document itself was saved; a lookup failure or missing user
     * gives false.
     */
    public interface SaveCallback {
        void onSaved(boolean isSuccess);
    }

}
