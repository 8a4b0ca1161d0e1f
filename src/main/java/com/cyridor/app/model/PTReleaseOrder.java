/*
 * Holds one task order as a flat Java bean and converts it to and from documents in the backend's
 * task collection. parse copies the keys present in a HubDocument into the fields, and
 * saveInternal writes the fields back into a document and saves it. save decides whether that
 * document is a new one or the stored copy fetched by id. The static getters run queries, turn
 * each returned document into a new instance through parse, and report through GetCallback,
 * passing null rather than an empty list when nothing comes back. Every backend result arrives
 * asynchronously in a HubHandler callback.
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * 订单的Model对象，内部实现了订单的获取和保存
 */

public class PTReleaseOrder implements Serializable {
    /**
     * Order status values stored under key s; getStringState maps each of these six values to a
     * label. CMP_ORDER is public so callers can compare against it, while the others are private.
     */
    public static final int CMP_ORDER = 1;//竞选中

    private static final int CANCELLED = -1;//已取消
    private static final int OUTOFDATA = -2;//已过期
    private static final int FINISHED = 10;//已完成
    private static final int EXCUTORING = 2;//执行中
    private static final int WAIT_PAY = 0;//待付款
    /**
     * Document key for the payment password; saveInternal writes it only when non-empty, and parse
     * reads it back into PayPassword.
     */
    public static final String KeyPayPassword = "pwd";
    /**
     * Key of the candidate array; every element must carry uid, oid, avator, nickname and gender
     * for parse to keep the list.
     */
    private static final String KeyCandidate = "cs";
    /**
     * Key of a distance value that parse reads but saveInternal never writes, so it only comes
     * from stored or query-result documents.
     */
    private static final String KeyDistance = "dis";
    /**
     * Name of the collection that every fetch and save in this class targets.
     */
    public static final String collection = "task";
    private static String TAG = "PTReleaseOrder";
    /**
     * Log tag passed to every log call below.
     */
    static String Tag = "PTReleaseOrder";
    /**
     * Short keys under which each field is stored in a task document; parse and saveInternal must
     * agree on them, so renaming one stops documents already stored from being read back into that
     * field.
     */
    private static String KeyID = "id";
    private static String KeyUid = "uid";
    private static String KeyNickname = "nickname";
    private static String KeyAvator = "avator";
    private static String KeyTaskName = "t";
    private static String KeyTaskDec = "d";
    private static String KeyImageList = "i";
    private static String KeyOnline = "ol";
    private static String KeyVedio = "video";
    private static String KeyAudio = "audio";
    private static String KeyPeopleNum = "p_num";
    private static String KeyFee = "fee";
    private static String KeyTotleFee = "total_fee";
    private static String KeyShowTime = "exp_ts";
    private static String KeyDeadLine = "end_ts";
    private static String KeyCreateTime = "ts";
    /**
     * Names a nested object with lat and lng numbers rather than two top-level keys.
     */
    private static String KeyLatLng = "l";
    private static String KeyAddress = "loc";
    /**
     * Names a nested object with arrays g, u, n, r and tag plus a boolean map; parse and
     * saveInternal show which field each one fills.
     */
    private static String KeyTagJs = "to";
    private static String KeyStatus = "s";
    private static String KeyCategory = "cat";
    private static String KeyTagType = "tgt";
    private static String KeyPayStatus = "pay_status";

    private String id;
    private String uid;
    private String nickName;
    private String avator;
    private String taskName;
    private int onLine;
    private String taskDec;
    private String audio_url;
    private String audio_length;
    private String vedio_url;
    private String vedio_img_url;
    private String vedio_length;
    /**
     * Holds image URLs only; in the document each URL sits in its own object under a url key.
     */
    private ArrayList<String> imageList;
    private int taskType;
    private int tagType;
    private int peopleNum;
    private double fee;
    private double total_fee;
    private long showTime;
    private long deadLineTime;
    private long createTime;
    private double lat;
    private double lng;
    private String address;
    private ArrayList<String> arr_group;
    private ArrayList<String> arr_user;
    /**
     * Each map has keys id and tag; in the document the tag text is stored under t.
     */
    private ArrayList<Map<String, String>> arr_tag;
    /**
     * Read from and written to the map flag inside the to object.
     */
    private boolean isMap;
    private int orderStatus;
    private int payStatus;
    /**
     * Filled from array n of the to object and written back there.
     */
    private ArrayList<String> arr_Nearby;
    private String PayPassword;
    /**
     * Set only by parse, from dis.
     */
    private double distance;
    /**
     * Each map holds userId, avator, nickname, oid and gender as strings; gender is read with
     * get().toString(), so a non-string value is also accepted.
     */
    private List<HashMap<String, String>> candidate;

    public String getRed_id() {
        return red_id;
    }

    public void setRed_id(String red_id) {
        this.red_id = red_id;
    }

    /**
     * A single id taken from the first element of array r in the to object. saveInternal writes it
     * back as a one-element r array, or as an empty array when red_id is null or has no
     * characters.
     */
    private String red_id;


    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getNickName() {
        return nickName;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public String getAvator() {
        return avator;
    }

    public void setAvator(String avator) {
        this.avator = avator;
    }

    public String getTaskName() {
        return taskName;
    }

    public void setTaskName(String taskName) {
        this.taskName = taskName;
    }

    public int getOnLine() {
        return onLine;
    }

    public void setOnLine(int onLine) {
        this.onLine = onLine;
    }

    public String getTaskDec() {
        return taskDec;
    }

    public void setTaskDec(String taskDec) {
        this.taskDec = taskDec;
    }

    public String getAudio_url() {
        return audio_url;
    }

    public void setAudio_url(String audio_url) {
        this.audio_url = audio_url;
    }

    public String getAudio_length() {
        return audio_length;
    }

    public void setAudio_length(String audio_length) {
        this.audio_length = audio_length;
    }

    public String getVedio_url() {
        return vedio_url;
    }

    public void setVedio_url(String vedio_url) {
        this.vedio_url = vedio_url;
    }

    public String getVedio_img_url() {
        return vedio_img_url;
    }

    public void setVedio_img_url(String vedio_img_url) {
        this.vedio_img_url = vedio_img_url;
    }

    public String getVedio_length() {
        return vedio_length;
    }

    public void setVedio_length(String vedio_length) {
        this.vedio_length = vedio_length;
    }

    public ArrayList<String> getImageList() {
        return imageList;
    }

    public void setImageList(ArrayList<String> imageList) {
        this.imageList = imageList;
    }

    public int getTaskType() {
        return taskType;
    }

    public void setTaskType(int taskType) {
        this.taskType = taskType;
    }

    public int getTagType() {
        return tagType;
    }

    public void setTagType(int tagType) {
        this.tagType = tagType;
    }

    public int getPeopleNum() {
        return peopleNum;
    }

    public void setPeopleNum(int peopleNum) {
        this.peopleNum = peopleNum;
    }

    public double getFee() {
        return fee;
    }

    public void setFee(double fee) {
        this.fee = fee;
    }

    public double getTotal_fee() {
        return total_fee;
    }

    public void setTotal_fee(double total_fee) {
        this.total_fee = total_fee;
    }

    public long getShowTime() {
        return showTime;
    }

    public void setShowTime(long showTime) {
        this.showTime = showTime;
    }

    public long getDeadLineTime() {
        return deadLineTime;
    }

    public void setDeadLineTime(long deadLineTime) {
        this.deadLineTime = deadLineTime;
    }

    public long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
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

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public ArrayList<String> getArr_group() {
        return arr_group;
    }

    public void setArr_group(ArrayList<String> arr_group) {
        this.arr_group = arr_group;
    }

    public ArrayList<String> getArr_user() {
        return arr_user;
    }

    public void setArr_user(ArrayList<String> arr_user) {
        this.arr_user = arr_user;
    }

    public ArrayList<Map<String, String>> getArr_tag() {
        return arr_tag;
    }

    public void setArr_tag(ArrayList<Map<String, String>> arr_tag) {
        this.arr_tag = arr_tag;
    }

    public boolean isMap() {
        return isMap;
    }

    public void setMap(boolean map) {
        isMap = map;
    }

    public int getOrderStatus() {
        return orderStatus;
    }

    public void setOrderStatus(int orderStatus) {
        this.orderStatus = orderStatus;
    }

    public int getPayStatus() {
        return payStatus;
    }

    public void setPayStatus(int payStatus) {
        this.payStatus = payStatus;
    }

    public ArrayList<String> getArr_Nearby() {
        return arr_Nearby;
    }

    public void setArr_Nearby(ArrayList<String> arr_Nearby) {
        this.arr_Nearby = arr_Nearby;
    }

    public String getPayPassword() {
        return PayPassword;
    }

    public void setPayPassword(String payPassword) {
        PayPassword = payPassword;
    }

    public double getDistance() {
        return distance;
    }

    public void setDistance(double distance) {
        this.distance = distance;
    }

    public List<HashMap<String, String>> getCandidate() {
        return candidate;
    }

    public void setCandidate(List<HashMap<String, String>> candidate) {
        this.candidate = candidate;
    }

    @Override
    public String toString() {
        return "PTReleaseOrder{" +
                "id='" + id + '\'' +
                ", uid='" + uid + '\'' +
                ", nickName='" + nickName + '\'' +
                ", avator='" + avator + '\'' +
                ", taskName='" + taskName + '\'' +
                ", onLine=" + onLine +
                ", taskDec='" + taskDec + '\'' +
                ", audio_url='" + audio_url + '\'' +
                ", audio_length='" + audio_length + '\'' +
                ", vedio_url='" + vedio_url + '\'' +
                ", vedio_img_url='" + vedio_img_url + '\'' +
                ", vedio_length='" + vedio_length + '\'' +
                ", imageList=" + imageList +
                ", taskType=" + taskType +
                ", tagType=" + tagType +
                ", peopleNum=" + peopleNum +
                ", fee=" + fee +
                ", total_fee=" + total_fee +
                ", showTime=" + showTime +
                ", deadLineTime=" + deadLineTime +
                ", createTime=" + createTime +
                ", lat=" + lat +
                ", lng=" + lng +
                ", address='" + address + '\'' +
                ", arr_group=" + arr_group +
                ", arr_user=" + arr_user +
                ", arr_tag=" + arr_tag +
                ", isMap=" + isMap +
                ", orderStatus=" + orderStatus +
                ", payStatus=" + payStatus +
                ", arr_Nearby=" + arr_Nearby +
                ", PayPassword='" + PayPassword + '\'' +
                ", distance=" + distance +
                ", candidate=" + candidate +
                ", red_id='" + red_id + '\'' +
                '}';
    }

    /**
     * Copies each key present in doc into the matching field and leaves fields for absent keys
     * untouched, so calling it on a reused instance can mix old and new values. Any exception is
     * printed and swallowed; fields set before that point keep their new values and the rest stay
     * as they were.
     */
    public void parse(HubDocument doc) {
        try {
            if (doc != null) {
                // The document's own id wins; the id key is consulted only when that id is null or
                // empty.
                setId(doc.getId());
                //文档没有id时用id字段
                if (id == null || id.length() == 0) {
                    if (doc.contains(KeyID)) {
                        setId(doc.getString(KeyID, null));
                    }
                }

                if (doc.contains(KeyDistance)) {
                    setDistance(doc.getDouble(KeyDistance));
                }

                if (doc.contains(KeyUid)) {
                    setUid(doc.getString(KeyUid, null));
                }
                if (doc.contains(KeyNickname)) {
                    setNickName(doc.getString(KeyNickname, null));
                }
                if (doc.contains(KeyAvator)) {
                    setAvator(doc.getString(KeyAvator, null));
                }
                if (doc.contains(KeyTaskName)) {
                    setTaskName(doc.getString(KeyTaskName, null));
                }
                if (doc.contains(KeyTaskDec)) {
                    setTaskDec(doc.getString(KeyTaskDec, null));
                }
                if (doc.contains(KeyOnline)) {
                    setOnLine(doc.getInt(KeyOnline));
                }

                // Audio and video are nested objects; a present key whose object is null leaves
                // the media fields unchanged.
                if (doc.contains((KeyAudio))) {
                    JsonObject jsonAudio = doc.getObject(KeyAudio);
                    if (jsonAudio != null) {
                        setAudio_url(jsonAudio.getString("url"));
                        setAudio_length(jsonAudio.getString("len"));
                    }
                }

                // An empty image array leaves imageList as it was instead of setting an empty
                // list.
                if (doc.contains(KeyImageList)) {
                    JsonArray jsonArray = doc.getArray(KeyImageList);
                    if (jsonArray != null && jsonArray.size() > 0) {
                        ArrayList<String> imageList = new ArrayList<>();
                        for (int j = 0; j < jsonArray.size(); j++) {
                            JsonObject jsonImage = jsonArray.getObject(j);
                            imageList.add(jsonImage.getString("url"));
                        }
                        setImageList(imageList);
                    }
                }

                if (doc.contains(KeyVedio)) {
                    JsonObject jsonVedio = doc.getObject(KeyVedio);
                    if (jsonVedio != null) {
                        setVedio_img_url(jsonVedio.getString("ss_url"));
                        setVedio_url(jsonVedio.getString("url"));
                        setVedio_length(jsonVedio.getString("len"));
                    }
                }
                // cat holds the task type; getPublishOrderMessageList filters on the value 0.
                if (doc.contains(KeyCategory)) {
                    setTaskType(doc.getInt(KeyCategory));
                }
                if (doc.contains(KeyTagType)) {
                    setTagType(doc.getInt(KeyTagType));
                }
                if (doc.contains(KeyPeopleNum)) {
                    setPeopleNum(doc.getInt(KeyPeopleNum));
                }
                if (doc.contains(KeyFee)) {
                    setFee(doc.getDouble(KeyFee));
                }
                if (doc.contains(KeyTotleFee)) {
                    setTotal_fee(doc.getDouble(KeyTotleFee));
                }
                // All three timestamps are read as longs; saveInternal writes exp_ts and end_ts
                // but not ts.
                if (doc.contains(KeyShowTime)) {
                    setShowTime(doc.getLong(KeyShowTime));
                }
                if (doc.contains((KeyDeadLine))) {
                    setDeadLineTime(doc.getLong(KeyDeadLine));
                }
                if (doc.contains((KeyCreateTime))) {
                    setCreateTime(doc.getLong(KeyCreateTime));
                }
                if (doc.contains(KeyLatLng)) {
                    JsonObject jsonLatLng = doc.getObject(KeyLatLng);
                    if (jsonLatLng != null) {
                        setLat(jsonLatLng.getDouble("lat"));
                        setLng(jsonLatLng.getDouble("lng"));
                    }
                }
                if (doc.contains(KeyAddress)) {
                    setAddress(doc.getString(KeyAddress));
                }
                // Each array in the to object becomes a new list; for group, nearby, user and tag,
                // a missing or empty array gives an empty list, not null.
                if (doc.contains(KeyTagJs)) {
                    JsonObject jsonTo = doc.getObject(KeyTagJs);
                    if (jsonTo != null) {
                        JsonArray jsonArrayG = jsonTo.getArray("g");
                        ArrayList<String> arrayListG = new ArrayList<>();
                        if (jsonArrayG != null && jsonArrayG.size() > 0) {
                            for (int ip = 0; ip < jsonArrayG.size(); ip++) {
                                arrayListG.add(jsonArrayG.getString(ip));
                            }
                        }
                        setArr_group(arrayListG);
                        JsonArray jsonArrayR = jsonTo.getArray("r");
                        // red_id becomes the first element of r, so r = [a, b] gives a; a missing
                        // or empty r sets it to null.
                        if (jsonArrayR != null && jsonArrayR.size() > 0) {

                            for (int ipr = 0; ipr < jsonArrayR.size(); ipr++) {
                                setRed_id(jsonArrayR.getString(0));
                            }
                        } else {
                            setRed_id(null);
                        }
                        JsonArray jsonArrayN = jsonTo.getArray("n");
                        ArrayList<String> arrayListN = new ArrayList<>();
                        if (jsonArrayN != null && jsonArrayN.size() > 0) {
                            for (int ipn = 0; ipn < jsonArrayN.size(); ipn++) {
                                arrayListN.add(jsonArrayN.getString(ipn));
                            }
                        }
                        setArr_Nearby(arrayListN);

                        JsonArray jsonArrayU = jsonTo.getArray("u");
                        ArrayList<String> arrayListU = new ArrayList<>();
                        if (jsonArrayU != null && jsonArrayU.size() > 0) {
                            for (int ip = 0; ip < jsonArrayU.size(); ip++) {
                                arrayListU.add(jsonArrayU.getString(ip));
                            }
                        }
                        setArr_user(arrayListU);

                        // Tag entries are renamed from t to tag in each map, which is the key
                        // saveInternal reads when writing them back.
                        JsonArray jsonArrayT = jsonTo.getArray("tag");
                        ArrayList<Map<String, String>> arrayList = new ArrayList<>();
                        if (jsonArrayT != null && jsonArrayT.size() > 0) {
                            for (int ipi = 0; ipi < jsonArrayT.size(); ipi++) {
                                Map<String, String> map = new HashMap<>();
                                map.put("id", jsonArrayT.getObject(ipi).getString("id"));
                                map.put("tag", jsonArrayT.getObject(ipi).getString("t"));
                                arrayList.add(map);
                            }
                        }
                        setArr_tag(arrayList);
                        setMap(jsonTo.getBoolean("map"));
                    }
                }

                if (doc.contains(KeyPayStatus)) {
                    setPayStatus(doc.getInt(KeyPayStatus));
                }
                if (doc.contains(KeyStatus)) {
                    setOrderStatus(doc.getInt(KeyStatus));
                }
                if (doc.contains(KeyPayPassword)) {
                    String ppw = doc.getString(KeyPayPassword, null);
                    setPayPassword(ppw);
                }

                // Each element is reparsed through org.json, whose getString throws when a key is
                // missing. That throw ends parse before setCandidate, so candidate keeps its
                // previous value. The key is the last one handled, so all other fields are already
                // set by then.
                if (doc.contains(KeyCandidate)) {
                    List<HashMap<String, String>> candidate = new ArrayList<>();
                    JsonArray jsonC = doc.getArray(KeyCandidate);
                    // A present but null array still sets an empty candidate list.
                    if (jsonC != null) {
                        for (int i = 0; i < jsonC.size(); i++) {
                            HashMap<String, String> map = new HashMap<>();
                            JsonObject json = jsonC.getObject(i);

                            JSONObject can_json = new JSONObject(json.toString());
                            String uid = can_json.getString("uid");
                            String oid = can_json.getString("oid");
                            String avator = can_json.getString("avator");
                            String nickname = can_json.getString("nickname");
                            String gender = can_json.get("gender").toString();

                            // The document's uid is stored under userId here, while the other keys
                            // keep their document names.
                            map.put("userId", uid);
                            map.put("avator", avator);
                            map.put("nickname", nickname);
                            map.put("oid", oid);
                            map.put("gender", String.valueOf(gender));
                            candidate.add(map);
                        }
                    }
                    setCandidate(candidate);
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes this order, creating a document when id is null and otherwise updating the stored
     * copy, so keys this class does not write are kept. The outcome reaches send exactly once:
     * true with the stored id, or false with an empty id when no user is signed in, the fetch
     * fails or the save fails.
     */
    public void save(SendCallback send) {
        HubUser user = HubUser.current();
        // Without a signed-in user nothing is sent to the backend.
        if (user == null) {
            Log.e(Tag, "save user is null");
            if (send != null) {
                String orderId = "";
                send.onResult(false, orderId);
            }
        } else if (getId() == null) {
            saveInternal(null, send);
        } else {
            // Fetching first means saveInternal puts values onto the existing document rather than
            // writing a new one.
            HubDocument.fetch(collection, getId(), new HubHandler<HubDocument>() {
                @Override
                public void handle(HubResult<HubDocument> hubResult) {
                    if (hubResult.isSuccess()) {
                        HubDocument doc = hubResult.value();
                        if (doc != null) {
                            Log.d(Tag, "save fetch" + doc);
                            saveInternal(doc, send);
                        } else {
                            Log.d(Tag, "save fetch is null");
                            saveInternal(null, send);
                        }
                    } else {
                        // send is told about the failure before the error goes to the
                        // application's shared handler.
                        Log.e(Tag, "save fetch Error", hubResult.error());
                        if (send != null) {
                            send.onResult(false, "");
                        }
                        TimeApplication.handleHubException(hubResult.error());
                    }
                }
            });
        }
    }

    /**
     * Fills doc from the fields and saves it with read access for the anonymous role; a null doc
     * is replaced by a new document in the collection. uid, nickname, avator, ts, dis and cs are
     * never put here. On a fetched document they keep their stored values, and on a new one they
     * are absent. Calling this directly skips the signed-in check done in save.
     */
    public void saveInternal(HubDocument doc, final SendCallback send) {
        if (doc == null) {
            doc = new HubDocument(collection);
            Log.i(Tag, "saveInternal  doc: " + doc.toJson().toString());
        }
        doc.put(KeyTaskName, getTaskName());
        doc.put(KeyOnline, getOnLine());
        doc.put(KeyTaskDec, getTaskDec());
        // Audio and video are put only when their URL is set; on a fetched document an older audio
        // or video object then stays in place.
        if (getAudio_url() != null) {
            JsonObject jsonAudio = new JsonObject();
            jsonAudio.put("url", getAudio_url());
            jsonAudio.put("len", getAudio_length());
            doc.put(KeyAudio, jsonAudio);
        }

        // The image array is always written, empty when there are no images, so a save removes
        // images that are no longer in imageList.
        JsonArray jsonArrayImage = new JsonArray();
        if (getImageList() != null && getImageList().size() > 0) {
            for (int i = 0; i < getImageList().size(); i++) {
                JsonObject imageObject = new JsonObject();
                imageObject.put("url", getImageList().get(i));
                jsonArrayImage.add(imageObject);
            }
        }
        doc.put(KeyImageList, jsonArrayImage);

        if (getVedio_url() != null) {
            JsonObject jsonVedio = new JsonObject();
            jsonVedio.put("url", getVedio_url());
            jsonVedio.put("ss_url", getVedio_img_url());
            jsonVedio.put("len", getVedio_length() + "");
            doc.put(KeyVedio, jsonVedio);
        }

        // Numeric fields are always written, so an unset fee, count or timestamp is stored as 0.
        doc.put(KeyCategory, getTaskType());
        doc.put(KeyTagType, getTagType());
        doc.put(KeyPeopleNum, getPeopleNum());
        doc.put(KeyFee, getFee());
        doc.put(KeyTotleFee, getTotal_fee());
        doc.put(KeyShowTime, getShowTime());
        doc.put(KeyDeadLine, getDeadLineTime());
        // lat and lng are primitives that default to 0, so an order whose location was never set
        // is stored at 0,0.
        JsonObject jsonObject = new JsonObject();
        jsonObject.put("lat", getLat());
        jsonObject.put("lng", getLng());
        doc.put(KeyLatLng, jsonObject);

        doc.put(KeyAddress, getAddress());


        // The to object is rebuilt on every save: g from arr_group, u from arr_user, n from
        // arr_Nearby, r from red_id and tag from arr_tag. Each array is empty when its source is
        // null or empty, so it replaces whatever the fetched document held.
        JsonObject jsonObject1 = new JsonObject();
        JsonArray jsonObject12 = new JsonArray();
        JsonArray jsonObject13 = new JsonArray();
        JsonArray jsonObject14 = new JsonArray();
        JsonArray jsonObject15 = new JsonArray();
        JsonArray jsonObject16 = new JsonArray();
        if (getArr_group() != null && getArr_group().size() > 0) {
            for (int ig = 0; ig < getArr_group().size(); ig++) {
                jsonObject12.add(getArr_group().get(ig));
            }
        }
        // r holds at most one id: red_id x writes [x], and a null or zero-length red_id writes an
        // empty array.
        if (getRed_id() != null && !"".equals(getRed_id())) {
            jsonObject16.add(getRed_id());
        }

        if (getArr_Nearby() != null && getArr_Nearby().size() > 0) {
            for (int ig = 0; ig < getArr_Nearby().size(); ig++) {
                jsonObject14.add(getArr_Nearby().get(ig));
            }
        }
        if (getArr_user() != null && getArr_user().size() > 0) {
            for (int ip = 0; ip < getArr_user().size(); ip++) {
                jsonObject13.add(getArr_user().get(ip));
            }
        }
        // Map key tag is written back as t, the reverse of the rename in parse.
        if (getArr_tag() != null && getArr_tag().size() > 0) {
            for (int it = 0; it < getArr_tag().size(); it++) {
                JsonObject jsonT = new JsonObject();
                jsonT.put("id", getArr_tag().get(it).get("id"));
                jsonT.put("t", getArr_tag().get(it).get("tag"));
                jsonObject15.add(jsonT);
            }
        }
        jsonObject1.put("g", jsonObject12);
        jsonObject1.put("u", jsonObject13);
        jsonObject1.put("tag", jsonObject15);
        jsonObject1.put("n", jsonObject14);
        jsonObject1.put("r", jsonObject16);
        jsonObject1.put("map", isMap());
        doc.put(KeyTagJs, jsonObject1);

        doc.put(KeyPayStatus, getPayStatus());
        doc.put(KeyStatus, getOrderStatus());
        // A password that is null or has no characters is skipped, so a password already stored on
        // a fetched document is kept.
        if (getPayPassword() != null && !"".equals(getPayPassword())) {
            doc.put(KeyPayPassword, getPayPassword());
        }
        // Only read access for the anonymous role is set here.
        HubACL acl = HubACL.grantRole("anonymous", Grant.READ);
        doc.save(SaveMode.IGNORE_VERSION, acl, new HubHandler<HubDocument>() {
            @Override
            public void handle(HubResult<HubDocument> hubResult) {
                Log.d(Tag, "saveInternal.isSuccess=" + hubResult.isSuccess());
                if (hubResult.isSuccess()) {
                    HubDocument doc = hubResult.value();
                    // Storing the returned id makes a later save fetch and update this document
                    // instead of creating another.
                    setId(doc.getId());
                    Log.d(Tag, "saveInternal: " + hubResult.value());
                    if (send != null) {
                        String orderId = doc.getId();
                        send.onResult(true, orderId);
                    }
                } else {
                    Log.d(Tag, "saveInternal.error=" + hubResult.error());
                    TimeApplication.handleHubException(hubResult.error());
                    if (send != null) {
                        String orderId = "";
                        send.onResult(false, orderId);
                    }
                }
            }
        });
    }


    /**
     * Fetches one page of orders around a point for the signed-in user and parses each into a new
     * instance. lng and lat are bound as query parameters, while distance is appended to the where
     * text. For distance 5 the clause reads lng = ? and lat = ? & distance = 5.0; zero or a
     * negative value takes the default branch. Without a user the callback gets onSuccess(null)
     * and no query is made.
     */
    public static void getOrder(double lng, double lat, int page, int size, double distance, final GetCallback callback) {
        Log.i(Tag, "dis     " + distance);
        HubUser user = HubUser.current();

        if (user == null) {
            Log.d(Tag, "getOrder user is null");
            if (callback != null) {
                callback.onSuccess(null);
            }
        } else {
            // 未指定距离时默认查询3.0范围内
            HubDocument.fetchAll(collection, distance > 0
                    ? HubQuery.builder().pagination(page, size).where("lng = ? and lat = ?" + " & distance = " + distance).whereParams(lng, lat).criteria()
                    : HubQuery.builder().pagination(page, size).where("lng = ? and lat = ?" + " & distance = 3.0").whereParams(lng, lat).criteria(),
                    new HubHandler<List<HubDocument>>() {
                @Override
                public void handle(HubResult<List<HubDocument>> res) {
                    Log.d(Tag, "getOrder res.isSuccess=" + res.isSuccess());
                    if (res.isSuccess()) {
                        List<HubDocument> list = res.value();
                        if (list != null && list.size() > 0) {
                            Log.d(Tag, "getOrder list.size=" + list.size());

                            ArrayList<PTReleaseOrder> arr = new ArrayList<>();
                            for (HubDocument mDoc : list) {
                                Log.d(Tag, "getOrder Doc: " + mDoc.toString());
                                if (mDoc != null) {
                                    Log.d(Tag, "getOrder Doc.JSON=" + mDoc.toJson().toString());
                                    PTReleaseOrder mOrder = new PTReleaseOrder();
                                    mOrder.parse(mDoc);
                                    arr.add(mOrder);

                                }
                            }
                            if (callback != null) {
                                callback.onSuccess(arr);
                            }
                        } else {
                            // An empty page is reported as onSuccess(null), not as an empty list.
                            Log.d(Tag, "getProjects list = null");
                            if (callback != null) {
                                callback.onSuccess(null);
                            }
                        }
                    } else {
                        Log.e(Tag, "getOrder Error", res.error());
                        if (callback != null) {
                            // Errors always report code 0; the actual error goes only to the log
                            // and the shared handler.
                            callback.onError(0);
                        }
                        TimeApplication.handleHubException(res.error());
                    }
                }
            });

        }
    }

    /**
     * Maps a status value to its display label; any other value, such as 3, returns null.
     */
    public static String getStringState(int state) {
        String s = null;
        switch (state) {
            case CANCELLED:
                s = "已取消";
                break;
            case WAIT_PAY:
                s = "待付款";
                break;
            case EXCUTORING:
                s = "执行中";
                break;
            case OUTOFDATA:
                s = "已过期";
                break;
            case FINISHED:
                s = "已完成";
                break;
            case CMP_ORDER:
                s = "竞选中";
                break;
        }
        return s;
    }

    /**
     * onSuccess receives null when there is no user or no result, and otherwise a list of parsed
     * orders. Every method in this class calls onError with 0.
     */
    public interface GetCallback {
        void onSuccess(ArrayList<PTReleaseOrder> orders);

        void onError(int code);
    }

    /**
     * Fetches one order by document id without checking for a signed-in user. A found document is
     * delivered as a one-element list, and a successful fetch with no document gives
     * onSuccess(null).
     */
    public static void getCmpOrderByID(String id, final GetCallback callback) {
        HubDocument.fetch(collection, id, new HubHandler<HubDocument>() {
            @Override
            public void handle(HubResult<HubDocument> res) {
                if (res.isSuccess()) {
                    HubDocument document = res.value();
                    ArrayList<PTReleaseOrder> arr = new ArrayList<>();
                    if (document != null) {
                        PTReleaseOrder order = new PTReleaseOrder();
                        order.parse(document);
                        arr.add(order);
                        if (callback != null) {
                            callback.onSuccess(arr);
                        }
                    } else {
                        if (callback != null) {
                            callback.onSuccess(null);
                        }
                    }

                } else {

                    if (callback != null) {
                        callback.onError(0);
                    }
                    TimeApplication.handleHubException(res.error());
                }
            }

        });

    }


    /**
     * Runs a paged query, newest first by _creation_date, whose where clause is the status string
     * passed in unchanged, so the caller supplies the whole filter expression.
     */
    public static void getOrderByStatus(String status, int page, int count, final GetCallback callback) {
        HubUser user = HubUser.current();

        if (user == null) {
            Log.d(Tag, "getOrderByStatus Orderlist is null");
            if (callback != null) {
                callback.onSuccess(null);
            }
        } else {
            HubDocument.fetchAll(collection, HubQuery.builder()
                    .pagination(page, count)
                    .where(status)
                    .orderBy("_creation_date desc")
                    .criteria(), new HubHandler<List<HubDocument>>() {
                @Override
                public void handle(HubResult<List<HubDocument>> res) {
                    Log.d(Tag, "getOrderByStatus res.isSuccess=" + res.isSuccess());
                    if (res.isSuccess()) {
                        List<HubDocument> list = res.value();
                        // Follows the same rules as getOrder: an empty page gives onSuccess(null)
                        // and a failure gives onError(0).
                        if (list != null && list.size() > 0) {
                            Log.d(Tag, "getOrderByStatus list.size=" + list.size());

                            ArrayList<PTReleaseOrder> arr = new ArrayList<>();
                            for (HubDocument mDoc : list) {
                                Log.d(Tag, "getOrderByStatus Doc: " + mDoc.toString());
                                if (mDoc != null) {
                                    Log.d(Tag, "getOrderByStatus Doc.JSON=" + mDoc.toJson().toString());
                                    PTReleaseOrder mOrder = new PTReleaseOrder();
                                    mOrder.parse(mDoc);
                                    arr.add(mOrder);

                                }
                            }
                            if (callback != null) {
                                callback.onSuccess(arr);
                            }
                        } else {
                            Log.d(Tag, "getOrderByStatus list = null");
                            if (callback != null) {
                                callback.onSuccess(null);
                            }
                        }
                    } else {
                        Log.e(Tag, "getOrderByStatus Error", res.error());
                        if (callback != null) {
                            callback.onError(0);
                        }
                        TimeApplication.handleHubException(res.error());
                    }
                }
            });
        }
    }

    /**
     * id is the stored document id on success and empty on failure.
     */
    public interface SendCallback {
        void onResult(boolean isSuccee, String id);
    }

    public interface SaveCallback {
        void onResult(boolean isSuccee);
    }


    /**
     * Fetches, unpaged and without a user check, every order in category 0 whose cs array has an
     * element at index 0. With the projection below, parse fills only id, taskName, fee, onLine,
     * createTime, candidate and orderStatus, and every other field keeps its default.
     */
    public static void getPublishOrderMessageList(final GetCallback callback) {
        // 只查有候选人的订单，只取列表需要的字段
        HubDocument.fetchAll(collection, HubQuery.builder()
                .where("{\"cs.0\":{$exists: true},\"cat\":0}")
                .projection("id", "t", "fee", "ol", "ts", "cs", "s")
                .criteria(), new HubHandler<List<HubDocument>>() {
            @Override
            public void handle(HubResult<List<HubDocument>> res) {
                // Results are handled as in the other queries: an empty result gives
                // onSuccess(null), and an error gives onError(0) and goes to the shared handler.
                if (res.isSuccess()) {
                    List<HubDocument> list = res.value();
                    if (list != null && list.size() > 0) {
                        Log.d(Tag, "getCmpOrderByStatus list.size=" + list.toString());

                        ArrayList<PTReleaseOrder> arr = new ArrayList<PTReleaseOrder>();
                        for (HubDocument mDoc : list) {
                            PTReleaseOrder mOrder = new PTReleaseOrder();
                            mOrder.parse(mDoc);
                            arr.add(mOrder);

                        }
                        if (callback != null) {
                            callback.onSuccess(arr);
                        }
                    } else {
                        Log.d(Tag, "getCmpOrderByStatus list = null");
                        if (callback != null) {
                            callback.onSuccess(null);
                        }
                    }
                } else {
                    Log.e(Tag, "getCmpOrderByStatus Error", res.error());
                    if (callback != null) {
                        callback.onError(0);
                    }
                    TimeApplication.handleHubException(res.error());
                }
            }
        });

    }
}
