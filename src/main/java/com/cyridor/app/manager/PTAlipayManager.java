package com.cyridor.app.manager;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.alipay.sdk.app.PayTask;

import java.util.Map;

/**
 * Hands a trade to Alipay and reports its result status on the main thread: "9000" paid,
 * "8000" waiting for confirmation, "6001" cancelled, "6002" network error, others failed.
 */
public class PTAlipayManager {
    private static final String TAG = "PTAlipayManager";

    /** Callers override the one they listen on; each is told the same result. */
    public interface PayCallback {
        default void payCallback(boolean success, String resultStatus) {
        }

        default void onResult(boolean success, String resultStatus) {
        }

        default void onPayResult(boolean success, String resultStatus) {
        }
    }

    public void pay(final Activity activity, String tradeNo, String subject, String body, String price,
                    final PayCallback callback) {
        final String orderInfo = getOrderInfo(tradeNo, subject, body, price);
        // The Alipay stand-in answers at once, so it is asked on the main thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Map<String, String> result = new PayTask(activity).pay(orderInfo);
                String status = result.get("resultStatus");
                Log.i(TAG, "pay " + orderInfo + " -> " + result);
                boolean success = "9000".equals(status);
                if (callback != null) {
                    callback.payCallback(success, status);
                    callback.onResult(success, status);
                    callback.onPayResult(success, status);
                }
            }
        });
    }

    private String getOrderInfo(String tradeNo, String subject, String body, String price) {
        return "out_trade_no=\"" + tradeNo + "\"&subject=\"" + subject + "\"&body=\"" + body
                + "\"&total_fee=\"" + price + "\"";
    }
}
