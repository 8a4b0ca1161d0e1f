/*
 * Holds one work-experience entry of a user and stores it in the "work_experience" collection,
 * where deletestatus 1 marks an entry as deleted instead of removing the document. parse fills an
 * instance from a document, and saveInternal writes the fields back and saves. save first fetches
 * the stored document when an id exists. getWorks loads one page of a user's entries not marked
 * deleted, newest updatetime first, and compareTo gives the same order for sorting in memory.
 * Backend results arrive only through the callbacks passed in.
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
import com.zenmeza.baas.android.SaveMode;
import com.cyridor.app.TimeApplication;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class PTWorks implements Serializable, Comparable<PTWorks> {
    private static final String Tag = "PTWorks";

    /**
     * KeyID is read only as a fallback in parse, and saveInternal never writes it.
     */
    private static final String KeyID = "id";
    private static final String KeyConpany = "company";
    private static final String KeyJob = "job";
    private static final String KeyStartTime = "starttime";
    private static final String KeyEndTime = "endtime";
    private static final String KeyJobContent = "jobcontent";
    private static final String KeyUpdateTime = "updatetime";
    /**
     * These two keys are public, unlike the others, so code outside this class can reach them.
     */
    public static final String KeyUserID = "uid";
    public static final String KeyDelStatus = "deletestatus";
    private static final String collection = "work_experience";
    /**
     * Marks an entry deleted. getWorks puts this value straight into its where clause, and a new
     * entry starts at 0 through del_status.
     */
    private final static int StatusDel=1;

    private String id;
    private String companyName;
    private String companyJob;
    private long starttime;
    private long endtime;
    private String jobcontent;
    /**
     * Not filled in by save, so callers set it before saving. getWorks orders by it and compareTo
     * compares it.
     */
    private long updatetime;
    private String userId;  //user id
    private int del_status=0;

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public long getUpdatetime() {
        return updatetime;
    }

    public void setUpdatetime(long updatetime) {
        this.updatetime = updatetime;
    }

    public long getEndtime() {
        return endtime;
    }

    public void setEndtime(long endtime) {
        this.endtime = endtime;
    }

    public String getJobcontent() {
        return jobcontent;
    }

    public void setJobcontent(String jobcontent) {
        this.jobcontent = jobcontent;
    }

    public long getStarttime() {
        return starttime;
    }

    public void setStarttime(long starttime) {
        this.starttime = starttime;
    }

    public String getCompanyJob() {
        return companyJob;
    }

    public void setCompanyJob(String companyJob) {
        this.companyJob = companyJob;
    }

    public String getCompanyName() {
        return companyName;
    }

    public void setCompanyName(String companyName) {
        this.companyName = companyName;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public int getDel_status() {
        return del_status;
    }

    public void setDel_status(int del_status) {
        this.del_status = del_status;
    }

    @Override
    public String toString() {
        return "PTWorks{" +
                "id='" + id + '\'' +
                ", companyName='" + companyName + '\'' +
                ", companyJob='" + companyJob + '\'' +
                ", starttime=" + starttime +
                ", endtime=" + endtime +
                ", jobcontent='" + jobcontent + '\'' +
                ", updatetime=" + updatetime +
                ", userId='" + userId + '\'' +
                ", del_status='" + del_status + '\'' +
                '}';
    }

    /**
     * Package-private and final. It fills this object from doc and does nothing for null, and
     * fields whose key is absent keep their current values. The document id wins over the stored
     * "id" field, which is read only when that id is null or empty.
     */
    final void parse(HubDocument doc) {
        if(doc != null) {
            this.setId(doc.getId());
            if(id == null || id.length() == 0) {
                if(doc.contains(KeyID)) {
                    String str=doc.getString(KeyID, null);
                    this.setId(str);
                }
            }

            if(doc.contains(KeyConpany)) {
                String companyName=doc.getString(KeyConpany, null);
                this.setCompanyName(companyName);
            }

            if(doc.contains(KeyJob)) {
                String companyJob=doc.getString(KeyJob, null);
                this.setCompanyJob(companyJob);
            }
            if(doc.contains(KeyStartTime)) {
                // The two dates and updatetime are read as longs and deletestatus as an int, and
                // the rest use getString with a null default.
                long startTime=doc.getLong(KeyStartTime);
                this.setStarttime(startTime);
            }
            if(doc.contains(KeyEndTime)) {
                long endTime=doc.getLong(KeyEndTime);
                this.setEndtime(endTime);
            }
            if(doc.contains(KeyJobContent)) {
                String jobContent=doc.getString(KeyJobContent, null);
                this.setJobcontent(jobContent);
            }
            if(doc.contains(KeyUpdateTime)) {
                long updateTime=doc.getLong(KeyUpdateTime);
                this.setUpdatetime(updateTime);
            }
            if(doc.contains(KeyUserID)) {
                String user_id=doc.getString(KeyUserID, null);
                this.setUserId(user_id);
            }
            if(doc.contains(KeyDelStatus)) {
                int del_status=doc.getInt(KeyDelStatus);
                this.setDel_status(del_status);
            }
        }
    }

    /**
     * Copies all fields but id into doc, or into a new document when doc is null, and saves it
     * with read access granted to the "anonymous" role. To soft-delete an entry, set del_status to
     * 1 and save. The document stays, but getWorks no longer returns it.
     */
    public void saveInternal(HubDocument doc, final SaveCallback callback) {
        final PTWorks result = this;
        if(doc == null) {
            doc = new HubDocument(collection);
            Log.i(Tag, "saveInternal  doc: " + doc.toJson().toString());
        }
        doc.put(KeyConpany, result.getCompanyName());
        doc.put(KeyJob, result.getCompanyJob());
        doc.put(KeyStartTime, result.getStarttime());
        doc.put(KeyEndTime, result.getEndtime());
        doc.put(KeyJobContent, result.getJobcontent());
        doc.put(KeyUserID, result.getUserId());
        doc.put(KeyUpdateTime, result.getUpdatetime());
        doc.put(KeyDelStatus, result.getDel_status());
        doc.save(SaveMode.IGNORE_VERSION, HubACL.grantRole("anonymous", Grant.READ), new HubHandler<HubDocument>() {
            @Override
            public void handle(HubResult<HubDocument> hubResult) {
                Log.d(Tag, "saveInternal.isSuccess=" + hubResult.isSuccess());
                if (hubResult.isSuccess()) {
                    HubDocument doc = hubResult.value();
                    String strId = doc.getId();
                    // Storing the returned id makes the next save update this document rather than
                    // create another.
                    result.setId(strId);
                    Log.d(Tag, "saveInternal: " + String.valueOf(hubResult.value()));
                    if (callback != null) callback.onSaveResult(true);
                } else {
                    Log.d(Tag, "saveInternal.error=" + hubResult.error());
                    TimeApplication.handleHubException(hubResult.error());
                    if (callback != null) callback.onSaveResult(false);
                }
            }
        });
    }

    public interface SaveCallback {
        void onSaveResult(boolean ret);
    }

    /**
     * Needs a logged-in user, or else the callback gets false and nothing is written. With no id
     * the entry is created, and with an id the stored document is fetched and updated.
     */
    public void save(final SaveCallback callback) {
        HubUser hubUser = HubUser.current();
        if (hubUser == null) {
            Log.e(Tag, "save user is null");
            if(callback != null)callback.onSaveResult(false);
            return;
        }
        if(this.getId() == null) {
            saveInternal(null, callback);
        } else {
            HubDocument.fetch(collection, this.getId(), new HubHandler<HubDocument>() {
                @Override
                public void handle(HubResult<HubDocument> hubResult) {
                    if (hubResult.isSuccess()) {
                        HubDocument doc = hubResult.value();
                        if (doc != null) {
                            Log.d(Tag, "save fetch" + doc);
                            saveInternal(doc, callback);
                        } else {
                            // A successful fetch with no document falls back to creating a new one
                            // with a new id.
                            Log.d(Tag, "save fetch is null");
                            saveInternal(null, callback);
                        }
                    } else {
                        // Unlike PTTagReview.save, a failed fetch stops here. Nothing is saved,
                        // and the callback gets false before the error goes to handleHubException.
                        Log.e(Tag, "save fetch Error", hubResult.error());
                        if (callback != null) {
                            callback.onSaveResult(false);
                        }
                        TimeApplication.handleHubException(hubResult.error());
                    }
                }
            });
        }
    }

    /**
     * Receives the page of entries, or null for no user, an empty page or a failed query.
     */
    public interface GetCallback {
        void onWorksLoaded(ArrayList<PTWorks> dataList);
    }

    /**
     * skip_count and need_count go to pagination as given. The where clause expands to "uid = ?
     * AND deletestatus <> 1" with userId bound to the placeholder, so entries marked deleted are
     * left out. Rows come ordered by updatetime descending.
     */
    public static void getWorks(String userId, int skip_count, int need_count, final GetCallback callback) {
        HubUser hubUser = HubUser.current();
        if(hubUser == null) {
            Log.d(Tag, "getWorks user is null");
            if(callback != null) callback.onWorksLoaded(null);
            return;
        }

        HubDocument.fetchAll(collection, HubQuery.builder()
                .pagination(skip_count,need_count)
                .orderBy("updatetime desc")
                .where(KeyUserID+" = ? AND "+KeyDelStatus+" <> "+StatusDel)
                .whereParams(userId)
                .criteria(), new HubHandler<List<HubDocument>>() {
            @Override
            public void handle(HubResult<List<HubDocument>> res) {
                Log.d(Tag, "getWorks res.isSuccess=" + res.isSuccess());
                if (res.isSuccess()) {
                    List<HubDocument> list = res.value();
                    if (list != null && list.size() > 0) {
                        Log.d(Tag, "getWorks list.size=" + list.size());
                        ArrayList<PTWorks> dataList = new ArrayList<PTWorks>();
                        for (HubDocument doc : list) {
                            if(doc != null) {
                                Log.d(Tag, "getWorks Doc: " + doc.toString());
                                Log.d(Tag, "getWorks Doc.JSON=" + doc.toJson().toString());
                                PTWorks results = new PTWorks();
                                results.parse(doc);
                                dataList.add(results);
                            }
                        }
                        // An empty page falls to the else branch and is reported as null, so null
                        // means both the end of the entries and a failure.
                        if(callback != null) callback.onWorksLoaded(dataList);
                    } else {
                        Log.d(Tag, "getWorks list = null");
                        if(callback != null) callback.onWorksLoaded(null);
                    }
                }
                else {
                    Log.e(Tag, "getWorks Error", res.error());
                    if(callback != null) callback.onWorksLoaded(null);
                    TimeApplication.handleHubException(res.error());
                }
            }
        });
    }

    /**
     * Orders newest first. For updatetime 200 against 100 the difference is positive and -1 is
     * returned, placing the 200 entry first. Equal times give 0.
     */
    @Override
    public int compareTo(PTWorks another) {
        return ( this.getUpdatetime() - another.getUpdatetime() > 0 ? -1 : (this.getUpdatetime() -another.getUpdatetime() == 0 ? 0 : 1));
    }
}
