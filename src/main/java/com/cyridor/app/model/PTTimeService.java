/*
 * Models one published service offer and moves it to and from the "service" collection of the Hub
 * backend. parse turns a fetched HubDocument into an instance, and parseJsonObject does the same
 * for a bare JsonObject; both use the short field keys declared at the top. save first checks for
 * a logged-in user. When an id is set it fetches the stored document, then hands it to
 * saveInternal, which writes the fields and stores the document asynchronously. The static query
 * methods fetch lists or single documents and report through the callback interfaces, passing null
 * instead of a result whenever no user is logged in, nothing is found or the request fails.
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

/**
 * Implements Serializable, so Java serialization of an instance also serializes its lists, address
 * and servetags, and those objects must themselves be serializable.
 */
public class PTTimeService implements Serializable {
    /**
     * Stored under key "s". A new instance starts as StatusDraft, and getMyService leaves out
     * StatusDelete (-1) in its where clause.
     */
    public static final int StatusNormal = 0; // 正常
    public static final int StatusDisabled = 1; // 作废
    public static final int StatusDraft = 2; // 草稿
    public static final int StatusDone = 10; // 已经完毕
    public static final int StatusDelete = -1; // 自己删除，看不见了，自己创建的、已发送的、报名的
 
    /**
     * Short field names of the stored document. parse, parseJsonObject and saveInternal all read
     * or write through these constants, so changing a value changes which stored field is used.
     */
    public static final String KeyDescription = "d";
    public static final String KeyType = "t";
    public static final String KeyTag = "tag";
    public static final String KeyPrice = "p";
    public static final String KeyCity = "c";
    public static final String KeyServiceTime = "st";
    public static final String KeyImages = "i";
    public static final String KeyDistance = "dis";
    public static final String KeyAddress = "addr";
    public static final String KeyRecipient = "rec";
    public static final String KeyStatus = "s";
    public static final String KeyTimestamp = "ts";
    public static final String KeyApply = "a";
    public static final String KeyFavorite = "f";
    public static final String KeyUserID = "u";
    public static final String KeyViewNumber = "view_num";
    public static final String KeyCollectNumber = "collect_num";
    public static final String KeyReviewNumber = "review_num";
    public static final String KeysellNumber = "sold_num";
    public static final String KeyVoiceUrl = "voice_url";
    public static final String KeyVideoUrl = "video_url";
    public static final String KeyTagId = "tid";
    public static final String KeyVideoImageUrl = "video_image_url";

    /**
     * Unlike the other keys this one is private. Voice length is read into voice_length but
     * written only from ServeTags.getVoice_length().
     */
    private static final String KeyVoiceLength = "voice_length";
    // 服务类型
    public static final String ServiceTypeOnline = "0";
    /**
     * Values held in the type field. A fresh instance starts with "0", the same as
     * ServiceTypeOnline, which both parsers also pass as getString's fallback for "t".
     */
    public static final String ServiceTypeGoThere = "1";
    public static final String ServiceTypeGoHere = "2";

    private String id;
    private String tag;
    private double price;
    private String description;
    private List<String> images;
    /**
     * Stays "0" through parsing when the stored data has no "t" key.
     */
    private String type = "0";
    private List<PTServiceTime> serviceTime;
    private long timestamp;
    private PTAddress address;
    private String city;
    /**
     * Starts at 2, i.e. StatusDraft, until parse reads "s" or setStatus changes it. saveInternal
     * always writes it.
     */
    private int status = 2;
    /**
     * favorite and apply come from "f" and "a" and are written back by saveInternal. viewed is set
     * only through its setter.
     */
    private int favorite;
    private int apply;
    private int viewed;
    private String userID;
    /**
     * Read from "dis" by both parsers; saveInternal never writes it.
     */
    private double distance;

    /**
     * All four counters are read from stored data, but saveInternal does not write any of them.
     */
    private int collectNumber; // 被收藏了多少次
    private int viewNumber;    // 被view了多少次
    private int reviewNumber;  // 被评论了多少次
    private int soldNumber;    // 卖了多少个


    /**
     * When non-null, saveInternal takes the video, voice, cover image, tag id, type, description,
     * voice length and image list from this object instead of from the matching fields here.
     */
    private ServeTags servetags;

    public ServeTags getServetags() {
        return servetags;
    }

    public void setServetags(ServeTags s) {
        this.servetags = s;
    }

    private String videoUrl;
    private String voiceUrl;
    private String videoImageUrl;//标题多媒体
    private String tagId;//标题多媒体id
    /**
     * Filled from "voice_length". saveInternal writes that key only from servetags.
     */
    private int voice_length;
 
    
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

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public List<String> getImages() {
        return images;
    }

    public void setImages(List<String> images) {
        this.images = images;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public List<PTServiceTime> getServiceTime() {
        return serviceTime;
    }

    public void setServiceTime(List<PTServiceTime> serviceTime) {
        this.serviceTime = serviceTime;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public PTAddress getAddress() {
        return address;
    }

    public void setAddress(PTAddress address) {
        this.address = address;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getFavorite() {
        return favorite;
    }

    public void setFavorite(int favorite) {
        this.favorite = favorite;
    }

    public int getApply() {
        return apply;
    }

    public void setApply(int apply) {
        this.apply = apply;
    }

    public int getViewed() {
        return viewed;
    }

    public void setViewed(int viewed) {
        this.viewed = viewed;
    }

    public double getDistance() {
        return distance;
    }

    public void setDistance(double distance) {
        this.distance = distance;
    }

    public String getUserID() {
        return userID;
    }

    public void setUserID(String userID) {
        this.userID = userID;
    }

    public int getViewNumber() {
        return viewNumber;
    }

    public void setViewNumber(int viewNumber) {
        this.viewNumber = viewNumber;
    }

    public int getSoldNumber() {
        return soldNumber;
    }

    public void setSoldNumber(int soldNumber) {
        this.soldNumber = soldNumber;
    }

    public int getReviewNumber() {
        return reviewNumber;
    }

    public void setReviewNumber(int reviewNumber) {
        this.reviewNumber = reviewNumber;
    }

    public int getCollectNumber() {
        return collectNumber;
    }

    public void setCollectNumber(int collectNumber) {
        this.collectNumber = collectNumber;
    }

    public int getVoice_length() {
        return voice_length;
    }

    public void setVoice_length(int voice_length) {
        this.voice_length = voice_length;
    }

    /** 拷贝内容（发布页编辑副本与原对象之间）；图片地址表复制成新表 */
    public static void copyAllValues(PTTimeService from, PTTimeService target) {
        // Does nothing if either side is null. serviceTime, address and servetags end up as the
        // same objects in both instances, so editing that list or address in place changes the
        // other one too. favorite, apply, viewed, distance, the four counters, the three media
        // URLs and voice_length are not copied at all.
        if (from != null && target != null) {
            target.setId(from.getId());
            target.setTag(from.getTag());
            target.setTagId(from.getTagId());
            target.setPrice(from.getPrice());
            target.setDescription(from.getDescription());
            target.setType(from.getType());
            target.setServiceTime(from.getServiceTime());
            target.setTimestamp(from.getTimestamp());
            target.setAddress(from.getAddress());
            target.setCity(from.getCity());
            target.setStatus(from.getStatus());
            target.setUserID(from.getUserID());
            target.setServetags(from.getServetags());
            target.setImages(from.getImages() == null ? null : new ArrayList<String>(from.getImages()));
        }
    }

    public String getTagId() {
        return tagId;
    }

    public void setTagId(String tagId) {
        this.tagId = tagId;
    }

    public String getVideoUrl() {
        return videoUrl;
    }

    public void setVideoUrl(String videoUrl) {

        this.videoUrl = videoUrl;
    }

    public String getVoiceUrl() {

        return voiceUrl;
    }

    public void setVoiceUrl(String voiceUrl) {
        this.voiceUrl = voiceUrl;
    }

    public String getVideoImageUrl() {

        return videoImageUrl;
    }

    public void setVideoImageUrl(String videoImageUrl) {
        this.videoImageUrl = videoImageUrl;
    }


    @Override
    public String toString() {
        return "PTTimeService{" +
                "id='" + id + '\'' +
                ", tag='" + tag + '\'' +
                ", price=" + price +
                ", description='" + description + '\'' +
                ", images=" + images +
                ", type='" + type + '\'' +
                ", serviceTime=" + serviceTime +
                ", timestamp=" + timestamp +
                ", address=" + address +
                ", city='" + city + '\'' +
                ", status=" + status +
                ", favorite=" + favorite +
                ", apply=" + apply +
                ", viewed=" + viewed +
                ", userID='" + userID + '\'' +
                ", distance=" + distance +
                ", collectNumber=" + collectNumber +
                ", viewNumber=" + viewNumber +
                ", reviewNumber=" + reviewNumber +
                ", soldNumber=" + soldNumber +
                ", servetags=" + servetags +
                ", videoUrl='" + videoUrl + '\'' +
                ", voiceUrl='" + voiceUrl + '\'' +
                ", videoImageUrl='" + videoImageUrl + '\'' +
                ", tagId='" + tagId + '\'' +
                ", voice_length=" + voice_length +
                '}';
    }


    /**
     * Gets null, not an empty list, when nothing matched, the query failed or no user is logged
     * in.
     */
    public interface GetCallback {
        public void onServicesLoaded(List<PTTimeService> services);
    }

    public interface GetOneCallback {
        public void onServiceLoaded(PTTimeService service);
    }

    /**
     * success is true only when the document save itself succeeded. A missing user or a failed
     * fetch inside save also reports false.
     */
    public interface SaveCallback {
        public void onSaved(boolean success);
    }


    /**
     * Every fetch, query and new document in this class uses this collection name.
     */
    private static final String collection = "service";
    private static final String Tag = "PTTimeService";

    /**
     * Overwrites id and userID on every call. It also replaces images, serviceTime and address
     * even when their keys are absent, so those come out as empty lists or null. Other fields
     * change only when their key is present, which leaves earlier values such as the default type
     * "0" or status 2 in place. A null doc leaves the object untouched.
     */
    final void parse(HubDocument doc) {
        if (doc != null) {

            setUserID(doc.getAuthor());
            setId(doc.getId());
            // The document author wins; the stored "u" field is used only when the author is null
            // or empty.
            if ((userID == null || userID.length() == 0) && doc.contains(KeyUserID)) {
                setUserID(doc.getString(KeyUserID, null));
            }
            if (doc.contains(KeyVoiceLength)) {
                setVoice_length(doc.getInt(KeyVoiceLength));
            }
            if (doc.contains(KeyVideoUrl)) {
                setVideoUrl(doc.getString(KeyVideoUrl));
            }
            if (doc.contains(KeyVideoImageUrl)) {
                setVideoImageUrl(doc.getString(KeyVideoImageUrl));
            }

            if (doc.contains(KeyVoiceUrl)) {
                setVoiceUrl(doc.getString(KeyVoiceUrl));
            }

            if (doc.contains(KeyTagId)) {
                setTagId(doc.getString(KeyTagId));
            }

            /* I. 文本描述 */
            if (doc.contains(KeyTag)) {

                setTag(doc.getString(KeyTag, null));
            }
            // Price and distance fall back to 0 when the key is present; an absent key keeps the
            // current value.
            if (doc.contains(KeyPrice)) {
                setPrice(doc.getDouble(KeyPrice, 0));
            }
            if (doc.contains(KeyDescription)) {
                setDescription(doc.getString(KeyDescription, null));
            }
            if (doc.contains(KeyDistance)) {
                setDistance(doc.getDouble(KeyDistance, 0));
            }

            // Each element of "i" is an object whose "url" is kept. Null elements and objects
            // without "url" are skipped, so three entries with one lacking "url" give a two-item
            // list in the original order.
            List<String> imageUrlList = new ArrayList<String>();
            if (doc.contains(KeyImages)) {
                JsonArray imagesJsonArray = doc.getArray(KeyImages);
                if (imagesJsonArray != null && imagesJsonArray.size() > 0) {
                    for (int j = 0; j < imagesJsonArray.size(); ++j) {
                        JsonObject imageObject = imagesJsonArray.getObject(j);
                        if (imageObject != null) {
                            if (imageObject.contains("url")) {
                                imageUrlList.add(imageObject.getString("url", null));
                            }
                        }
                    }
                }
            }
            // Set even when "i" is missing, so after parsing images is never null.
            setImages(imageUrlList);
            if (doc.contains(KeyType)) {
                // A present "t" replaces type with "0" as the fallback; when "t" is absent the
                // previous type stays.
                setType(doc.getString(KeyType, ServiceTypeOnline));
            }


            List<PTServiceTime> tempTime = new ArrayList<PTServiceTime>();
            if (doc.contains(KeyServiceTime)) {
                JsonArray times = doc.getArray(KeyServiceTime);
                if (times != null && times.size() > 0) {
                    for (int j = 0; j < times.size(); ++j) {
                        int intValue = times.getInt(j);
                        PTServiceTime time = new PTServiceTime();
                        // Each stored integer is decoded by PTServiceTime.parseIntValue, and
                        // saveInternal writes the reverse through getIntValue, so the two
                        // encodings must stay in step.
                        time.parseIntValue(intValue);
                        tempTime.add(time);
                    }

                }
            }
            setServiceTime(tempTime);

            if (doc.contains(KeyTimestamp)) {
                setTimestamp(doc.getLong(KeyTimestamp, 0));
            }
            // An address object is made only when "addr" or "rec" exists. With neither key,
            // address becomes null, replacing any previous one.
            PTAddress address = null;
            if (doc.contains(KeyAddress)) {
                if (address == null) {
                    address = new PTAddress();
                }
                address.setAddress(doc.getString(KeyAddress, null));
            }
            if (doc.contains(KeyRecipient)) {
                if (address == null) {
                    address = new PTAddress();
                }
                address.setName(doc.getString(KeyRecipient, null));
            }
            setAddress(address);

            if (doc.contains(KeyCity)) {
                setCity(doc.getString(KeyCity, null));
            }

            /* V. 其他 */
            if (doc.contains(KeyStatus)) {
                // StatusDraft is passed as the fallback when reading a present "s" field.
                setStatus(doc.getInt(KeyStatus, StatusDraft));
            }
            if (doc.contains(KeyFavorite)) {
                setFavorite(doc.getInt(KeyFavorite, 0));
            }
            if (doc.contains(KeyApply)) {
                setApply(doc.getInt(KeyApply, 0));
            }

            if (doc.contains(KeyViewNumber)) {
                setViewNumber(doc.getInt(KeyViewNumber, 0));
            }
            if (doc.contains(KeyCollectNumber)) {
                setCollectNumber(doc.getInt(KeyCollectNumber, 0));
            }
            if (doc.contains(KeyReviewNumber)) {
                setReviewNumber(doc.getInt(KeyReviewNumber, 0));
            }
            if (doc.contains(KeysellNumber)) {
                setSoldNumber(doc.getInt(KeysellNumber, 0));
            }
            if (doc.contains(KeyVoiceLength)) {
                setVoice_length(doc.getInt(KeyVoiceLength));
            }
        }

    }

    /**
     * Same mapping as parse, but for a plain JsonObject. id comes from its "id" field rather than
     * a document id and stays unchanged when that field is absent. userID is the argument, falling
     * back to "u" only when the argument is null or empty. As in parse, images, serviceTime and
     * address are always replaced.
     */
    public void parseJsonObject(String userID, JsonObject object) {
        if (object != null) {
            setUserID(userID);
            if (object.contains("id")) {
                setId(object.getString("id", null));
            }
            if ((userID == null || userID.length() == 0) && object.contains(KeyUserID)) {
                setUserID(object.getString(KeyUserID, null));
            }
            /* I. 文本描述 */
            if (object.contains(KeyTag)) {
                setTag(object.getString(KeyTag, null));
            }
            if (object.contains(KeyPrice)) {
                setPrice(object.getDouble(KeyPrice, 0));
            }
            if (object.contains(KeyDescription)) {
                setDescription(object.getString(KeyDescription, null));
            }
            if (object.contains(KeyVoiceUrl)) {
                setVoiceUrl(object.getString(KeyVoiceUrl, null));
            }
            if (object.contains(KeyVideoUrl)) {
                setVideoUrl(object.getString(KeyVideoUrl, null));
            }
            if (object.contains(KeyVoiceLength)) {
                setVoice_length(object.getInt(KeyVoiceLength));
            }
            if (object.contains(KeyVideoImageUrl)) {
                setVideoImageUrl(object.getString(KeyVideoImageUrl, null));
            }
            if (object.contains(KeyTagId)) {
                setTagId(object.getString(KeyTagId, null));
            }

            if (object.contains(KeyDistance)) {
                setDistance(object.getDouble(KeyDistance, 0));
            }

            List<String> imageUrlList = new ArrayList<String>();
            if (object.contains(KeyImages)) {
                JsonArray imagesJsonArray = object.getArray(KeyImages);
                if (imagesJsonArray != null && imagesJsonArray.size() > 0) {
                    for (int j = 0; j < imagesJsonArray.size(); ++j) {
                        JsonObject imageObject = imagesJsonArray.getObject(j);
                        if (imageObject != null) {
                            if (imageObject.contains("url")) {
                                imageUrlList.add(imageObject.getString("url", null));
                            }
                        }
                    }
                }
            }
            setImages(imageUrlList);
            if (object.contains(KeyType)) {
                setType(object.getString(KeyType, ServiceTypeOnline));
            }


            // Service times always end up as a list here, possibly empty, decoded the same way as
            // in parse.
            List<PTServiceTime> tempTime = new ArrayList<PTServiceTime>();
            if (object.contains(KeyServiceTime)) {
                JsonArray times = object.getArray(KeyServiceTime);
                if (times != null && times.size() > 0) {
                    for (int j = 0; j < times.size(); ++j) {
                        int intValue = times.getInt(j);
                        PTServiceTime time = new PTServiceTime();
                        time.parseIntValue(intValue);
                        tempTime.add(time);
                    }

                }
            }
            setServiceTime(tempTime);

            if (object.contains(KeyTimestamp)) {
                setTimestamp(object.getLong(KeyTimestamp, 0));
            }
            PTAddress address = null;
            if (object.contains(KeyAddress)) {
                if (address == null) {
                    address = new PTAddress();
                }
                address.setAddress(object.getString(KeyAddress, null));
            }
            if (object.contains(KeyRecipient)) {
                if (address == null) {
                    address = new PTAddress();
                }
                address.setName(object.getString(KeyRecipient, null));
            }
            setAddress(address);

            if (object.contains(KeyCity)) {
                setCity(object.getString(KeyCity, null));
            }

            /* V. 其他 */
            if (object.contains(KeyStatus)) {
                setStatus(object.getInt(KeyStatus, StatusDraft));
            }
            if (object.contains(KeyFavorite)) {
                setFavorite(object.getInt(KeyFavorite, 0));
            }
            if (object.contains(KeyApply)) {
                setApply(object.getInt(KeyApply, 0));
            }

            if (object.contains(KeyViewNumber)) {
                setViewNumber(object.getInt(KeyViewNumber, 0));
            }
            if (object.contains(KeyCollectNumber)) {
                setCollectNumber(object.getInt(KeyCollectNumber, 0));
            }
            if (object.contains(KeyReviewNumber)) {
                setReviewNumber(object.getInt(KeyReviewNumber, 0));
            }
            if (object.contains(KeysellNumber)) {
                setSoldNumber(object.getInt(KeysellNumber, 0));
            }
        }
    }

    /**
     * Needs a logged-in user; without one the callback gets false at once and nothing is sent.
     * With no id a new document is built. Otherwise the stored copy is fetched first, so
     * saveInternal writes into that document.
     */
    public void save(final SaveCallback callback) {
        HubUser user = HubUser.current();
        if (user == null) {
            Log.e(Tag, "save user is null");
            if (callback != null) {
                callback.onSaved(false);
            }
            return;
        }
        if (getId() == null) {
            saveInternal(null, callback);
        } else {
            HubDocument.fetch(collection, getId(), new HubHandler<HubDocument>() {

                @Override
                public void handle(HubResult<HubDocument> res) {
                    if (res.isSuccess()) {
                        HubDocument resDoc = res.value();
                        if (resDoc != null) {
                            Log.d(Tag, "save fetch" + resDoc);
                            saveInternal(resDoc, callback);
                        } else {
                            Log.d(Tag, "save fetch is null");
                            // A successful fetch that yields no document falls back to a new
                            // document in the collection.
                            saveInternal(null, callback);
                        }
                    } else {
                        Log.e(Tag, "save fetch Error", res.error());
                        if (callback != null) {
                            callback.onSaved(false);
                        }
                        // Reported after the callback has been told that the save failed.
                        TimeApplication.handleHubException(res.error());
                    }
                }

            });
        }
    }

    /**
     * Pass null to build a new document. Fields are put into doc in a fixed order and later puts
     * win. For example, if servetags supplies a type from its tag name but tag is non-null, "t" is
     * overwritten with tag.
     */
    final void saveInternal(HubDocument doc, final SaveCallback callback) {
        if (doc == null) {
            doc = new HubDocument(collection);
        }
        if (getServetags() != null) {
            doc.put(KeyVideoUrl, getServetags().getVideosurl());
            doc.put(KeyVoiceUrl, getServetags().getVoiceurl());
            doc.put(KeyVideoImageUrl, getServetags().getVideoFristImageUrl());
            doc.put(KeyTagId, getServetags().getTag_id());
            // Here type comes from the tag name of servetags and description from its task detail,
            // not from this object's type and description.
            doc.put(KeyType, getServetags().getTagname());
            doc.put(KeyDescription, getServetags().getTaskdetail());
            doc.put(KeyVoiceLength, getServetags().getVoice_length());
            // Images are written only from servetags, each as an object holding "url" and an empty
            // "t". With servetags null, this object's own images list is not written.
            JsonArray imagesJsonArray = new JsonArray();
            if (getServetags().getImagesurl() != null) {
                for (int i = 0; i < getServetags().getImagesurl().size(); i++) {
                    JsonObject jobj = new JsonObject();
                    jobj.put("url", getServetags().getImagesurl().get(i));
                    jobj.put("t", "");
                    imagesJsonArray.add(jobj);
                }
            }
            doc.put(KeyImages, imagesJsonArray);
        } else {
            // Without servetags only the tag id is carried over, and only when set; description,
            // media URLs, voice length and images are not put.
            if (getTagId() != null) {
                doc.put(KeyTagId, getTagId());
            }
        }
        if (getTag() != null) {
            doc.put(KeyType, getTag());
            doc.put(KeyTag, getTag());
        }
        // Price is always written, so an unset price stores 0.0.
        doc.put(KeyPrice, getPrice());


        if (serviceTime != null) {
            // A list of 3 times becomes 3 encoded values plus 4 zeros. A list of 7 or more gets no
            // padding, and a null list leaves "st" unwritten.
            JsonArray timeArray = new JsonArray();
            for (PTServiceTime time : serviceTime) {
                timeArray.add(time.getIntValue());
            }
            // pad to one entry per weekday
            for (int i = timeArray.size(); i < 7; ++i) {
                timeArray.add((long) 0);
            }
            doc.put(KeyServiceTime, timeArray);
        }
        // timestamp, city, status, favorite and apply are put on every save; city is put even when
        // it is null.
        doc.put(KeyTimestamp, getTimestamp());
        PTAddress address = getAddress();
        if (address != null) {
            // Address and recipient are written together from one PTAddress; with no address
            // neither key is put.
            doc.put(KeyAddress, address.getAddress());
            doc.put(KeyRecipient, address.getName());
        }

        doc.put(KeyCity, getCity());

        doc.put(KeyStatus, getStatus());

        doc.put(KeyFavorite, getFavorite());
        doc.put(KeyApply, getApply());

        // IGNORE_VERSION and a READ grant to the "anonymous" role are passed on every save,
        // whether the document is new or fetched.
        doc.save(SaveMode.IGNORE_VERSION, HubACL.grantRole("anonymous", Grant.READ), new HubHandler<HubDocument>() {

            @Override
            public void handle(HubResult<HubDocument> res) {
                Log.d(Tag, "saveInternal.isSuccess=" + res.isSuccess());
                if (res.isSuccess()) {
                    HubDocument doc = res.value();
                    String docID = doc.getId();
                    // Storing the returned id is what makes a later save on this object take the
                    // fetch path in save and update this document.
                    setId(docID);
                    setUserID(doc.getAuthor());
                    Log.d(Tag, "saveInternal: " + res.value());

                    if (callback != null) {
                        callback.onSaved(true);
                    }
                } else {
                    // Here the error goes to TimeApplication.handleHubException before the
                    // callback runs, the opposite order to the failed fetch in save.
                    Log.d(Tag, "saveInternal.error=" + res.error());
                    TimeApplication.handleHubException(res.error());
                    if (callback != null) {
                        callback.onSaved(false);
                    }
                }
            }

        });


    }

    /**
     * Lists the current user's own services, matched by document author. latestFirst appends "
     * desc" to the "ts" ordering, and false sends "ts" with no direction.
     */
    public static void getMyService(boolean latestFirst, final GetCallback callback) {
        HubUser user = HubUser.current();
        if (user == null) {
            Log.d(Tag, "getMyService user is null");
            if (callback != null) {
                callback.onServicesLoaded(null);
            }
            return;
        }

        // The where clause compares the stored author with user.getName() and excludes status -1.
        // No paging is applied, so all matching documents come back in one list.
        HubDocument.fetchAll(collection,
                HubQuery.builder().orderBy(KeyTimestamp + (latestFirst ? " desc" : ""))
                        .where("_author = ? AND s <> -1").whereParams(user.getName()).criteria(),
                new HubHandler<List<HubDocument>>() {

                    @Override
                    public void handle(HubResult<List<HubDocument>> res) {
                        Log.d(Tag, "getMyService res.isSuccess=" + res.isSuccess());
                        if (res.isSuccess()) {
                            List<HubDocument> list = res.value();
                            // An empty result is reported as null, the same as a failure.
                            if (list != null && list.size() > 0) {
                                Log.d(Tag, "getMyService list.size=" + list.size());
                                List<PTTimeService> outList = new ArrayList<PTTimeService>();
                                for (HubDocument doc : list) {
                                    if (doc != null) {
                                        Log.d(Tag, "getMyService Doc: " + doc.toJson().toString());
                                        PTTimeService service = new PTTimeService();
                                        service.parse(doc);
                                        outList.add(service);
                                    }
                                }
                                if (callback != null) {
                                    callback.onServicesLoaded(outList);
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
     * Resolves through the callback with a parsed service, or with null when no user is logged in,
     * the document is missing or the fetch fails. serviceID is passed to fetch unchecked.
     */
    public static void getServiceByID(String serviceID, final GetOneCallback callback) {
        HubUser user = HubUser.current();
        if (user == null) {
            Log.d(Tag, "getServiceByID user is null");
            if (callback != null) {
                callback.onServiceLoaded(null);
            }
            return;
        }
        // Unlike getMyService, nothing filters on status here, so a document with status -1 is
        // still returned.
        HubDocument.fetch(collection, serviceID, new HubHandler<HubDocument>() {


            @Override
            public void handle(HubResult<HubDocument> result) {
                Log.i(Tag, "getServiceByID res.isSuccess()=" + result.isSuccess());
                if (result.isSuccess()) {
                    HubDocument hubDocument = result.value();
                    if (hubDocument != null) {
                        PTTimeService timeService = new PTTimeService();
                        Log.i(Tag, "getServiceByID hubDocument=" + hubDocument.toJson().toString());
                        timeService.parse(hubDocument);
                        if (callback != null) {
                            callback.onServiceLoaded(timeService);
                        }
                    } else if (callback != null) {
                        callback.onServiceLoaded(null);
                    }
                } else {
                    Log.e(Tag, "getServiceByID Error", result.error());
                    if (callback != null) {
                        callback.onServiceLoaded(null);
                    }
                    TimeApplication.handleHubException(result.error());
                }
            }
        });
    }

    // 查找TimeService  别人的服务
    public interface GetTimeProfileCallback {
        public void onProfilesLoaded(List<PTProfile> profiles);
    }


    /**
     * Results are built with PTProfile.parseForTimeService, so callers receive profiles, not
     * PTTimeService objects. The where clause gives lng and lat as the centre of the backend's
     * distance query. offset is a multiple of limit: it asks for page offset / limit.
     */
    public static void getService(double longitude, double latitude, int offset, int limit, final GetTimeProfileCallback callback) {

        HubUser user = HubUser.current();
        if (user == null) {
            Log.d(Tag, "getService user is null");
            if (callback != null) {
                callback.onProfilesLoaded(null);
            }
            return;
        }
        // offset / limit is integer division. Offset 40 with limit 20 asks for page 2, and offset
        // 30 with limit 20 truncates to page 1, the same as offset 20. A limit of 0 throws
        // ArithmeticException before the query is sent.
        HubDocument.fetchAll(collection, HubQuery.builder()
                .where("lng = ? and lat = ?")
                .whereParams(longitude, latitude)
                .pagination(offset / limit, limit)
                .criteria(),
                new HubHandler<List<HubDocument>>() {


                    @Override
                    public void handle(HubResult<List<HubDocument>> res) {
                        Log.d(Tag, "getService res.isSuccess=" + res.isSuccess());
                        if (res.isSuccess()) {
                            List<HubDocument> list = res.value();
                            // Empty results come back as null, like failures, so callers cannot
                            // tell an empty page from an error.
                            if (list != null && list.size() > 0) {
                                Log.d(Tag, "getService list.size=" + list.size());
                                List<PTProfile> outList = new ArrayList<PTProfile>();
                                for (HubDocument doc : list) {
                                    if (doc != null) {
                                        Log.d(Tag, "getService Doc: " + doc.toString());
                                        Log.d(Tag, "getService Doc.JSON=" + doc.toJson().toString());
                                        PTProfile profile = new PTProfile();
                                        profile.parseForTimeService(doc);
                                        outList.add(profile);
                                    }
                                }
                                if (callback != null) {
                                    callback.onProfilesLoaded(outList);
                                }
                            } else {
                                Log.d(Tag, "getService list = null");
                                if (callback != null) {
                                    callback.onProfilesLoaded(null);
                                }
                            }
                        } else {
                            Log.e(Tag, "getService Error", res.error());
                            if (callback != null) {
                                callback.onProfilesLoaded(null);
                            }
                            TimeApplication.handleHubException(res.error());
                        }
                    }

                });
    }


    /**
     * Matches on the stored "u" field, not on the document author. The callback gets null without
     * any query when no one is logged in or userID is null or empty, and also when the result is
     * empty or the query fails. latestFirst orders by "ts" newest first, and offset is a multiple
     * of limit, as in getService.
     */
    public static void getServiceByUserID(String userID, boolean latestFirst, int offset, int limit, final GetCallback callback) {
        HubUser user = HubUser.current();
        if (user == null) {
            Log.d(Tag, "getMyService user is null");
            if (callback != null) {
                callback.onServicesLoaded(null);
            }
            return;
        }
        if (userID == null || userID.length() <= 0) {
            Log.d(Tag, "getMyService user is null");
            if (callback != null) {
                callback.onServicesLoaded(null);
            }
            return;
        }
        // Same paging arithmetic as getService, so a limit of 0 throws here too, after the user
        // and userID checks.
        HubDocument.fetchAll(collection,
                HubQuery.builder().orderBy(KeyTimestamp + (latestFirst ? " desc" : "")).pagination(offset / limit, limit)
                        .where("u = ?").whereParams(userID).criteria(),
                new HubHandler<List<HubDocument>>() {

                    @Override
                    public void handle(HubResult<List<HubDocument>> res) {
                        Log.d(Tag, "getServiceByUserID res.isSuccess=" + res.isSuccess());
                        if (res.isSuccess()) {
                            List<HubDocument> list = res.value();
                            if (list != null && list.size() > 0) {
                                Log.d(Tag, "getServiceByUserID list.size=" + list.size());
                                List<PTTimeService> outList = new ArrayList<PTTimeService>();
                                for (HubDocument doc : list) {
                                    // Each entry is logged before the null check, so a null entry
                                    // logs as "null" and is then skipped.
                                    Log.d(Tag, "getServiceByUserID Doc: " + doc);
                                    if (doc != null) {
                                        PTTimeService service = new PTTimeService();
                                        service.parse(doc);
                                        outList.add(service);
                                    }
                                }
                                if (callback != null) {
                                    callback.onServicesLoaded(outList);
                                }
                            } else {
                                Log.d(Tag, "getServiceByUserID list = null");
                                if (callback != null) {
                                    callback.onServicesLoaded(null);
                                }
                            }
                        } else {
                            Log.e(Tag, "getServiceByUserID Error", res.error());
                            if (callback != null) {
                                callback.onServicesLoaded(null);
                            }
                            TimeApplication.handleHubException(res.error());
                        }
                    }

                });
    }

}
