/*
 * Holds one review tied to a seller, buyer, order and tag, and moves it to and from documents in
 * the "reviews" collection of the backend SDK. parse copies fields out of a fetched document, and
 * saveInternal writes them back and saves. save decides between updating the stored document and
 * creating a new one, based on whether id is set. getTagReviews queries the reviews of a seller
 * and builds instances through parse. save and getTagReviews first require a logged-in current
 * user, and all backend results arrive only through the SaveCallback or GetCallback passed in.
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

public class PTTagReview implements Serializable {

    /**
     * Document id, set by parse and by a successful saveInternal; whether it is null decides
     * whether save updates or creates.
     */
    private String id;
    private String buyer;
    private String seller;
    private String introduce;
    private long time;
    private String orderId;
    /**
     * Stored under key "cr" as a number, so parse reads it with getInt rather than getString.
     */
    private int rating_sorce;
    private String tag_id;
    private String tag_name;
    private String logo_url;
    private String nickname;

    /**
     * Collection name shared by fetch, document creation and the seller query.
     */
    public static final String collection = "reviews";
    /**
     * Document keys: d holds introduce, ts holds time, rid holds orderId, cr holds rating_sorce,
     * tid holds tag_id and t holds tag_name. KeyId is only read as a fallback in parse, and
     * saveInternal never writes it.
     */
    private static String KeyId = "id";
    private static String KeyBuyer = "buyer";
    private static String KeySeller = "seller";
    private static String KeyDesc = "d";
    private static String KeyTime = "ts";
    private static String KeyOrderId = "rid";
    private static String KeyRatingSorce = "cr";
    private static String KeyTagId = "tid";
    private static String KeyTagName = "t";
    private static String KeyLogoUrl = "logo_url";
    private static String KeyNickName = "nickname";
    static String Tag = "PTTagReview";

    public PTTagReview() {

    }


    public String getLogo_url() {
        return logo_url;
    }

    public void setLogo_url(String logo_url) {
        this.logo_url = logo_url;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getTag_name() {
        return tag_name;
    }

    public void setTag_name(String tag_name) {
        this.tag_name = tag_name;
    }

    public String getTag_id() {
        return tag_id;
    }

    public void setTag_id(String tag_id) {
        this.tag_id = tag_id;
    }

    public int getRating_sorce() {
        return rating_sorce;
    }

    public void setRating_sorce(int rating_sorce) {
        this.rating_sorce = rating_sorce;
    }

    public String getOrderId() {
        return orderId;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public String getIntroduce() {
        return introduce;
    }

    public void setIntroduce(String introduce) {
        this.introduce = introduce;
    }

    public String getSeller() {
        return seller;
    }

    public void setSeller(String seller) {
        this.seller = seller;
    }

    public String getBuyer() {
        return buyer;
    }

    public void setBuyer(String buyer) {
        this.buyer = buyer;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    @Override
    public String toString() {
        return "PTTagReview{" +
                "id='" + id + '\'' +
                ", buyer='" + buyer + '\'' +
                ", seller='" + seller + '\'' +
                ", introduce='" + introduce + '\'' +
                ", time=" + time +
                ", orderId='" + orderId + '\'' +
                ", rating_sorce=" + rating_sorce +
                ", tag_id='" + tag_id + '\'' +
                ", tag_name='" + tag_name + '\'' +
                ", logo_url='" + logo_url + '\'' +
                ", nickname='" + nickname + '\'' +
                '}';
    }

    /**
     * Fills this object from doc, and a null doc leaves it unchanged. Fields whose key is missing
     * keep their current values, so parsing into a reused instance can mix old and new data.
     */
    public void parse(HubDocument doc) {
        if(doc != null) {
            // The backend document id wins, and the stored "id" field is read only when that id is
            // null or empty.
            setId(doc.getId());
            if(id == null || id.length() == 0) {
                if(doc.contains(KeyId)) {
                    String str=doc.getString(KeyId, null);
                    setId(str);
                }
            }

            if(doc.contains(KeyLogoUrl)) {
                String logo_url=doc.getString(KeyLogoUrl, null);
                setLogo_url(logo_url);
            }

            if(doc.contains(KeyNickName)) {
                String nickname=doc.getString(KeyNickName, null);
                setNickname(nickname);
            }

            if(doc.contains(KeyBuyer)) {
                String buyer=doc.getString(KeyBuyer, null);
                setBuyer(buyer);
            }

            if(doc.contains(KeySeller)) {
                String seller=doc.getString(KeySeller, null);
                setSeller(seller);
            }
            if(doc.contains(KeyDesc)) {
                String desc=doc.getString(KeyDesc, null);
                setIntroduce(desc);
            }
            if(doc.contains(KeyTime)) {
                // Time and rating are read as numbers, while every other field uses getString with
                // a null default.
                long ts=doc.getLong(KeyTime);
                setTime(ts);
            }
            if(doc.contains(KeyOrderId)) {
                String oid=doc.getString(KeyOrderId, null);
                setOrderId(oid);
            }
            if(doc.contains(KeyRatingSorce)) {
                int sorce=doc.getInt(KeyRatingSorce);
                setRating_sorce(sorce);
            }
            if(doc.contains(KeyTagId)) {
                String tid=doc.getString(KeyTagId, null);
                setTag_id(tid);
            }
            if(doc.contains(KeyTagName)) {
                String tname=doc.getString(KeyTagName, null);
                setTag_name(tname);
            }
        }
    }

    /**
     * Receives true once the document is saved, and false when no user is logged in or the save
     * fails.
     */
    public interface SaveCallback {
        void onSaveResult(boolean ret);
    }

    /**
     * Without HubUser.current() the callback gets false at once and nothing is written. With no id
     * a new document is created. Otherwise the stored document is fetched first, so the write goes
     * to that document and keys this class does not set stay as they were.
     */
    public void save(final SaveCallback callback) {
        HubUser hubUser = HubUser.current();
        if(hubUser == null) {
            Log.e(Tag, "save user is null");
            if(callback != null) callback.onSaveResult(false);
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
                            Log.d(Tag, "save fetch is null");
                            saveInternal(null, callback);
                        }
                    } else {
                        // On fetch failure the review is still saved, as a new document, before
                        // the error is passed to TimeApplication.handleHubException. A successful
                        // save then replaces the old id with the new one.
                        Log.e(Tag, "save fetch Error", hubResult.error());
                        saveInternal(null, callback);
                        TimeApplication.handleHubException(hubResult.error());
                    }
                }
            });
        }
    }

    /**
     * Copies every field except id into doc, or into a new document in collection when doc is
     * null, then saves it. Null field values are passed to put unchanged.
     */
    public void saveInternal(HubDocument doc, final SaveCallback callback) {
        final PTTagReview result = this;
        if(doc == null) {
            doc = new HubDocument(collection);
            Log.i(Tag, "saveInternal  doc: " + doc.toJson().toString());
        }
        doc.put(KeyTagId, result.getTag_id());
        doc.put(KeyRatingSorce, result.getRating_sorce());
        doc.put(KeyOrderId, result.getOrderId());
        doc.put(KeyTime, result.getTime());
        doc.put(KeyDesc, result.getIntroduce());
        doc.put(KeySeller, result.getSeller());
        doc.put(KeyBuyer, result.getBuyer());
        doc.put(KeyNickName, result.getNickname());
        doc.put(KeyLogoUrl, result.getLogo_url());
        // The ACL passed here grants the "anonymous" role read access to the saved document.
        doc.save(SaveMode.IGNORE_VERSION, HubACL.grantRole("anonymous", Grant.READ), new HubHandler<HubDocument>() {
            @Override
            public void handle(HubResult<HubDocument> hubResult) {
                Log.d(Tag, "saveInternal.isSuccess=" + hubResult.isSuccess());
                if (hubResult.isSuccess()) {
                    HubDocument doc = hubResult.value();
                    String strId = doc.getId();
                    // Writing the returned id back makes a later save call take the
                    // fetch-and-update path instead of creating another document.
                    result.setId(strId);
                    Log.d(Tag, "saveInternal: " + String.valueOf(hubResult.value()));
                    if (callback != null) callback.onSaveResult(true);
                } else {
                    Log.d(Tag, "saveInternal.error=" + hubResult.error());
                    // The error goes to handleHubException before the callback hears false.
                    TimeApplication.handleHubException(hubResult.error());
                    if (callback != null) callback.onSaveResult(false);
                }
            }
        });
    }

    /**
     * Receives the parsed reviews, or null for no user, an empty result or a failed query alike.
     */
    public interface GetCallback {
        void onReviewsLoaded(ArrayList<PTTagReview> dataList);
    }

    /**
     * Loads all reviews whose seller field equals sellerId, bound to the placeholder, with no
     * paging or ordering in the query. Without a current user the callback gets null right away.
     */
    public static void getTagReviews(String sellerId, final GetCallback callback) {
        HubUser hubUser = HubUser.current();
        if (hubUser == null) {
            Log.d(Tag, "getTagReviews Orderlist is null");
            if(callback != null) callback.onReviewsLoaded(null);
            return;
        }
        String strsql = "seller=?";
        HubDocument.fetchAll(collection, HubQuery.builder().where(strsql).whereParams(sellerId).criteria(), new HubHandler<List<HubDocument>>() {
            @Override
            public void handle(HubResult<List<HubDocument>> res) {
                Log.d(Tag, "getTagReviews res.isSuccess=" + res.isSuccess());
                if (res.isSuccess()) {
                    List<HubDocument> list = res.value();
                    if (list != null && list.size() > 0) {
                        Log.d(Tag, "getTagReviews list.size=" + list.size());
                        ArrayList<PTTagReview> dataList = new ArrayList<PTTagReview>();
                        // Null entries are skipped, so three documents with one null yield a list
                        // of two reviews.
                        for (HubDocument doc : list) {
                            Log.d(Tag, "getTagReviews Doc: " + String.valueOf(doc));
                            if(doc != null) {
                                Log.d(Tag, "getTagReviews Doc.JSON=" + doc.toJson().toString());
                                PTTagReview results = new PTTagReview();
                                results.parse(doc);
                                dataList.add(results);
                            }
                        }
                        // Only a non-empty result reaches here. An empty one goes to the else
                        // branch and is reported as null, not as an empty list.
                        if(callback != null) callback.onReviewsLoaded(dataList);
                    } else {
                        Log.d(Tag, "getTagReviews list = null");
                        if(callback != null) callback.onReviewsLoaded(null);
                    }
                }
                else {
                    Log.e(Tag, "getTagReviews Error", res.error());
                    if(callback != null) callback.onReviewsLoaded(null);
                    // In this failure path the callback runs before handleHubException, the
                    // reverse of the order in saveInternal.
                    TimeApplication.handleHubException(res.error());
                }
            }
        });
    }

}
