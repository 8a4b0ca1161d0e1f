/*
 * Represents one income or expense record from the "inoutrec" collection and offers three
 * read-only queries over it. Each static query first checks for a current HubUser and then builds
 * HubQuery criteria. It fetches the matching HubDocuments asynchronously, converts each with
 * parse, and passes the resulting list to a GetCallback. No method here writes records. The
 * queries differ in filter and order: by month and type, by a starting timestamp, or by partner
 * id, the last with its list reversed to oldest first.
 */
package com.cyridor.app.model;

import android.util.Log;

import com.zenmeza.baas.android.HubDocument;
import com.zenmeza.baas.android.HubHandler;
import com.zenmeza.baas.android.HubQuery;
import com.zenmeza.baas.android.HubResult;
import com.zenmeza.baas.android.HubUser;
import com.cyridor.app.TimeApplication;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 记录收支明细单据的条目
 */
public class PTReceipt implements Serializable {
    private static final String Tag = "PTReceipt";
    /**
     * All three queries read this collection. The keys below are the short field names stored in
     * its documents, such as t for type, d for detail and ts for timestamp.
     */
    private static final String collection = "inoutrec";
    private static final String KeyID = "id";
    private static final String KeyUserID = "uid";
    private static final String KeyType = "t";
    private static final String KeyFee = "fee";
    private static final String KeyDetail = "d";
    private static final String KeyPartnerID = "pid";
    private static final String KeyTimestamp = "ts";
    private static final String KeyTransactionID = "bid";
    private static final String KeyAvator = "avator";
    private static final String KeyNickName = "nickname";
    private static final String KeyDay = "day";
    private static final String KeyMonth = "month";
    private static final String KeyPaid = "paid";
    private static final String KeySum = "sum";
    private static final String KeyTag = "tag";

    /**
     * TypeIn and TypeOut are the String forms and intype and outtype the int forms of the same two
     * codes, 1 and 0. parse keeps the t field as a String, while getReceiptInRange(int, ...) binds
     * an int.
     */
    public static final String TypeIn = "1";
    public static final String TypeOut = "0";
    public static final int intype = 1;
    public static final int outtype = 0;

    /**
     * Detail codes are only declared here; parse copies the d field verbatim into detail, so
     * matching against these strings is exact, including case and spelling.
     */
    public static final String DetailTask = "task";
    public static final String DetailRedTask = "redPacketSend";
    public static final String DetailFee = "fee";
    public static final String DetailChatFee = "chatFee";
    public static final String DetailTaskOrder = "taskOrder";

    public static final String DetailOutStart = "out.start";
    public static final String DetailOutEnd = "out.end";
    public static final String DetailRegBonus = "reg_bonus";
    public static final String DetailBonus = "bonus";
    public static final String DetailIn = "in";

    public static final String DetailChatBack = "chatBack";
    public static final String DetailChat = "chat";
    public static final String DetailTaskBack = "taskBack";
    public static final String DetailTaskTimeOut = "taskTimeout";
    public static final String DetailChatFeeBack = "chatFeeBack";
    public static final String DetailTaskOrderBack = "taskOrderBack";
    public static final String DetailRedPart = "redPackePart";
    public static final String DetailRedTaskBack = "redPackeTout";
    public static final String DetailRedRece = "redPacketRece";

    public static final String DetailCall = "call";

    public static final String DetailBty = "bty";
    public static final String DetailBtyBack = "btyBack";

    private String id;
    private String userID;
    private String type;
    /**
     * fee is read in parse with an explicit default of 0, and sum with the one-argument getter.
     */
    private double fee;
    private String detail;
    private String partnerID;
    private long timestamp;
    private String transactionID;
    private String avator;
    private String nickName;
    private String day;
    /**
     * Compared for equality in getReceiptInRange(int, ...), so the month argument must be in the
     * same text form as the stored value.
     */
    private String month;
    private int paid;
    private double sum;
    private String tag;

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

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public double getFee() {
        return fee;
    }

    public void setFee(double fee) {
        this.fee = fee;
    }

    public String getDetail() {
        return detail;
    }

    public void setDetail(String detail) {
        this.detail = detail;
    }

    public String getPartnerID() {
        return partnerID;
    }

    public void setPartnerID(String partnerID) {
        this.partnerID = partnerID;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public String getTransactionID() {
        return transactionID;
    }

    public void setTransactionID(String transactionID) {
        this.transactionID = transactionID;
    }

    public String getAvator() {
        return avator;
    }

    public void setAvator(String avator) {
        this.avator = avator;
    }

    public String getDay() {
        return day;
    }

    public void setDay(String day) {
        this.day = day;
    }

    public String getNickName() {
        return nickName;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public String getMonth() {
        return month;
    }

    public void setMonth(String month) {
        this.month = month;
    }

    public void setPaid(int paid) {
        this.paid = paid;
    }

    public int getPaid() {
        return paid;
    }

    public double getSum() {
        return sum;
    }

    public void setSum(double sum) {
        this.sum = sum;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    @Override
    public String toString() {
        return "PTReceipt{" +
                "id='" + id + '\'' +
                ", userID='" + userID + '\'' +
                ", type='" + type + '\'' +
                ", fee=" + fee +
                ", detail='" + detail + '\'' +
                ", partnerID='" + partnerID + '\'' +
                ", timestamp=" + timestamp +
                ", transactionID='" + transactionID + '\'' +
                ", avator='" + avator + '\'' +
                ", nickName='" + nickName + '\'' +
                ", day='" + day + '\'' +
                ", month='" + month + '\'' +
                ", paid=" + paid +
                ", sum=" + sum +
                ", tag='" + tag + '\'' +
                '}';
    }

    /**
     * Copies only the keys present in doc; absent keys leave fields as they are, and a null doc
     * changes nothing. Package-private and final, used by the three queries.
     */
    final void parse(HubDocument doc) {
        if (doc != null) {
            // The id always comes from the store's document id; unlike PTProjects, there is no
            // fallback to a stored id field.
            setId(doc.getId());
            if (doc.contains(KeyUserID))
                setUserID(doc.getString(KeyUserID, null));
            if (doc.contains(KeyType))
                setType(doc.getString(KeyType, null));
            if (doc.contains(KeyFee))
                setFee(doc.getDouble(KeyFee, 0));
            if (doc.contains(KeyDetail))
                setDetail(doc.getString(KeyDetail, null));
            if (doc.contains(KeyPartnerID)) {
                // Double-quote characters are removed from the partner id, so a stored value of
                // "\"u42\"" becomes u42; a null value stays null.
                String pid = doc.getString(KeyPartnerID, null);
                if (pid != null)
                    pid = pid.replaceAll("\"", "");
                setPartnerID(pid);
            }
            if (doc.contains(KeyTimestamp))
                setTimestamp(doc.getLong(KeyTimestamp));
            if (doc.contains(KeyTransactionID))
                setTransactionID(doc.getString(KeyTransactionID));
            if (doc.contains(KeyAvator))
                setAvator(doc.getString(KeyAvator));
            if (doc.contains(KeyNickName))
                setNickName(doc.getString(KeyNickName));
            if (doc.contains(KeyDay))
                setDay(doc.getString(KeyDay));
            if (doc.contains(KeyMonth))
                setMonth(doc.getString(KeyMonth));
            if (doc.contains(KeyPaid))
                setPaid(doc.getInt(KeyPaid));
            if (doc.contains(KeySum))
                setSum(doc.getDouble(KeySum));
            if (doc.contains(KeyTag))
                setTag(doc.getString(KeyTag));
        }
    }

    /**
     * list is null when there is no current user, the fetch fails or nothing matches; otherwise it
     * holds the parsed receipts.
     */
    public interface GetCallback {
        void onReceiptsLoaded(List<PTReceipt> list);
    }

    /**
     * Loads one page of receipts whose month equals month and whose t field equals type, newest
     * timestamp first, with null documents skipped. The callback gets null when there is no user,
     * the fetch fails or the page is empty.
     */
    public static void getReceiptInRange(int type, String month, int page, int count, final GetCallback callback) {

        if (HubUser.current() == null) {
            Log.d(Tag, "getService user is null");

            if (callback != null) {
                callback.onReceiptsLoaded(null);
            }
            return;
        }

        // The two values are bound in order: month fills the first ? and type the second. Month m
        // with type 1 therefore matches documents where month = m and t = 1.
        HubQuery.Criteria criteria = HubQuery.builder()
                .pagination(page, count)
                .orderBy(KeyTimestamp + " desc")
                .where(" " + KeyMonth + " = ? and " + KeyType + " = ?")
                .whereParams(month, type)
                .criteria();

        HubDocument.fetchAll(collection, criteria, new HubHandler<List<HubDocument>>() {
            @Override
            public void handle(HubResult<List<HubDocument>> res) {
                Log.d(Tag, "getReceiptInRange res.isSuccess=" + res.isSuccess());
                if (res.isSuccess()) {
                    List<HubDocument> list = res.value();
                    if (list != null && list.size() > 0) {
                        Log.d(Tag, "getReceiptInRange list.size=" + list.size());
                        List<PTReceipt> receipts = new ArrayList<>();

                        for (HubDocument doc : list) {
                            if (doc == null) {
                                continue;
                            }
                            Log.d(Tag, "getReceiptInRange Doc: " + doc.toString());
                            Log.d(Tag, "getReceiptInRange Doc.JSON=" + doc.toJson().toString());
                            PTReceipt receipt = new PTReceipt();
                            receipt.parse(doc);
                            Log.d(Tag, "getReceiptInRange receipt=" + receipt.toString());
                            receipts.add(receipt);
                        }
                        if (callback != null) {
                            callback.onReceiptsLoaded(receipts);
                        }
                    } else {
                        Log.d(Tag, "getService list = null");
                        if (callback != null) {
                            callback.onReceiptsLoaded(null);
                        }
                    }
                } else {
                    Log.e(Tag, "getService Error", res.error());
                    if (callback != null) {
                        callback.onReceiptsLoaded(null);
                    }
                    // The application-wide error handler runs after the callback has already
                    // received null.
                    TimeApplication.handleHubException(res.error());
                }
            }
        });
    }

    /**
     * Receipts of both types from the time from (ms) on, paged, newest first. The callback receives
     * null when there is no user, when the fetch fails, and when nothing matches.
     */
    public static void getReceiptInRange(long from, int page, int count, final GetCallback callback) {
        if (HubUser.current() == null) {
            if (callback != null) {
                callback.onReceiptsLoaded(null);
            }
            return;
        }
        // Only a lower bound on ts is applied, with from bound as the parameter. Every receipt at
        // or after from matches whatever its month or type, and pagination still caps the count.
        HubQuery.Criteria criteria = HubQuery.builder()
                .pagination(page, count)
                .orderBy(KeyTimestamp + " desc")
                .where(" " + KeyTimestamp + " >= ?")
                .whereParams(from)
                .criteria();
        HubDocument.fetchAll(collection, criteria, new HubHandler<List<HubDocument>>() {
            @Override
            public void handle(HubResult<List<HubDocument>> res) {
                // Starts null and stays null unless at least one document came back, so the single
                // callback call at the end covers the success, empty and failure cases.
                List<PTReceipt> receipts = null;
                if (res.isSuccess() && res.value() != null && res.value().size() > 0) {
                    receipts = new ArrayList<>();
                    for (HubDocument doc : res.value()) {
                        PTReceipt receipt = new PTReceipt();
                        receipt.parse(doc);
                        receipts.add(receipt);
                    }
                } else if (!res.isSuccess()) {
                    // Only a failed fetch reaches the error handler; an empty but successful
                    // result just leaves receipts null.
                    TimeApplication.handleHubException(res.error());
                }
                if (callback != null) {
                    callback.onReceiptsLoaded(receipts);
                }
            }
        });
    }

    /**
     * Loads every receipt whose pid equals partnerID, with no paging. The callback gets null when
     * there is no user, the fetch fails or nothing matches. Otherwise it receives the receipts in
     * ascending timestamp order, because of the insertion below.
     */
    public static void getReceiptByPartnerIDForChat(String partnerID, final GetCallback callback) {
        if (HubUser.current() == null) {
            Log.d(Tag, "getService user is null");

            if (callback != null) {
                callback.onReceiptsLoaded(null);
            }
            return;
        }

        // No pagination is set here, so the result holds as many documents as the store returns
        // for an unpaged query.
        HubQuery.Criteria criteria = HubQuery.builder()
                .orderBy(KeyTimestamp + " desc")
                .where(KeyPartnerID + " = ? ")
                .whereParams(partnerID).criteria();

        HubDocument.fetchAll(collection, criteria, new HubHandler<List<HubDocument>>() {
            @Override
            public void handle(HubResult<List<HubDocument>> res) {
                Log.d(Tag, "getReceiptInRange res.isSuccess=" + res.isSuccess());
                if (res.isSuccess()) {
                    List<HubDocument> list = res.value();
                    if (list != null && list.size() > 0) {
                        Log.d(Tag, "getReceiptInRange list.size=" + list.size());
                        List<PTReceipt> receipts = new ArrayList<>();

                        for (HubDocument doc : list) {
                            if (doc == null) {
                                continue;
                            }
                            Log.d(Tag, "getReceiptInRange Doc: " + doc.toString());
                            Log.d(Tag, "getReceiptInRange Doc.JSON=" + doc.toJson().toString());
                            PTReceipt receipt = new PTReceipt();
                            receipt.parse(doc);
                            Log.d(Tag, "getReceiptInRange receipt=" + receipt.toString());
                            // Inserting at the front reverses the descending query order:
                            // documents with ts 300, 200 and 100 arrive in that order and end up
                            // as 100, 200, 300.
                            receipts.add(0, receipt);
                        }
                        if (callback != null) {
                            callback.onReceiptsLoaded(receipts);
                        }
                    } else {
                        Log.d(Tag, "getService list = null");
                        if (callback != null) {
                            callback.onReceiptsLoaded(null);
                        }
                    }
                } else {
                    Log.e(Tag, "getService Error", res.error());
                    if (callback != null) {
                        callback.onReceiptsLoaded(null);
                    }
                    TimeApplication.handleHubException(res.error());
                }
            }
        });
    }

}
