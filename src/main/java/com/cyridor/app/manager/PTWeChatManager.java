/*
 * Starts a WeChat payment in two asynchronous steps: pay checks the fee, the API object and that
 * WeChat is installed, and asks PTPayManager for the payment document. It then fills a PayReq from
 * that document's fields and hands it to WeChat. The singleton keeps one IWXAPI, so initApi must
 * run before pay, or every payment fails at once. Every PayCallback call is posted to the
 * main-thread handler, whichever thread the server answer arrives on.
 */
package com.cyridor.app.manager;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.cyridor.app.utils.PayUtils;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.zenmeza.baas.android.HubDocument;

/**
 * WeChat pay: asks the server for a prepay order (a payment document with paid = 2, which comes
 * back with WeChat's pay parameters), then opens WeChat with it. The outcome arrives later in
 * wxapi/WXPayEntryActivity, which checks the payment with the server.
 */
public class PTWeChatManager {
    private static final String TAG = "PTWeChatManager";
    public static final String APP_ID = "YOUR_WECHAT_APP_ID";

    private static PTWeChatManager instance;
    /**
     * Main-looper handler that delivers every callback and makes sendReq run on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Null until initApi runs; pay reports failure while it is null.
     */
    private IWXAPI api;

    public interface PayCallback {
        void onRequestOrderFailed();

        void onStartWeChatPayActivity();
    }

    public static synchronized PTWeChatManager getInstance() {
        if (instance == null) {
            instance = new PTWeChatManager();
        }
        return instance;
    }

    public void initApi(Context context) {
        // Uses the application context so the API object does not hold on to the caller's
        // Activity.
        api = WXAPIFactory.createWXAPI(context.getApplicationContext(), APP_ID);
        api.registerApp(APP_ID);
    }

    public void pay(String subject, String body, String tradeNo, String fee, String notifyUrl, final PayCallback callback) {
        // A null or unparsable fee throws inside parseDouble and leaves amount at 0. For example,
        // "abc" gives 0 and fails, while "0.01" goes on.
        double amount = 0;
        try {
            amount = Double.parseDouble(fee);
        } catch (RuntimeException e) {
            Log.e(TAG, "bad fee " + fee);
        }
        if (api == null || !api.isWXAppInstalled() || amount <= 0) {
            failed(callback);
            return;
        }
        PTPayManager.createPaymentWithTag("0", 0, amount, tradeNo, 2, subject, new PTPayManager.GetPaymentTradeNoCallback() {
            @Override
            public void onTradeNo(String tradeNo) {
                // only reached when the order could not be saved
                failed(callback);
            }

            @Override
            public void onPaymentDocument(final HubDocument payment) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Each request field comes from one key of the payment document; a missing
                        // key leaves that field null.
                        PayReq req = new PayReq();
                        req.appId = payment.getString("appid", null);
                        req.partnerId = payment.getString("partnerid", null);
                        req.prepayId = payment.getString("prepayid", null);
                        req.nonceStr = payment.getString("noncestr", null);
                        req.timeStamp = payment.getString("timestamp", null);
                        req.packageValue = payment.getString("pkg", null);
                        req.sign = payment.getString("paysign", null);
                        // WXPayEntryActivity checks this payment once WeChat answers
                        PayUtils.tradeId = payment.getId();
                        // sendReq returning false means WeChat was not opened, so the caller gets
                        // the failure callback instead of the start callback.
                        if (api.sendReq(req)) {
                            if (callback != null) callback.onStartWeChatPayActivity();
                        } else if (callback != null) {
                            callback.onRequestOrderFailed();
                        }
                    }
                });
            }
        });
    }

    private void failed(final PayCallback callback) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) callback.onRequestOrderFailed();
            }
        });
    }
}
