/*
 * Stores and reads payment-related records in backend tables: payments and cash-back transactions
 * are built as HubDocuments and saved, and payments and accounts are fetched with HubQuery
 * criteria. Every method returns at once and reports its outcome through one of the nested
 * callback interfaces, mostly from inside the backend handler; the exception is getPayAccount,
 * which answers immediately when no user is logged in. The two payment-creation methods share one
 * save flow, where the paid argument both goes into the document and chooses which callback method
 * hears about success. No state is kept between calls beyond the constant table and field names.
 */
package com.cyridor.app.manager;

import android.util.Log;

import com.zenmeza.baas.android.HubDocument;
import com.zenmeza.baas.android.HubHandler;
import com.zenmeza.baas.android.HubQuery;
import com.zenmeza.baas.android.HubResult;
import com.zenmeza.baas.android.HubUser;
import com.cyridor.app.model.PTPaymentAccount;

import java.util.ArrayList;
import java.util.List;

public class PTPayManager {
    /**
     * The paid value 1 makes a successful createPayment or createPaymentWithTag report the saved
     * id through onTradeNo, while CODE_TWO (2) selects onPaymentDocument instead;
     * getPaymentTradeNo always passes this value.
     */
    public static final int CODE_POSITIVE_ONE = 1;
    public static final int CODE_NEGATIVE_ONE = -1;
    private static final String TAG = "PTPayManager";
    /**
     * Backend table names: payments and transactions are written, accounts are only read.
     */
    private static final String PAYMENT_TABLE = "payment";
    private static final String ACCOUNT_TABLE = "account";
    private static final String TRANSACTION_TABLE = "transaction";
    public static final String CODE_STR_0 = "0";
    public static final String CODE_STR_1 = "1";
    public static final String CODE_STR_2 = "2";
    public static final String CODE_STR_3 = "3";
    public static final String CODE_STR_4 = "4";
    public static final String CODE_STR_5 = "5";
    public static final String CODE_STR_6 = "6";
    public static final int CODE_ZERO = 0;
    public static final int CODE_ONE = 1;
    public static final int CODE_TWO = 2;
    public static final int CODE_MINUS_ONE = -1;
    public static final int CODE_ONE_ALT = 1;
    public static final int CODE_TWO_ALT = 2;

    /**
     * Receives the first payment matching the filter given to queryPayment, or null when none
     * matches.
     */
    public interface GetPaymentCallback {
        void onPayment(HubDocument payment);
    }

    public interface GetPayAccountCallback {
        /**
         * getPayAccount only ever calls onPayAccounts, whose default forwards to
         * getPayAccountCallback, so an implementer may override either method; a callback that
         * overrides neither receives nothing.
         */
        default void onPayAccounts(List<PTPaymentAccount> accounts) {
            getPayAccountCallback(accounts);
        }

        // the name the wallet screens of the other version implement
        default void getPayAccountCallback(List<PTPaymentAccount> accounts) {
        }
    }

    public interface ApplyCashBackCallback {
        void onCashBackApplied(String tradeNo);// tradeNo = null 表示申请失败
    }

    /**
     * Every default method here ends in getPaymentTradeNoCallback, so overriding only that one
     * receives a trade number from both onTradeNo and onPaymentDocument.
     */
    public interface GetPaymentTradeNoCallback {
        default void onTradeNo(String tradeNo) {// tradeNo = null 表示申请失败
            getPaymentTradeNoCallback(tradeNo);
        }

        default void onPaymentDocument(HubDocument document) {
            // A null document is reported as a null trade number, the same value a failed save
            // produces.
            getPaymentTradeNoCallback(document == null ? null : document.getId());
        }

        // the name the wallet screens of the other version implement
        default void getPaymentTradeNoCallback(String tradeNo) {
        }

    }

    /**
     * Field names and values written into payment and transaction documents.
     */
    public static final String PAYMENT_KEY_TYPE = "type";
    public static final String PAYMENT_KEY_NAME = "name";
    public static final String PAYMENT_KEY_ACCOUNT = "account";
    public static final String ACCOUNT_TYPE_0 = "0";
    public static final String ACCOUNT_TYPE_1 = "1";
    public static final String TRANSACTION_KEY_TYPE = "type";
    public static final String TRANSACTION_KEY_STATUS = "status";
    public static final String TRANSACTION_KEY_NAME = "name";
    public static final String TRANSACTION_KEY_ACCOUNT = "account";
    public static final String TRANSACTION_KEY_FEE = "fee";
    public static final String TRANSACTION_STATUS_0 = "0";
    public static final String TRANSACTION_STATUS_1 = "1";
    public static final int CODE_ZERO_ALT = 0;


    /**
     * The filter is used as the query's where clause. Only the first matching document is passed
     * on, null when none matches, and the callback is never called when the fetch fails.
     */
    public static void queryPayment(String filter, final GetPaymentCallback callback) {
        HubDocument.fetchAll(PAYMENT_TABLE, HubQuery.builder()
                .where(filter)
                .criteria(), new HubHandler<List<HubDocument>>() {
            @Override
            public void handle(HubResult<List<HubDocument>> result) {
                if (result.isSuccess()) {
                    List<HubDocument> documentList = result.value();
                    // Unlike the other methods, the callback is used here without a null check, so
                    // callers must pass one.
                    callback.onPayment(documentList.isEmpty() ? null : documentList.get(0));
                }
            }
        });
    }

    /**
     * Same flow as createPayment, with the extra tag field stored on the document.
     */
    public static void createPaymentWithTag(String type, int status, double fee, String rid, int paid, final String tag, final PTPayManager.GetPaymentTradeNoCallback callback) {
        HubDocument payment = new HubDocument(PAYMENT_TABLE);
        // type must be a decimal integer string: "3" is stored as the int 3, while "abc" or null
        // makes Integer.valueOf throw before anything is saved.
        payment.put(PAYMENT_KEY_TYPE, Integer.valueOf(type).intValue());
        payment.put("status", status);
        payment.put("fee", fee);
        payment.put("paid", paid);
        payment.put("tag", tag);
        // When rid is null it is left out of the document rather than stored as a null field.
        if (rid != null) {
            payment.put("rid", rid);
        }
        final int resultType = paid;
        payment.save(new HubHandler<HubDocument>() {
            @Override
            public void handle(HubResult<HubDocument> result) {
                Log.i(TAG, "getPaymentTradeNo.isSuccess=" + result.isSuccess());
                if (result.isSuccess()) {
                    HubDocument document = result.value();
                    Log.i(TAG, "getPaymentTradeNo: " + document.getId());
                    if (callback != null) {
                        if (resultType == CODE_POSITIVE_ONE) {
                            callback.onTradeNo(document.getId());
                        } else if (resultType == CODE_TWO) {
                            callback.onPaymentDocument(document);
                        }
                    }
                } else {
                    Log.e(TAG, "getPaymentTradeNo.error=" + result.error());
                    if (callback != null) {
                        callback.onTradeNo(null);
                    }
                }
            }
        });
    }


    /**
     * Saves a new payment document; the callback runs later in the save handler, never before this
     * method returns.
     */
    public static void createPayment(String type, int status, double fee, String rid, int paid, final PTPayManager.GetPaymentTradeNoCallback callback) {
        HubDocument payment = new HubDocument(PAYMENT_TABLE);
        payment.put(PAYMENT_KEY_TYPE, Integer.valueOf(type).intValue());
        payment.put("status", status);
        payment.put("fee", fee);
        payment.put("paid", paid);
        if (rid != null) {
            payment.put("rid", rid);
        }
        // paid decides what a successful save reports: 1 gives onTradeNo(id), 2 gives
        // onPaymentDocument(document), and any other value, e.g. 0, reports nothing; a failed save
        // always goes to onTradeNo(null), whatever paid is.
        final int resultType = paid;
        payment.save(new HubHandler<HubDocument>() {
            @Override
            public void handle(HubResult<HubDocument> result) {
                Log.i(TAG, "getPaymentTradeNo.isSuccess=" + result.isSuccess());
                if (result.isSuccess()) {
                    HubDocument document = result.value();
                    Log.i(TAG, "getPaymentTradeNo: " + document.getId());
                    if (callback != null) {
                        if (resultType == CODE_POSITIVE_ONE) {
                            callback.onTradeNo(document.getId());
                        } else if (resultType == CODE_TWO) {
                            callback.onPaymentDocument(document);
                        }
                    }
                } else {
                    Log.e(TAG, "getPaymentTradeNo.error=" + result.error());
                    if (callback != null) {
                        callback.onTradeNo(null);
                    }
                }
            }
        });
    }

    /**
     * Saves a payment document and reports its id as the trade number (through onTradeNo), or
     * null when the save fails.
     */
    public static void getPaymentTradeNo(String type, int status, double fee, String rid, final PTPayManager.GetPaymentTradeNoCallback callback) {
        // CODE_POSITIVE_ONE is both stored as the paid field and used to select the onTradeNo
        // path.
        createPayment(type, status, fee, rid, CODE_POSITIVE_ONE, callback);
    }

    /**
     * This is an instance method, unlike the rest, so it needs a PTPayManager object; it saves a
     * transaction document and reports the new document's id.
     */
    public void applyCashBack(String type, int status, String name, String accountName, double fee, final PTPayManager.ApplyCashBackCallback callback) {
        HubDocument transaction = new HubDocument(TRANSACTION_TABLE);
        // type stays a string here, whereas payment documents store type as an int.
        transaction.put(TRANSACTION_KEY_TYPE, type);
        transaction.put(TRANSACTION_KEY_STATUS, status);
        transaction.put(TRANSACTION_KEY_NAME, name);
        transaction.put(TRANSACTION_KEY_ACCOUNT, accountName);
        transaction.put(TRANSACTION_KEY_FEE, fee);
        transaction.save(new HubHandler<HubDocument>() {
            @Override
            public void handle(HubResult<HubDocument> result) {
                Log.i(TAG, "applyCashBack.isSuccess=" + result.isSuccess());
                if (result.isSuccess()) {
                    HubDocument document = result.value();
                    Log.i(TAG, "applyCashBack: " + document.getId());
                    if (callback != null) {
                        callback.onCashBackApplied(document.getId());
                    }
                } else {
                    Log.e(TAG, "applyCashBack.error=" + result.error());
                    if (callback != null) {
                        callback.onCashBackApplied(null);
                    }
                }
            }
        });
    }

    /**
     * Looks up the payment account of the logged-in user and delivers it as PTPaymentAccount
     * objects.
     */
    public static void getPayAccount(final PTPayManager.GetPayAccountCallback callback) {
        HubUser user = HubUser.current();
        // Without a logged-in user the callback gets null at once, on the calling thread, and no
        // query is sent.
        if (user == null) {
            Log.d(TAG, "getPayAccount user is null");
            if (callback != null) {
                callback.onPayAccounts(null);
            }
            return;
        }
        String userName = user.getName();
        // Newest-first order with pagination(0, 1) returns at most one document: the latest
        // account whose _author equals this user's name, which is passed as a where parameter.
        HubDocument.fetchAll(ACCOUNT_TABLE, HubQuery.builder()
                .pagination(0, 1)
                .orderBy("_creation_date desc")
                .where("_author = ?")
                .whereParams(userName)
                .criteria(), new HubHandler<List<HubDocument>>() {
            @Override
            public void handle(HubResult<List<HubDocument>> res) {
                Log.d(TAG, "getPayAccount res.isSuccess=" + res.isSuccess());
                if (res.isSuccess()) {
                    List<HubDocument> list = res.value();
                    if (list != null) {
                        Log.d(TAG, "getPayAccount list.size=" + list.size());
                        List<PTPaymentAccount> accounts = new ArrayList<>();
                        for (HubDocument doc : list) {
                            Log.d(TAG, "getPayAccount Doc: " + doc);
                            // Null entries are skipped, so the result can be shorter than the
                            // fetched list.
                            if (doc != null) {
                                PTPaymentAccount tmp = new PTPaymentAccount();
                                tmp.parseDocument(doc);
                                accounts.add(tmp);
                            }
                        }
                        if (callback != null) {
                            // An empty list here means the user has no account; null (no user, a
                            // null list or a failed fetch) means the lookup itself did not
                            // succeed.
                            callback.onPayAccounts(accounts);
                        }
                    } else {
                        Log.d(TAG, "fetchAllWithfilter list = null");
                        if (callback != null) {
                            callback.onPayAccounts(null);
                        }
                    }
                } else {
                    Log.e(TAG, "fetchAllWithfilter Error", res.error());
                    if (callback != null) {
                        callback.onPayAccounts(null);
                    }
                }
            }
        });
    }
}
