/*
 * Runs a recharge screen: a logged-in user enters an amount, picks Alipay or WeChat, and the
 * activity asks PTPayManager for a trade number before handing it to the chosen payment manager.
 * Alipay reports back through a callback, while WeChat reports through a broadcast caught by
 * WeChatPayReceiver. Both success paths end in paySuccess. btnNext's enabled state acts as the
 * guard against starting a second payment while one is in flight. tradeNoList and lastTradeNo
 * track the trades started from this screen.
 */
package com.cyridor.app.ui.wallet;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.zenmeza.baas.android.HubUser;
import com.cyridor.app.DemoApplication;
import com.cyridor.app.R;
import com.cyridor.app.manager.PTAlipayManager;
import com.cyridor.app.manager.PTPayManager;
import com.cyridor.app.manager.PTWeChatManager;

import java.util.ArrayList;
import java.util.List;

public class RechargeActivity extends Activity {

    /**
     * Values of payIndex; the default 0 means Alipay is preselected when the screen opens.
     */
    private static final int PayAlipay = 0; //支付宝支付
    private static final int PayWechat = 1; //微信支付
    private static final String Tag = "RechargeActivity"; 
    /**
     * Incoming extra, passed unchanged to getPaymentTradeNo; "0" is used when the caller supplies
     * none.
     */
    public static final String KeyPaymentType = "KeyPaymentType";
    public static final String KeyPaymentRID = "KeyPaymentRID";
    private int payIndex = 0;
    private View iconCheckAlipay;
    private View iconCheckWeChat;
    private View btnNext;
    /**
     * While true the WeChat row is hidden in onCreate, although its click listener is still
     * attached.
     */
    private boolean isDemo = true;
    /**
     * Every trade number obtained is appended here and removed only after a confirmed success, so
     * entries left over are trades that were started but never confirmed.
     */
    private List<String> tradeNoList = new ArrayList<String>();
    /**
     * Needed by WeChatPayReceiver because the result broadcast carries no trade number; only this
     * latest trade is removed on success.
     */
    private String lastTradeNo;
    private String paymentType;
    private String rid;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recharge);
        // Makes back or any early finish report RESULT_CANCELED; only paySuccess and the Alipay
        // "8000" branch overwrite it with RESULT_OK.
        setResult(RESULT_CANCELED);

        paymentType = getIntent().getStringExtra(KeyPaymentType);
        if (paymentType == null)
            paymentType = "0";
        // May be null; it is forwarded as-is to getPaymentTradeNo.
        rid = getIntent().getStringExtra(KeyPaymentRID);

        Button btnBack = (Button) findViewById(R.id.btn_back);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RechargeActivity.this.finish();
            }
        });

        iconCheckAlipay = findViewById(R.id.icon_aliypay_selected);
        iconCheckWeChat = findViewById(R.id.icon_wechat_selected);

        View alipay = findViewById(R.id.alipay_layout);
        alipay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                payIndex = PayAlipay;
                updateCheckView();
            }
        });

        View wechat = findViewById(R.id.wechat_layout);
        if (isDemo) {
            //演示模式下隐藏微信支付
            wechat.setVisibility(View.GONE);
        }
        wechat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                payIndex = PayWechat;
                updateCheckView();
            }
        });

        // Syncs the check icons with the initial payIndex, so the Alipay icon shows before any
        // tap.
        updateCheckView();

        //付款
        btnNext = findViewById(R.id.btn_next);
        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Login is checked before the amount, so a logged-out user gets no input
                // validation at all.
                if (HubUser.current() == null) {
                    DemoApplication.showToast(RechargeActivity.this, R.string.login_first, true);
                    return;
                }

                EditText payFee = (EditText) findViewById(R.id.input_fee);
                final String fee = payFee.getText().toString();
                if (fee == null || fee.length() == 0) {
                    DemoApplication.showToast(RechargeActivity.this, R.string.please_input_fee_2, true);
                    return;
                }
                // If parsing fails, pay keeps 0 and the flow continues. For example, "12.5" gives
                // 12.5, while "abc" throws, is logged, and leaves 0.
                double pay = 0;
                try {
                    pay = Double.parseDouble(fee);
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e(Tag, e.toString());
                }
                if (payIndex == PayAlipay) {
                    // Disabled until the attempt ends. Every failure branch re-enables it, and on
                    // success paySuccess re-enables it just before finishing.
                    btnNext.setEnabled(false);
                    PTPayManager.getPaymentTradeNo(paymentType, 0, pay, rid, new PTPayManager.GetPaymentTradeNoCallback() {
                                @Override
                                public void getPaymentTradeNoCallback(final String tradeNo) {
                                    // The callback thread is not assumed, so all toasts and view
                                    // changes are posted to the UI thread.
                                    RechargeActivity.this.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // A null trade number is the failure signal from
                                            // PTPayManager; the button is released so the user can
                                            // retry.
                                            if (tradeNo == null) {
                                                DemoApplication.showToast(RechargeActivity.this, R.string.unable_to_get_trade_no, true);
                                                btnNext.setEnabled(true);
                                                return;
                                            }

                                            tradeNoList.add(tradeNo);
                                            lastTradeNo = tradeNo;

                                            PTAlipayManager alipayManager = new PTAlipayManager();
                                            // The amount is passed as the raw text the user typed,
                                            // not the parsed pay value.
                                            alipayManager.pay(RechargeActivity.this, tradeNo, getString(R.string.recharge), getString(R.string.recharge), fee, new PTAlipayManager.PayCallback() {
                                                        @Override
                                                        public void payCallback(boolean r, String resultStatus) {
                                                            Log.d(Tag, "Alipay r=" + r + "| resultStatus=" + resultStatus);
                                                            // "9000" is the only code that clears the trade from
                                                            // tradeNoList. The button stays disabled until
                                                            // paySuccess re-enables it.
                                                            if (resultStatus.equals("9000")) {
                                                                tradeNoList.remove(tradeNo);
                                                                paySuccess();
                                                            } else if (resultStatus.equals("8000")) {
                                                                DemoApplication.showToast(RechargeActivity.this, R.string.please_waiting_pay_result, true);
                                                                setResult(RESULT_OK);
                                                                finish();
                                                            } else {
                                                                // "6001" shows no message, "6002" a network error,
                                                                // and any other code a generic failure; all three
                                                                // re-enable the button.
                                                                if (resultStatus.equals("6001")) {
                                                                    
                                                                } else if (resultStatus.equals("6002")) {
                                                                    DemoApplication.showToast(RechargeActivity.this, R.string.network_error, true);
                                                                } else {
                                                                    DemoApplication.showToast(RechargeActivity.this, R.string.pay_failed, true);
                                                                }
                                                                btnNext.setEnabled(true);
                                                            }
                                                        }
                                                    });
                                        }
                                    });
                                }
                            });
                } else if (payIndex == PayWechat) {
                    btnNext.setEnabled(false);
                    PTPayManager.getPaymentTradeNo(paymentType, 0, pay, rid, new PTPayManager.GetPaymentTradeNoCallback() {
                        @Override
                        public void getPaymentTradeNoCallback(final String tradeNo) {
                            RechargeActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (tradeNo == null) {
                                        DemoApplication.showToast(RechargeActivity.this, R.string.unable_to_get_trade_no, true);
                                        btnNext.setEnabled(true);
                                        return;
                                    }

                                    //微信单号只能是32位
                                    String newTradeNo = tradeNo.replace("-", "");
                                    if (newTradeNo.length() > 32) {
                                        newTradeNo = newTradeNo.substring(0, 32);
                                    }

                                    // The original trade number is stored, not the shortened one
                                    // sent to WeChat.
                                    tradeNoList.add(tradeNo);
                                    lastTradeNo = tradeNo;

                                    // The receiver is registered once per activity instance and
                                    // reused by later attempts; onDestroy unregisters it.
                                    if (receiver == null) {
                                        receiver = new WeChatPayReceiver();
                                        IntentFilter filter = new IntentFilter("com.cyridor.app.wxapi.pay.result");
                                        // From API 33 a flag is required for runtime receivers;
                                        // RECEIVER_NOT_EXPORTED keeps broadcasts from other apps
                                        // from reaching this one.
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                                            RechargeActivity.this.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
                                        } else {
                                            RechargeActivity.this.registerReceiver(receiver, filter);
                                        }
                                    }

                                    PTWeChatManager weChatManager = PTWeChatManager.getInstance();
                                    weChatManager.pay(getString(R.string.recharge), getString(R.string.recharge),
                                            newTradeNo, fee, "http://pay.example", new PTWeChatManager.PayCallback() {
                                                @Override
                                                public void onRequestOrderFailed() {
                                                    DemoApplication.showToast(RechargeActivity.this, R.string.pay_failed, true);
                                                    btnNext.setEnabled(true);
                                                }

                                                @Override
                                                public void onStartWeChatPayActivity() {
                                                    btnNext.setEnabled(true);
                                                }
                                            });
                                }
                            });
                        }
                    });
                }
            }
        });
    }

    /**
     * Null means no receiver is currently registered.
     */
    private WeChatPayReceiver receiver;

    @Override
    protected void onDestroy() {
        // The null check matters because unregistering a receiver that was never registered throws
        // IllegalArgumentException.
        if (receiver != null) {
            unregisterReceiver(receiver);
            receiver = null;
        }
        super.onDestroy();
    }


    /**
     * Shared success path for both methods. It sets RESULT_OK immediately and posts a 1500 ms
     * delayed step that re-enables the button and finishes the activity.
     */
    private void paySuccess() {
        DemoApplication.showToast(RechargeActivity.this, R.string.pay_success, true);
        setResult(RESULT_OK);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                btnNext.setEnabled(true);
                RechargeActivity.this.finish();
            }
        }, 1500);
    }

    /**
     * Non-static inner class, so it can reach the activity's tradeNoList, lastTradeNo and
     * paySuccess.
     */
    public class WeChatPayReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.cyridor.app.wxapi.pay.result")) {
                // A missing extra defaults to -3, which is treated the same as a cancel. 0 means
                // success, and any other value is a failure. None of these branches touch the
                // button.
                int result = intent.getIntExtra("KeyReulstCode", -3);
                if (result == -3) {
                    DemoApplication.showToast(RechargeActivity.this, R.string.pay_cancel, true);
                } else if (result == 0) {
                    // Clears lastTradeNo rather than a number from the intent, so a result for an
                    // earlier trade would clear the newest one.
                    tradeNoList.remove(lastTradeNo);
                    paySuccess();
                } else {
                    DemoApplication.showToast(RechargeActivity.this, R.string.pay_failed, true);
                }
            }
        }
    }


    /**
     * Hides both icons and then shows the selected one; a payIndex matching neither constant
     * leaves both hidden.
     */
    private void updateCheckView() {
        iconCheckAlipay.setVisibility(View.INVISIBLE);
        iconCheckWeChat.setVisibility(View.INVISIBLE);

        if (payIndex == PayAlipay) {
            iconCheckAlipay.setVisibility(View.VISIBLE);

        } else if (payIndex == PayWechat) {
            iconCheckWeChat.setVisibility(View.VISIBLE);
        }
    }


}
