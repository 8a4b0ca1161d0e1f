/*
 * Loads and saves orders. An order is filled through setters or parse. save either creates a
 * document, or first fetches the stored one by id and writes the fields into it, stamping the pay,
 * start, end, refund and update times as the status reaches each stage. Every list getter goes
 * through query, which filters on the current user as buyer or seller, optionally on one status,
 * and sorts newest first. Failures and a missing user are reported as a null list.
 * getStatusStringResource maps a status code to its display text.
 */
package com.cyridor.app.model;

import android.util.Log;

import com.cyridor.app.R;
import com.cyridor.app.TimeApplication;
import com.zenmeza.baas.android.HubDocument;
import com.zenmeza.baas.android.HubHandler;
import com.zenmeza.baas.android.HubQuery;
import com.zenmeza.baas.android.HubResult;
import com.zenmeza.baas.android.HubUser;
import com.zenmeza.baas.android.SaveMode;
import com.zenmeza.baas.android.json.JsonArray;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * 购买时间服务或求助服务生成的订单，内部实现了订单的获取和保存。
 * 状态 s：0 待付款，1 已付款待接单，-1 买家取消，2 已接单，-2 卖家拒单，3 申请取消，-3 同意取消，
 * 4 拒绝取消，5/6 服务开始，-5 取消完成，7 拒绝取消服务继续，8 对方申请取消，-8 同意取消，
 * 9 拒绝取消服务继续，10 服务完成待评价，11 买家申请退款，-11 同意退款，12 卖家拒绝退款，13 已评价。
 * avator、nickname 是服务器给的订单另一方的头像和昵称。自然顺序为下单时间从新到旧。
 */
public class PTOrders implements Serializable, Comparable<PTOrders> {
    private static final String Tag = "PTOrders";
    public static final String collection = "orders";

    /**
     * Field names as stored on the server; parse and saveInternal both use them, so renaming one
     * changes which stored key is read and written.
     */
    private static final String KeyID = "id";
    private static final String KeyBuyer = "buyer";
    private static final String KeySeller = "seller";
    private static final String KeyType = "t";
    private static final String KeyStatus = "s";
    private static final String KeyTag = "tag";
    private static final String KeyPrice = "p";
    private static final String KeyHours = "h";
    private static final String KeyTotalPrice = "tp";
    private static final String KeyTimeStamp = "ts";
    private static final String KeyServiceId = "sid";
    private static final String KeyDescription = "d";
    private static final String KeyAppointmentDay = "ad";
    private static final String KeyAppointmentSection = "as";
    private static final String KeyPayPassword = "pwd";
    private static final String KeyBuyerCancelReason = "buyer_cr";
    private static final String KeySellerRejectReason = "seller_rr";
    private static final String KeyBuyerReason = "buyer_r";
    private static final String KeyBuyerDescription = "buyer_desc";
    private static final String KeyBuyerImage = "buyer_img";
    private static final String KeyBuyerTimeStamp = "buyer_ts";
    private static final String KeySellerReason = "seller_r";
    private static final String KeySellerDescription = "seller_desc";
    private static final String KeySellerImage = "seller_img";
    private static final String KeySellerTimeStamp = "seller_ts";
    private static final String KeyPayTimeStamp = "pay_ts";
    private static final String KeyStartTimeStamp = "start_ts";
    private static final String KeyEndTimeStamp = "end_ts";
    private static final String KeyUpdateTimeStamp = "update_ts";
    private static final String KeyAvator = "avator";
    private static final String KeyNickname = "nickname";

    /**
     * Null until parse or a successful save sets it; save uses it to choose between creating and
     * updating.
     */
    private String id;
    private String buyerId;
    private String sellerId;
    private String type;
    /**
     * Codes are listed in the class comment; saveInternal stamps stage times from this value.
     */
    private int status;
    private String tag;
    private double price;
    private int hours;
    /**
     * Stored as given; nothing here computes it from price and hours.
     */
    private double totalPrice;
    /**
     * Order time in ms; compareTo and every query ("ts desc") order by it.
     */
    private long timeStamp;
    private String helpOrServiceId;
    private String description;
    /**
     * Epoch milliseconds; getAppointmentDay formats it as a date.
     */
    private long appointmentDay;
    /**
     * -1 means no section was chosen; parse falls back to the same value when "as" is missing.
     */
    private int appointmentSection = -1;
    /**
     * Only written when non-empty, so an empty string never clears a stored password.
     */
    private String payPassword;
    private String buyerCancelReason;
    private String sellerRejectReason;
    private String buyerReason;
    private String buyerDescription;
    /**
     * Null when the order has no buyer images; toList keeps that null instead of making an empty
     * list.
     */
    private List<String> buyerImage;
    private long buyerTimeStamp;
    private String sellerReason;
    private String sellerDescription;
    private List<String> sellerImage;
    private long sellerTimeStamp;
    /**
     * Stage times stay 0 until saveInternal stamps them; see there for which status sets which.
     */
    private long orderPayTimeStamp;
    private long startTimeStamp;
    private long endTimeStamp;
    private long updateTimeStamp;
    /**
     * Only read by parse; saveInternal never writes these back.
     */
    private String avator;
    private String nickName;

    /**
     * Receives null on failure or without a user; getOrdersByID gives at most one element.
     */
    public interface GetCallback {
        void getCallback(List<PTOrders> listPTOrders);
    }

    /**
     * Called once per save, with true only after the server accepted the document.
     */
    public interface SaveCallback {
        void saveCallback(boolean success);
    }

    public String getId() {
        return id;
    }

    public String getBuyerId() {
        return buyerId;
    }

    public void setBuyerId(String buyerId) {
        this.buyerId = buyerId;
    }

    public String getSellerId() {
        return sellerId;
    }

    public void setSellerId(String sellerId) {
        this.sellerId = sellerId;
    }

    /** "0" 时间服务，"1" 求助服务。 */
    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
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

    public int getHours() {
        return hours;
    }

    public void setHours(int hours) {
        this.hours = hours;
    }

    public double getTotalPrice() {
        return totalPrice;
    }

    public void setTotalPrice(double totalPrice) {
        this.totalPrice = totalPrice;
    }

    public void setTimeStamp(long timeStamp) {
        this.timeStamp = timeStamp;
    }

    public String getHelpOrServiceId() {
        return helpOrServiceId;
    }

    public void setHelpOrServiceId(String helpOrServiceId) {
        this.helpOrServiceId = helpOrServiceId;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /** 预约日期，格式 "yyyy-MM-dd"。 */
    public String getAppointmentDay() {
        // Builds a new formatter on each call, using the device time zone; an unset day of 0
        // formats as the epoch's date in that zone.
        return new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(new Date(appointmentDay));
    }

    public void setAppointmentDay(long appointmentDay) {
        this.appointmentDay = appointmentDay;
    }

    /** 预约时段：0 上午，1 下午，2 晚上。 */
    public int getAppointmentSection() {
        return appointmentSection;
    }

    public void setAppointmentSection(int appointmentSection) {
        this.appointmentSection = appointmentSection;
    }

    public void setPayPassword(String payPassword) {
        this.payPassword = payPassword;
    }

    public void setBuyerCancelReason(String buyerCancelReason) {
        this.buyerCancelReason = buyerCancelReason;
    }

    public void setSellerRejectReason(String sellerRejectReason) {
        this.sellerRejectReason = sellerRejectReason;
    }

    public String getBuyerReason() {
        return buyerReason;
    }

    public void setBuyerReason(String buyerReason) {
        this.buyerReason = buyerReason;
    }

    public String getBuyerDescription() {
        return buyerDescription;
    }

    public void setBuyerDescription(String buyerDescription) {
        this.buyerDescription = buyerDescription;
    }

    public void setBuyerImage(List<String> buyerImage) {
        this.buyerImage = buyerImage;
    }

    public long getBuyerTimeStamp() {
        return buyerTimeStamp;
    }

    public String getSellerReason() {
        return sellerReason;
    }

    public void setSellerReason(String sellerReason) {
        this.sellerReason = sellerReason;
    }

    public String getSellerDescription() {
        return sellerDescription;
    }

    public void setSellerDescription(String sellerDescription) {
        this.sellerDescription = sellerDescription;
    }

    public void setSellerImage(List<String> sellerImage) {
        this.sellerImage = sellerImage;
    }

    public long getSellerTimeStamp() {
        return sellerTimeStamp;
    }

    public long getOrderPayTimeStamp() {
        return orderPayTimeStamp;
    }

    public long getStartTimeStamp() {
        return startTimeStamp;
    }

    public long getEndTimeStamp() {
        return endTimeStamp;
    }

    public long getUpdateTimeStamp() {
        return updateTimeStamp;
    }

    public String getAvator() {
        return avator;
    }

    public String getNickName() {
        return nickName;
    }

    @Override
    public String toString() {
        // Leaves out payPassword, the reason and image fields, and the stage times.
        return "PTOrders{id='" + id + "', buyerId='" + buyerId + "', sellerId='" + sellerId + "', type='" + type
                + "', status=" + status + ", tag='" + tag + "', price=" + price + ", hours=" + hours
                + ", totalPrice=" + totalPrice + ", timeStamp=" + timeStamp + ", helpOrServiceId='" + helpOrServiceId
                + "', appointmentDay=" + appointmentDay + ", appointmentSection=" + appointmentSection + "}";
    }

    @Override
    public int compareTo(PTOrders other) {
        // Arguments are reversed for newest first: this ts 100 against other ts 200 gives 1, so
        // this sorts after.
        return Long.compare(other.timeStamp, timeStamp);
    }

    /** 订单状态对应的提示文字资源。 */
    public static int getStatusStringResource(int status) {
        // Some codes share one text: -3 and -5; then 4, 7 and 9; then 5 and 6. Any code not listed
        // maps to order_status_unknown.
        switch (status) {
            case 0:
                return R.string.order_status_0;
            case 1:
                return R.string.order_status_1;
            case -1:
                return R.string.order_status_m1;
            case 2:
                return R.string.order_status_2;
            case -2:
                return R.string.order_status_m2;
            case 3:
                return R.string.order_status_3;
            case -3:
            case -5:
                return R.string.order_status_m3;
            case 4:
            case 7:
            case 9:
                return R.string.order_status_4;
            case 5:
            case 6:
                return R.string.order_status_5;
            case 8:
                return R.string.order_status_8;
            case -8:
                return R.string.order_status_m8;
            case 10:
                return R.string.order_status_10;
            case 11:
                return R.string.order_status_11;
            case -11:
                return R.string.order_status_m11;
            case 12:
                return R.string.order_status_12;
            case 13:
                return R.string.order_status_13;
            default:
                return R.string.order_status_unknown;
        }
    }

    void parse(HubDocument doc) {
        // An explicit "id" field in the document wins over the document's own id.
        if (doc.contains(KeyID)) {
            id = doc.getString(KeyID, null);
        } else {
            id = doc.getId();
        }
        buyerId = doc.getString(KeyBuyer, null);
        sellerId = doc.getString(KeySeller, null);
        type = doc.getString(KeyType, null);
        // Missing numbers default to 0, except appointmentSection, which defaults to -1.
        status = doc.getInt(KeyStatus, 0);
        tag = doc.getString(KeyTag, null);
        price = doc.getDouble(KeyPrice, 0);
        hours = doc.getInt(KeyHours, 0);
        totalPrice = doc.getDouble(KeyTotalPrice, 0);
        timeStamp = doc.getLong(KeyTimeStamp, 0);
        helpOrServiceId = doc.getString(KeyServiceId, null);
        description = doc.getString(KeyDescription, null);
        appointmentDay = doc.getLong(KeyAppointmentDay, 0);
        appointmentSection = doc.getInt(KeyAppointmentSection, -1);
        payPassword = doc.getString(KeyPayPassword, null);
        buyerCancelReason = doc.getString(KeyBuyerCancelReason, null);
        sellerRejectReason = doc.getString(KeySellerRejectReason, null);
        buyerReason = doc.getString(KeyBuyerReason, null);
        buyerDescription = doc.getString(KeyBuyerDescription, null);
        // toList leaves an absent image array as null, matching what saveInternal skips on the way
        // back.
        buyerImage = toList(doc.getArray(KeyBuyerImage));
        buyerTimeStamp = doc.getLong(KeyBuyerTimeStamp, 0);
        sellerReason = doc.getString(KeySellerReason, null);
        sellerDescription = doc.getString(KeySellerDescription, null);
        sellerImage = toList(doc.getArray(KeySellerImage));
        sellerTimeStamp = doc.getLong(KeySellerTimeStamp, 0);
        orderPayTimeStamp = doc.getLong(KeyPayTimeStamp, 0);
        startTimeStamp = doc.getLong(KeyStartTimeStamp, 0);
        endTimeStamp = doc.getLong(KeyEndTimeStamp, 0);
        updateTimeStamp = doc.getLong(KeyUpdateTimeStamp, 0);
        avator = doc.getString(KeyAvator, null);
        nickName = doc.getString(KeyNickname, null);
    }

    /**
     * Null in, null out; elements are read with getString in array order.
     */
    private static List<String> toList(JsonArray array) {
        if (array == null) {
            return null;
        }
        List<String> list = new ArrayList<>();
        for (int i = 0; i < array.size(); i++) {
            list.add(array.getString(i));
        }
        return list;
    }

    /**
     * Expects a non-null list; every caller checks for null first.
     */
    private static JsonArray toArray(List<String> list) {
        JsonArray array = new JsonArray();
        for (String s : list) {
            array.add(s);
        }
        return array;
    }

    /**
     * There are three paths. With no logged-in user, it reports false without any request. With no
     * id, it creates a new document. With an id, it fetches the stored order first and writes the
     * fields into it, so optional fields that saveInternal skips keep what the fetched document
     * already holds.
     */
    public void save(final SaveCallback callback) {
        if (HubUser.current() == null) {
            Log.e(Tag, "save user is null");
            if (callback != null) {
                callback.saveCallback(false);
            }
        } else if (getId() == null) {
            saveInternal(null, callback);
        } else {
            // The fetch result is passed on as the document to update, so a known id never gets a
            // second order.
            HubDocument.fetch(collection, getId(), new HubHandler<HubDocument>() {
                @Override
                public void handle(HubResult<HubDocument> res) {
                    if (res.isSuccess()) {
                        saveInternal(res.value(), callback);
                    } else {
                        // If the fetch fails, nothing is written and the callback gets false.
                        Log.e(Tag, "save fetch Error", res.error());
                        TimeApplication.handleHubException(res.error());
                        if (callback != null) {
                            callback.saveCallback(false);
                        }
                    }
                }
            });
        }
    }

    // 各阶段的时间在进入该状态的那次保存时记下；订单不另授权，只有买卖双方能读写（服务器按 buyer、seller 判断）
    private void saveInternal(HubDocument doc, final SaveCallback callback) {
        // A null doc only comes from save's no-id path.
        if (doc == null) {
            doc = new HubDocument(collection);
        }
        // One clock reading serves every stamp in this save, so stages reached together get
        // identical times.
        long now = System.currentTimeMillis();
        doc.put(KeyBuyer, buyerId);
        doc.put(KeySeller, sellerId);
        doc.put(KeyType, type);
        // Core fields are put unconditionally on every save, so on an update they always take this
        // object's current values.
        doc.put(KeyStatus, status);
        doc.put(KeyTag, tag);
        doc.put(KeyPrice, price);
        doc.put(KeyHours, hours);
        doc.put(KeyTotalPrice, totalPrice);
        doc.put(KeyTimeStamp, timeStamp);
        // helpOrServiceId is stored under "sid" for both service and help orders.
        doc.put(KeyServiceId, helpOrServiceId);
        doc.put(KeyDescription, description);
        // appointmentDay and appointmentSection are written even when unset, as 0 and -1.
        doc.put(KeyAppointmentDay, appointmentDay);
        doc.put(KeyAppointmentSection, appointmentSection);
        if (payPassword != null && payPassword.length() > 0) {
            doc.put(KeyPayPassword, payPassword);
        }
        // Optional texts and images are put only when non-null; on a new document they are simply
        // absent.
        if (buyerCancelReason != null) {
            doc.put(KeyBuyerCancelReason, buyerCancelReason);
        }
        if (sellerRejectReason != null) {
            doc.put(KeySellerRejectReason, sellerRejectReason);
        }
        if (buyerReason != null) {
            doc.put(KeyBuyerReason, buyerReason);
        }
        if (buyerDescription != null) {
            doc.put(KeyBuyerDescription, buyerDescription);
        }
        if (buyerImage != null) {
            doc.put(KeyBuyerImage, toArray(buyerImage));
        }
        if (sellerReason != null) {
            doc.put(KeySellerReason, sellerReason);
        }
        if (sellerDescription != null) {
            doc.put(KeySellerDescription, sellerDescription);
        }
        if (sellerImage != null) {
            doc.put(KeySellerImage, toArray(sellerImage));
        }
        // First-time stamps: status 1 with no pay time records now, and a later save at status 1
        // keeps it. The same holds for start at 5 or 6 and end at 10.
        if (status == 1 && orderPayTimeStamp == 0) {
            orderPayTimeStamp = now;
        }
        if ((status == 5 || status == 6) && startTimeStamp == 0) {
            startTimeStamp = now;
        }
        if (status == 10 && endTimeStamp == 0) {
            endTimeStamp = now;
        }
        // Refund stamps are not guarded: every save while status is 11 or 12 moves the buyer or
        // seller time to now.
        if (status == 11) {
            buyerTimeStamp = now;
        }
        if (status == 12) {
            sellerTimeStamp = now;
        }
        // These fields are updated before the save runs, so they keep the new values even if the
        // save fails.
        updateTimeStamp = now;
        // All stage times are written, zeros included, so unreached stages are stored as 0.
        doc.put(KeyPayTimeStamp, orderPayTimeStamp);
        doc.put(KeyStartTimeStamp, startTimeStamp);
        doc.put(KeyEndTimeStamp, endTimeStamp);
        doc.put(KeyBuyerTimeStamp, buyerTimeStamp);
        doc.put(KeySellerTimeStamp, sellerTimeStamp);
        doc.put(KeyUpdateTimeStamp, updateTimeStamp);
        doc.save(SaveMode.IGNORE_VERSION, new HubHandler<HubDocument>() {
            @Override
            public void handle(HubResult<HubDocument> res) {
                Log.d(Tag, "saveInternal.isSuccess=" + res.isSuccess());
                if (res.isSuccess()) {
                    // Keeps the id of a newly created document, so the next save takes the
                    // fetch-and-update path.
                    id = res.value().getId();
                    if (callback != null) {
                        callback.saveCallback(true);
                    }
                } else {
                    Log.e(Tag, "saveInternal Error", res.error());
                    TimeApplication.handleHubException(res.error());
                    if (callback != null) {
                        callback.saveCallback(false);
                    }
                }
            }
        });
    }

    public static void getOrdersByID(String orderId, final GetCallback callback) {
        // A null id answers null at once, without a request.
        if (orderId == null) {
            if (callback != null) {
                callback.getCallback(null);
            }
            return;
        }
        HubDocument.fetch(collection, orderId, new HubHandler<HubDocument>() {
            @Override
            public void handle(HubResult<HubDocument> res) {
                // null on failure; on success a one-element list, or an empty list when the server
                // returns no document.
                List<PTOrders> list = null;
                if (res.isSuccess()) {
                    list = new ArrayList<>();
                    if (res.value() != null) {
                        PTOrders order = new PTOrders();
                        order.parse(res.value());
                        list.add(order);
                    }
                } else {
                    Log.e(Tag, "getOrdersByID Error", res.error());
                    TimeApplication.handleHubException(res.error());
                }
                if (callback != null) {
                    callback.getCallback(list);
                }
            }
        });
    }

    /** 我买的全部订单。 */
    public static void getMyPurchaseOrders(GetCallback callback) {
        // page -1 turns off pagination in query, so size is ignored.
        query(KeyBuyer, null, -1, 0, callback);
    }

    /**
     * The buyer lists below differ only in the status filter: null for all orders, or a single
     * code.
     */
    public static void getMyPurchaseOrdersAll(int page, int size, GetCallback callback) {
        query(KeyBuyer, null, page, size, callback);
    }

    /** 待付款。 */
    public static void getMyPurchaseOrdersPay(int page, int size, GetCallback callback) {
        query(KeyBuyer, 0, page, size, callback);
    }

    /** 已付款待接单。 */
    public static void getMyPurchaseOrdersTakers(int page, int size, GetCallback callback) {
        query(KeyBuyer, 1, page, size, callback);
    }

    /** 待评价。 */
    public static void getMyPurchaseOrdersReviews(int page, int size, GetCallback callback) {
        query(KeyBuyer, 10, page, size, callback);
    }

    /** 退款中。 */
    public static void getMyPurchaseOrdersRefunds(int page, int size, GetCallback callback) {
        query(KeyBuyer, 11, page, size, callback);
    }

    /** 我卖出的全部订单。 */
    public static void getMySoldOrders(GetCallback callback) {
        query(KeySeller, null, -1, 0, callback);
    }

    public static void getMySoldOrdersAll(int page, int size, GetCallback callback) {
        query(KeySeller, null, page, size, callback);
    }

    /**
     * The seller-side lists use the same status filters as the buyer side: 0, 1, 10 and 11.
     */
    public static void getMySoldOrdersPay(int page, int size, GetCallback callback) {
        query(KeySeller, 0, page, size, callback);
    }

    public static void getMySoldOrdersTakers(int page, int size, GetCallback callback) {
        query(KeySeller, 1, page, size, callback);
    }

    public static void getMySoldOrdersReviews(int page, int size, GetCallback callback) {
        query(KeySeller, 10, page, size, callback);
    }

    public static void getMySoldOrdersRefunds(int page, int size, GetCallback callback) {
        query(KeySeller, 11, page, size, callback);
    }

    // role 为 buyer 或 seller；status 为 null 时不按状态筛选；page 小于 0 时不分页
    private static void query(String role, Integer status, int page, int size, final GetCallback callback) {
        HubUser user = HubUser.current();
        if (user == null) {
            // Without a logged-in user the callback gets null and no request is sent.
            Log.d(Tag, "query user is null");
            if (callback != null) {
                callback.getCallback(null);
            }
            return;
        }
        // For example, getMyPurchaseOrdersPay(1, 20) builds "buyer = ? AND s = ?" with params
        // [user name, 0] and pagination(1, 20).
        String where = status == null ? role + " = ?" : role + " = ? AND " + KeyStatus + " = ?";
        Object[] params = status == null ? new Object[]{user.getName()} : new Object[]{user.getName(), status};
        // Any page of 0 or more paginates; only a negative page loads everything.
        HubQuery.Criteria criteria = page >= 0
                ? HubQuery.builder().where(where).whereParams(params).orderBy("ts desc").pagination(page, size).criteria()
                : HubQuery.builder().where(where).whereParams(params).orderBy("ts desc").criteria();
        // Each document is parsed into a new PTOrders; the callback runs once, with the list or
        // null.
        HubDocument.fetchAll(collection, criteria, new HubHandler<List<HubDocument>>() {
            @Override
            public void handle(HubResult<List<HubDocument>> res) {
                if (res.isSuccess()) {
                    // On success the list may be empty; only failure gives null.
                    List<PTOrders> list = new ArrayList<>();
                    if (res.value() != null) {
                        for (HubDocument doc : res.value()) {
                            PTOrders order = new PTOrders();
                            order.parse(doc);
                            list.add(order);
                        }
                    }
                    if (callback != null) {
                        callback.getCallback(list);
                    }
                } else {
                    Log.e(Tag, "query Error", res.error());
                    TimeApplication.handleHubException(res.error());
                    if (callback != null) {
                        callback.getCallback(null);
                    }
                }
            }
        });
    }
}
