/*
 * Holds one project-experience entry and maps it to and from documents in the "project_experience"
 * collection of the hub document store. Reads go through the static getProjects. It builds a paged
 * query for one user's entries that are not marked deleted, turns each returned HubDocument into a
 * PTProjects via parse, and hands the list to a GetCallback. Writes go through save, which needs a
 * current HubUser and fetches the stored document when an id is set. saveInternal then copies the
 * fields onto the document, stores it and takes the id from the result. Both paths report
 * asynchronously through their callback interfaces rather than by return value.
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

/**
 * 项目经历的基本信息结构
 */
public class PTProjects implements Serializable, Comparable<PTProjects> {

    private static final String Tag = "PTProject";

    /**
     * The single collection that getProjects, save and saveInternal read from and write to.
     */
    private static final String collection = "project_experience";

    private static final String KeyID = "id";
    private static final String KeyProjectName = "projectname";
    private static final String KeyProjectRole = "projectrole";
    private static final String KeyStartTime = "starttime";
    private static final String KeyEndTime = "endtime";
    private static final String KeyProjectContent = "projectcontent";
    private static final String KeyProjectService = "projectservice";
    private static final String KeyProjectUrl = "projecturl";
    /**
     * Public, unlike most keys; together with KeyDelStatus it is one of the two fields the
     * getProjects query filters on.
     */
    public static final String KeyUserID = "uid";
    private static final String KeyUpdateTime = "updatetime";
    public static final String KeyDelStatus = "deletestatus";

    /**
     * The deletestatus value that getProjects excludes, so saving an entry with del_status 1 hides
     * it from that query while its document stays in the store.
     */
    private static final int StatusDel = 1;

    /**
     * When null, saveInternal creates a new document; a successful save then overwrites it with
     * the id the store returns.
     */
    private String id;
    private String prjectName;
    private String projectRole;
    private long startTime;
    private long EndTime;
    private String projectContent;
    private String projectService;
    private String projectUrl;
    /**
     * Drives both the server-side ordering in getProjects and compareTo; no method here sets it,
     * so it holds whatever the caller last assigned.
     */
    private long updateTime;
    private String userId;
    private int del_status = 0;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getPrjectName() {
        return prjectName;
    }

    public void setPrjectName(String prjectName) {
        this.prjectName = prjectName;
    }

    public String getProjectRole() {
        return projectRole;
    }

    public void setProjectRole(String projectRole) {
        this.projectRole = projectRole;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public long getEndTime() {
        return EndTime;
    }

    public void setEndTime(long endTime) {
        EndTime = endTime;
    }

    public String getProjectContent() {
        return projectContent;
    }

    public void setProjectContent(String projectContent) {
        this.projectContent = projectContent;
    }

    public String getProjectService() {
        return projectService;
    }

    public void setProjectService(String projectService) {
        this.projectService = projectService;
    }

    public String getProjectUrl() {
        return projectUrl;
    }

    public void setProjectUrl(String projectUrl) {
        this.projectUrl = projectUrl;
    }

    public long getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(long updateTime) {
        this.updateTime = updateTime;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public int getDel_status() {
        return del_status;
    }

    public void setDel_status(int del_status) {
        this.del_status = del_status;
    }

    @Override
    public String toString() {
        return "PTProjects{" +
                "id='" + id + '\'' +
                ", prjectName='" + prjectName + '\'' +
                ", projectRole='" + projectRole + '\'' +
                ", startTime=" + startTime +
                ", EndTime=" + EndTime +
                ", projectContent='" + projectContent + '\'' +
                ", projectService='" + projectService + '\'' +
                ", projectUrl='" + projectUrl + '\'' +
                ", updateTime=" + updateTime +
                ", userId='" + userId + '\'' +
                ", del_status=" + del_status +
                '}';
    }

    /**
     * Copies only the keys present in doc. Absent keys leave the current value in place, so a
     * fresh object keeps Java defaults (null, 0) and a reused one keeps its old data. A null doc
     * changes nothing.
     */
    final void parse(HubDocument doc) {
        if (doc != null) {
            setId(doc.getId());
            // The store's own document id wins. The stored "id" field is read only when that id is
            // null or empty: an empty getId() with a stored id of "p7" yields "p7".
            if ((id == null || id.length() == 0) && doc.contains(KeyID))
                setId(doc.getString(KeyID, null));
            if (doc.contains(KeyProjectName))
                setPrjectName(doc.getString(KeyProjectName, null));
            if (doc.contains(KeyProjectRole))
                setProjectRole(doc.getString(KeyProjectRole, null));
            if (doc.contains(KeyStartTime))
                setStartTime(doc.getLong(KeyStartTime));
            if (doc.contains(KeyEndTime))
                setEndTime(doc.getLong(KeyEndTime));
            if (doc.contains(KeyProjectContent))
                setProjectContent(doc.getString(KeyProjectContent, null));
            if (doc.contains(KeyProjectService))
                setProjectService(doc.getString(KeyProjectService, null));
            if (doc.contains(KeyProjectUrl))
                setProjectUrl(doc.getString(KeyProjectUrl, null));
            if (doc.contains(KeyUpdateTime))
                setUpdateTime(doc.getLong(KeyUpdateTime));
            if (doc.contains(KeyUserID))
                setUserId(doc.getString(KeyUserID, null));
            if (doc.contains(KeyDelStatus))
                setDel_status(doc.getInt(KeyDelStatus));
        }
    }


    /**
     * Saves asynchronously and calls callback, which may be null, once with the outcome. Without a
     * current HubUser it reports false immediately and sends no request.
     */
    public void save(final SaveCallback callback) {
        if (HubUser.current() == null) {
            Log.e(Tag, "save user is null");
            if (callback != null) {
                callback.onSaved(false);
            }
            return;
        }

        if (getId() == null) {//如果id为空表示新建一个document
            saveInternal(null, callback);
        } else {
            // With an id, the stored document is fetched first so that saveInternal overwrites its
            // fields in place; keys this class never writes stay on it.
            HubDocument.fetch(collection, getId(), new HubHandler<HubDocument>() {

                @Override
                public void handle(HubResult<HubDocument> res) {
                    // A successful fetch with no value falls back to a new document. After that
                    // save succeeds, setId replaces id with the new document's id. A failed fetch
                    // saves nothing and the callback gets false.
                    if (!res.isSuccess()) {
                        Log.e(Tag, "save fetch Error", res.error());
                        if (callback != null) {
                            callback.onSaved(false);
                        }
                        TimeApplication.handleHubException(res.error());
                    } else {
                        HubDocument doc = res.value();
                        if (doc != null) {
                            Log.d(Tag, "save fetch" + doc);
                            saveInternal(doc, callback);
                        } else {
                            Log.d(Tag, "save fetch is null");
                            saveInternal(null, callback);
                        }
                    }
                }

            });
        }
    }

    /**
     * Writes every field except id onto doc, or onto a new document in the collection when doc is
     * null, and saves it ignoring the document version, with read access granted to the
     * "anonymous" role. Unlike save, it does not check for a current user.
     */
    public void saveInternal(HubDocument doc, final SaveCallback callback) {
        if (doc == null) {
            doc = new HubDocument(collection);
            Log.i(Tag, "saveInternal  doc: " + doc.toJson().toString());
        }

        doc.put(KeyProjectName, getPrjectName());
        doc.put(KeyProjectRole, getProjectRole());
        doc.put(KeyStartTime, getStartTime());
        doc.put(KeyEndTime, getEndTime());
        doc.put(KeyProjectContent, getProjectContent());
        doc.put(KeyProjectService, getProjectService());
        doc.put(KeyProjectUrl, getProjectUrl());
        doc.put(KeyUserID, getUserId());
        doc.put(KeyUpdateTime, getUpdateTime());
        doc.put(KeyDelStatus, getDel_status());
        doc.save(SaveMode.IGNORE_VERSION, HubACL.grantRole("anonymous", Grant.READ), new HubHandler<HubDocument>() {
            @Override
            public void handle(HubResult<HubDocument> res) {
                Log.d(Tag, "saveInternal.isSuccess=" + res.isSuccess());
                if (res.isSuccess()) {
                    HubDocument doc = res.value();
                    // The returned id is stored before the callback runs, so onSaved already sees
                    // it and a later save updates this document instead of creating another.
                    setId(doc.getId());
                    Log.d(Tag, "saveInternal: " + res.value());
                    if (callback != null) {
                        callback.onSaved(true);
                    }
                } else {
                    Log.d(Tag, "saveInternal.error=" + res.error());
                    TimeApplication.handleHubException(res.error());
                    if (callback != null) {
                        callback.onSaved(false);
                    }
                }
            }
        });
    }

    public interface SaveCallback {
        void onSaved(boolean success);
    }

    /**
     * Loads one page of the user's entries, newest updateTime first. The callback receives null
     * when there is no current user, the fetch fails or the page has no documents.
     */
    public static void getProjects(String userid, int page, int count, final GetCallback callback) {
        if (HubUser.current() == null) {
            Log.d(Tag, "getProjects user is null");

            if (callback != null) {
                callback.onProjectsLoaded(null);
            }
            return;
        }

        //获取项目经历,按照更新时间降序排列
        HubQuery.Criteria criteria = HubQuery.builder()
                .pagination(page, count)
                .orderBy(KeyUpdateTime + " desc")
                .where(KeyUserID + " = ? AND " + KeyDelStatus + " <> " + StatusDel)
                .whereParams(userid)
                .criteria();

        // The user id is bound as a parameter, while StatusDel is written into the clause as text.
        // For userid "u1" the filter reads uid = ? AND deletestatus <> 1, with "u1" bound.
        HubDocument.fetchAll(collection, criteria, new HubHandler<List<HubDocument>>() {
            @Override
            public void handle(HubResult<List<HubDocument>> res) {
                Log.d(Tag, "getProjects res.isSuccess=" + res.isSuccess());
                if (res.isSuccess()) {
                    List<HubDocument> list = res.value();
                    if (list != null && list.size() > 0) {
                        Log.d(Tag, "getProjects list.size=" + list.size());
                        ArrayList<PTProjects> projects = new ArrayList<>();

                        for (HubDocument doc : list) {
                            // Null entries are skipped, so the list handed on can be shorter than
                            // the page, or even empty.
                            if (doc == null) {
                                continue;
                            }
                            Log.d(Tag, "getProjects Doc: " + doc.toString());
                            Log.d(Tag, "getProjects Doc.JSON=" + doc.toJson().toString());
                            PTProjects project = new PTProjects();
                            project.parse(doc);
                            projects.add(project);
                        }
                        if (callback != null) {
                            callback.onProjectsLoaded(projects);
                        }
                    } else {
                        Log.d(Tag, "getProjects list = null");
                        if (callback != null) {
                            callback.onProjectsLoaded(null);
                        }
                    }
                } else {
                    Log.e(Tag, "getProjects Error", res.error());
                    if (callback != null) {
                        callback.onProjectsLoaded(null);
                    }
                    TimeApplication.handleHubException(res.error());
                }
            }
        });
    }

    public interface GetCallback {
        void onProjectsLoaded(ArrayList<PTProjects> list);
    }

    /**
     * Sorts by updateTime descending, the same order getProjects requests. With this at 200 and
     * the other at 100, the difference is positive and the result is -1, so the newer entry comes
     * first; equal times give 0. Returning only -1, 0 or 1 means the long difference is never
     * narrowed to int.
     */
    @Override
    public int compareTo(PTProjects projects) {
        return (int) (this.getUpdateTime() - projects.getUpdateTime() > 0 ? -1 : (this.getUpdateTime() - projects.getUpdateTime() == 0 ? 0 : 1));//降序，从大到小排列
    }
}
