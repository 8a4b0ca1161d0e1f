/*
 * Holds one help-service listing (tag, price, location, description, images, status, times,
 * address, apply count, distance and author details) and maps it to documents in the hub's "help"
 * collection. parse and parseJsonObject fill an instance from a stored document or a plain JSON
 * object, changing only the fields whose keys are present. save finds out whether the listing
 * already has a stored document, and saveInternal writes the fields onto it with anonymous read
 * access. getMyService and getService run paged queries and turn each returned document into a new
 * instance. Every hub call is asynchronous, so results arrive through SaveCallback or GetCallback
 * rather than as return values.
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
import com.zenmeza.baas.android.json.JsonArray;
import com.zenmeza.baas.android.json.JsonObject;
import com.cyridor.app.TimeApplication;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class PTHelpService implements Serializable {
    /**
     * Log tag used by every Log call in this class.
     */
    private static final String Tag = "PTHelpService";
    /**
     * Collection name shared by the fetch in save, the new document in saveInternal and both
     * queries.
     */
    private static final String collection = "help";

    private String id;
    private String tag;
    private double price;
    private double lat;
    private double lng;
    private String description;
    private List<PTServiceImage> images;
    private long timestamp;
    /**
     * A new instance starts as StatusDraft (2), and saveInternal stores whatever status is set
     * when it runs.
     */
    private int status = StatusDraft;
    private long serviceTime;
    private String address;
    private int apply;
    /**
     * Read by both parse methods but not written by saveInternal, so it only reflects what the
     * stored document already held.
     */
    private double distance;
    /**
     * Filled from the document author in parse and again from the saved document after a
     * successful saveInternal.
     */
    private String userID;
    private String avatarUrl;
    private String nickname;
    /**
     * Public view-state fields with starting values 1 and 0. No method here reads or writes them,
     * and copyAllValues does not copy them.
     */
    public int selectedDayIndex = 1;
    public int imagePageIndex = 0;


    /**
     * Status codes stored under KeyStatus. getMyService leaves out documents whose status equals
     * StatusDelete (-1).
     */
    public static final int StatusNormal = 0;
    public static final int StatusDraft = 2;
    public static final int StatusDisabled = 1;
    public static final int StatusDelete = -1;
    public static final int StatusDone = 10;

    /**
     * Short document keys. KeyLat and KeyLng are written inside the nested KeyLocation object.
     * KeyDistance, KeyAvatorUrl, KeyNickname and KeyUserID are only read and never written by
     * saveInternal.
     */
    public static final String KeyTag = "tag";
    public static final String KeyPrice = "p";
    public static final String KeyLng = "lng";
    public static final String KeyLat = "lat";
    public static final String KeyLocation = "l";
    public static final String KeyDescription = "d";
    public static final String KeyImages = "i";
    public static final String KeyTimestamp = "ts";
    public static final String KeyStatus = "s";
    public static final String KeyServiceTime = "st";
    public static final String KeyAddress = "addr";
    public static final String KeyApply = "a";
    public static final String KeyDistance = "dis";
    public static final String KeyAvatorUrl = "avator";
    public static final String KeyNickname = "nickname";
    public static final String KeyUserID = "u";

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public double getPrice() {
        return price;
    }

    public void setPrice(double price) {
        this.price = price;
    }

    public double getLat() {
        return lat;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public double getLng() {
        return lng;
    }

    public void setLng(double lng) {
        this.lng = lng;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public List<PTServiceImage> getImages() {
        return images;
    }

    public void setImages(List<PTServiceImage> images) {
        this.images = images;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getUserID() {
        return userID;
    }

    public void setUserID(String userID) {
        this.userID = userID;
    }

    public long getServiceTime() {
        return serviceTime;
    }

    public void setServiceTime(long serviceTime) {
        this.serviceTime = serviceTime;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public int getApply() {
        return apply;
    }

    public void setApply(int apply) {
        this.apply = apply;
    }

    public double getDistance() {
        return distance;
    }

    public void setDistance(double distance) {
        this.distance = distance;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public void setAvatarUrl(String avatarUrl) {
        this.avatarUrl = avatarUrl;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    /**
     * No-argument constructor used by the query helpers, which then call parse on each new
     * instance.
     */
    public PTHelpService() {
    }

    @Override
    public String toString() {
        // Leaves out avatarUrl, nickname and the two view-state fields.
        return "PTHelpService{" +
                "id='" + id + '\'' +
                ", tag='" + tag + '\'' +
                ", price=" + price +
                ", lat=" + lat +
                ", lng=" + lng +
                ", description='" + description + '\'' +
                ", images=" + images +
                ", timestamp=" + timestamp +
                ", status=" + status +
                ", serviceTime=" + serviceTime +
                ", address=" + address +
                ", apply=" + apply +
                ", distance=" + distance +
                ", userID='" + userID + '\'' +
                '}';
    }

    /**
     * 拷贝内容
     *
     * @param from   源数据
     * @param target 被拷贝对象
     */
    public static void copyAllValues(PTHelpService from, PTHelpService target) {
        // Does nothing when either argument is null. avatarUrl and nickname are not copied, so the
        // target keeps its own values for them.
        if (from != null && target != null) {
            target.setId(from.getId());
            target.setTag(from.getTag());
            target.setPrice(from.getPrice());
            target.setDescription(from.getDescription());
            target.setTimestamp(from.getTimestamp());
            target.setStatus(from.getStatus());
            target.setUserID(from.getUserID());
            target.setServiceTime(from.getServiceTime());
            target.setAddress(from.getAddress());
            target.setApply(from.getApply());
            target.setDistance(from.getDistance());
            target.setLat(from.getLat());
            target.setLng(from.getLng());

            // Each image is copied into a new PTServiceImage through its own copyAllValues, so
            // target and source never share the list or its elements. A null source list makes the
            // target list null.
            if (from.getImages() != null) {
                List<PTServiceImage> images = new ArrayList<>();

                for (PTServiceImage img : from.getImages()) {
                    PTServiceImage nImage = new PTServiceImage();
                    PTServiceImage.copyAllValues(img, nImage);
                    images.add(nImage);
                }
                target.setImages(images);
            } else {
                target.setImages(null);
            }

        }
    }

    /**
     * Package-private and final. Called by the query helpers on each fetched document, and it logs
     * the whole document as JSON first.
     */
    final void parse(HubDocument doc) {
        if (doc != null) {
            Log.i(Tag, doc.toJson().toString());
            // The document author takes priority for userID. The stored KeyUserID field is only a
            // fallback when the author is null or empty.
            setUserID(doc.getAuthor());
            setId(doc.getId());
            if (userID == null || userID.length() == 0) {
                if (doc.contains(KeyUserID)) {
                    setUserID(doc.getString(KeyUserID, null));
                }
            }
            // Each field is set only when its key is present, so a missing key leaves the value
            // the instance already had (its default on a fresh instance).
            if (doc.contains(KeyTag)) {
                setTag(doc.getString(KeyTag, null));
            }
            if (doc.contains(KeyPrice)) {
                setPrice(doc.getDouble(KeyPrice, 0.0));
            }
            if (doc.contains(KeyDescription)) {
                setDescription(doc.getString(KeyDescription, null));
            }
            if (doc.contains(KeyTimestamp)) {
                setTimestamp(doc.getLong(KeyTimestamp, 0));
            }
            if (doc.contains(KeyStatus)) {
                // StatusDraft is the value getInt falls back to when the stored value can't be
                // read.
                setStatus(doc.getInt(KeyStatus, StatusDraft));
            }

            if (doc.contains(KeyServiceTime)) {
                // Falls back to -1, not 0, when the stored service time can't be read.
                setServiceTime(doc.getLong(KeyServiceTime, -1));
            }

            if (doc.contains(KeyAddress)) {
                setAddress(doc.getString(KeyAddress, null));
            }
            if (doc.contains(KeyApply)) {
                setApply(doc.getInt(KeyApply, 0));
            }
            if (doc.contains(KeyDistance)) {
                setDistance(doc.getDouble(KeyDistance, 0));
            }
            if (doc.contains(KeyAvatorUrl)) {
                setAvatarUrl(doc.getString(KeyAvatorUrl, null));
            }

            if (doc.contains(KeyNickname)) {
                setNickname(doc.getString(KeyNickname, null));
            }


            // Latitude and longitude come from the nested KeyLocation object, the same shape
            // saveInternal writes.
            if (doc.contains(KeyLocation)) {
                JsonObject loc = doc.getObject(KeyLocation, null);
                if (loc != null) {
                    double lat = loc.getDouble(KeyLat);
                    double lng = loc.getDouble(KeyLng);
                    setLat(lat);
                    setLng(lng);
                }
            }

            // images is always replaced, and becomes an empty list when the key or array is
            // missing, so after parse it is never null. Entries without a "url" are skipped. For
            // example, three entries where the second lacks "url" give two images. The title "t"
            // may be null.
            List<PTServiceImage> images = new ArrayList<>();
            if (doc.contains(KeyImages)) {
                JsonArray arr = doc.getArray(KeyImages);
                PTServiceImage nImg;

                if (arr != null && arr.size() > 0) {
                    for (int i = 0; i < arr.size(); i++) {
                        JsonObject jsonObject = arr.getObject(i);

                        if (jsonObject != null && jsonObject.contains("url")) {
                            nImg = new PTServiceImage();
                            nImg.setTitle(jsonObject.getString("t", null));
                            nImg.setUrl(jsonObject.getString("url", null));
                            images.add(nImg);
                        }
                    }
                }
            }
            setImages(images);
        }
    }


    /**
     * Same mapping as parse for a bare JSON object. userID starts from uid, and the id comes from
     * the "id" key rather than from a document id. Nothing is logged.
     */
    public void parseJsonObject(String uid, JsonObject json) {
        if (json != null) {
            setUserID(uid);
            if (json.contains("id")) {
                setId(json.getString("id", null));
            }

            // A null or empty uid falls back to the stored KeyUserID field.
            if (userID == null || userID.length() == 0) {
                if (json.contains(KeyUserID)) {
                    setUserID(json.getString(KeyUserID, null));
                }
            }

            if (json.contains(KeyTag)) {
                setTag(json.getString(KeyTag, null));
            }

            if (json.contains(KeyPrice)) {
                setPrice(json.getDouble(KeyPrice, 0.0));
            }
            if (json.contains(KeyDescription)) {
                setDescription(json.getString(KeyDescription, null));
            }
            if (json.contains(KeyTimestamp)) {
                setTimestamp(json.getLong(KeyTimestamp, 0));
            }
            if (json.contains(KeyStatus)) {
                setStatus(json.getInt(KeyStatus, StatusDraft));
            }

            if (json.contains(KeyServiceTime)) {
                setServiceTime(json.getLong(KeyServiceTime, -1));
            }

            if (json.contains(KeyAddress)) {
                setAddress(json.getString(KeyAddress, null));
            }
            if (json.contains(KeyApply)) {
                setApply(json.getInt(KeyApply, 0));
            }
            if (json.contains(KeyDistance)) {
                setDistance(json.getDouble(KeyDistance, 0));
            }
            if (json.contains(KeyAvatorUrl)) {
                setAvatarUrl(json.getString(KeyAvatorUrl, null));
            }
            if (json.contains(KeyNickname)) {
                setNickname(json.getString(KeyNickname, null));
            }

            // Same nested location layout as in parse.
            if (json.contains(KeyLocation)) {
                JsonObject loc = json.getObject(KeyLocation, null);
                if (loc != null) {
                    double lat = loc.getDouble(KeyLat);
                    double lng = loc.getDouble(KeyLng);
                    setLat(lat);
                    setLng(lng);
                }
            }

            // Like parse, this always replaces images with a new list, which may be empty, and
            // skips entries that have no "url".
            List<PTServiceImage> images = new ArrayList<>();
            if (json.contains(KeyImages)) {
                JsonArray arr = json.getArray(KeyImages);
                PTServiceImage nImg;

                if (arr != null && arr.size() > 0) {
                    for (int i = 0; i < arr.size(); i++) {
                        JsonObject jsonObject = arr.getObject(i);

                        if (jsonObject != null && jsonObject.contains("url")) {
                            nImg = new PTServiceImage();
                            nImg.setTitle(jsonObject.getString("t", null));
                            nImg.setUrl(jsonObject.getString("url", null));
                            images.add(nImg);
                        }
                    }
                }
            }
            setImages(images);
        }
    }


    /**
     * 保存
     *
     * @param callback 保存回调
     */
    public void save(final SaveCallback callback) {
        // Saving needs a logged-in hub user. Without one, the callback gets false straight away,
        // before any network call.
        if (HubUser.current() == null) {
            Log.e(Tag, "save user is null");
            if (callback != null) {
                callback.onSaveFinished(false);
            }
            return;
        }
        // With no id the listing is new, so a fresh document is created. Otherwise the stored
        // document is fetched first, so the save updates it and keeps any fields saveInternal does
        // not write.
        if (getId() == null) {
            saveInternal(null, callback);

        } else {
            HubDocument.fetch(collection, getId(), new HubHandler<HubDocument>() {
                @Override
                public void handle(HubResult<HubDocument> hubResult) {
                    if (hubResult.isSuccess()) {
                        HubDocument doc = hubResult.value();
                        if (doc != null) {
                            Log.d(Tag, "save fetch" + doc);
                            saveInternal(doc, callback);

                        } else {
                            Log.d(Tag, "save fetch is null");
                            saveInternal(null, callback);
                        }
                    } else {
                        // A failed fetch does not try to save at all.
                        Log.e(Tag, "save fetch Error", hubResult.error());
                        // Fetch failure is reported as a failed save, and the error is passed on.
                        if (callback != null) {
                            callback.onSaveFinished(false);
                        }
                        TimeApplication.handleHubException(hubResult.error());
                    }
                }
            });

        }
    }


    /**
     * Writes the fields onto doc, creating a new document in the collection when doc is null.
     * distance, avatarUrl, nickname and userID are not written, so on a fetched document their
     * stored values stay as they were.
     */
    final void saveInternal(HubDocument doc, final SaveCallback callback) {
        if (doc == null) {
            doc = new HubDocument(collection);
        }

        doc.put(PTHelpService.KeyTag, getTag());
        doc.put(PTHelpService.KeyPrice, getPrice());
        doc.put(PTHelpService.KeyDescription, getDescription());
        doc.put(PTHelpService.KeyServiceTime, getServiceTime());
        doc.put(PTHelpService.KeyTimestamp, getTimestamp());
        doc.put(PTHelpService.KeyStatus, getStatus());
        doc.put(PTHelpService.KeyAddress, getAddress());
        doc.put(PTHelpService.KeyApply, getApply());

        // The location object is always written, even when lat and lng are still 0.
        JsonObject loc = new JsonObject();
        loc.put(PTHelpService.KeyLng, getLng());
        loc.put(PTHelpService.KeyLat, getLat());
        doc.put(PTHelpService.KeyLocation, loc);

        // Images are written only when the list is non-null. A null list leaves any stored image
        // array on a fetched document untouched.
        if (images != null) {
            JsonArray arr = new JsonArray();
            for (PTServiceImage img : images) {
                JsonObject value = new JsonObject();
                value.put("url", img.getUrl());
                value.put("t", img.getTitle());
                arr.add(value);
            }
            doc.put(PTHelpService.KeyImages, arr);
        }

        // IGNORE_VERSION saves whatever the stored version is, and the ACL gives the "anonymous"
        // role read access.
        doc.save(SaveMode.IGNORE_VERSION, HubACL.grantRole("anonymous", Grant.READ), new HubHandler<HubDocument>() {
            @Override
            public void handle(HubResult<HubDocument> res) {
                Log.d(Tag, "saveInternal.isSuccess=" + res.isSuccess());
                if (res.isSuccess()) {
                    HubDocument r = res.value();
                    // Taking the id and author from the saved document means a later save call
                    // goes down the fetch-and-update path instead of creating a duplicate.
                    PTHelpService.this.setId(r.getId());
                    PTHelpService.this.setUserID(r.getAuthor());
                    Log.d(Tag, "saveInternal: " + res.value());
                    if (callback != null) {
                        callback.onSaveFinished(true);
                    }
                } else {
                    Log.d(Tag, "saveInternal.error=" + res.error());
                    if (callback != null) {
                        callback.onSaveFinished(false);
                    }
                    // The error is passed on only after the callback has been told the save
                    // failed.
                    TimeApplication.handleHubException(res.error());
                }
            }
        });
    }

    /**
     * Pages through the current user's listings, leaving out deleted ones. With descTimestamp true
     * the order clause is "ts desc", otherwise it is "ts", which gives the default order.
     */
    public static void getMyService(int pgIndex, int pgSize, boolean descTimestamp, final GetCallback callback) {
        HubUser user = HubUser.current();
        if (user == null) {
            Log.d(Tag, "getMyService user is null");
            if (callback != null) {
                callback.onServicesLoaded(null);
            }
            return;
        }
        HubDocument.fetchAll(collection, HubQuery.builder()
                .pagination(pgIndex, pgSize)
                .orderBy(PTHelpService.KeyTimestamp + (descTimestamp ? " desc" : ""))
                .where("_author = ? AND " + PTHelpService.KeyStatus + " <> " + PTHelpService.StatusDelete)
                .whereParams(user.getName())
                .criteria(), new HubHandler<List<HubDocument>>() {
            @Override
            public void handle(HubResult<List<HubDocument>> res) {
                Log.d(Tag, "getMyService res.isSuccess=" + res.isSuccess());
                if (res.isSuccess()) {
                    List<HubDocument> list = res.value();
                    // An empty result and a failure both give the callback null, never an empty
                    // list.
                    if (list != null && list.size() > 0) {
                        Log.d(Tag, "getMyService list.size=" + list.size());
                        List<PTHelpService> result = new ArrayList<>();

                        for (HubDocument o : list) {
                            Log.d(Tag, "getMyService Doc: " + o);
                            // Null documents are skipped, so the list passed on can be shorter
                            // than the page.
                            if (o != null) {
                                PTHelpService r = new PTHelpService();
                                r.parse(o);
                                result.add(r);
                            }
                        }
                        if (callback != null) {
                            callback.onServicesLoaded(result);
                        }
                    } else {
                        Log.d(Tag, "getMyService list = null");
                        if (callback != null) {
                            callback.onServicesLoaded(null);
                        }
                    }

                } else {
                    Log.e(Tag, "getMyService Error", res.error());
                    if (callback != null) {
                        callback.onServicesLoaded(null);
                    }
                    TimeApplication.handleHubException(res.error());
                }
            }

        });

    }

    /**
     * Returns listings whose top-level lng and lat fields exactly equal minLng and minLat. No
     * order is set, and paging works as in getMyService.
     */
    public static void getService(double minLng, double minLat, int pgIndex, int pgSize, final GetCallback callback) {
        HubUser user = HubUser.current();
        if (user == null) {
            Log.d(Tag, "getMyService user is null");
            if (callback != null) {
                callback.onServicesLoaded(null);
            }
            return;
        }
        HubDocument.fetchAll(collection, HubQuery.builder()
                .pagination(pgIndex, pgSize)
                .where(PTHelpService.KeyLng + " = ? and " + PTHelpService.KeyLat + " = ?")
                .whereParams(minLng, minLat)
                .criteria(), new HubHandler<List<HubDocument>>() {
            @Override
            public void handle(HubResult<List<HubDocument>> res) {
                Log.d(Tag, "getMyService res.isSuccess=" + res.isSuccess());
                if (res.isSuccess()) {
                    List<HubDocument> list = res.value();
                    // As in getMyService, no results and a failure both reach the callback as
                    // null.
                    if (list != null && list.size() > 0) {
                        Log.d(Tag, "getService list.size=" + list.size());
                        List<PTHelpService> result = new ArrayList<>();

                        for (HubDocument o : list) {
                            Log.d(Tag, "getService Doc: " + o);
                            Log.d(Tag, "getService Doc id: " + o.getId());
                            if (o != null) {
                                PTHelpService r = new PTHelpService();
                                r.parse(o);
                                result.add(r);
                            }
                        }
                        if (callback != null) {
                            callback.onServicesLoaded(result);
                        }
                    } else {
                        Log.d(Tag, "getMyService list = null");
                        if (callback != null) {
                            callback.onServicesLoaded(null);
                        }
                    }

                } else {
                    Log.e(Tag, "getMyService Error", res.error());
                    if (callback != null) {
                        callback.onServicesLoaded(null);
                    }
                    // The error is handled after the callback has already received null.
                    TimeApplication.handleHubException(res.error());
                }
            }

        });

    }


    /**
     * Called once for each save call, and true only after the hub confirms the document was
     * written and the id was updated.
     */
    public interface SaveCallback {
        void onSaveFinished(boolean success);
    }

    /**
     * Gets null when there is no current user, no results or a failure. Otherwise it gets a
     * non-empty list of parsed listings in the order the hub returned them.
     */
    public interface GetCallback {
        void onServicesLoaded(List<PTHelpService> services);
    }


}
