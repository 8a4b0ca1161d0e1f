/*
 * Runs a checkout screen that charges the fee passed in the launch intent through the in-app
 * wallet, Alipay or WeChat Pay, and reports the outcome to the caller through the activity result.
 * onCreate reads the fee and order extras, may require a pay password to be set first, and wires
 * the three payment rows and the next button. onResume refreshes the wallet balance, and the first
 * balance to arrive picks a default channel. Alipay and WeChat first fetch a trade number from
 * PTPayManager and then hand off to their managers; WeChat results come back as a broadcast to
 * WeChatPayReceiver, and wallet results come back through onActivityResult. Confirmed payments
 * from all three channels end in paySuccess, which marks a linked order as paid before closing,
 * with payIndex, lastTradeNo, order and the order flags shared across these asynchronous
 * callbacks.
 */
package com.cyridor.app.ui.wallet;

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
import android.widget.TextView;

import com.zenmeza.baas.android.HubUser;
import com.cyridor.app.DemoApplication;
import com.cyridor.app.R;
import com.cyridor.app.activity.BaseActivity;
import com.cyridor.app.activity.CheckPersonalInformationForPayPasswordActivity;
import com.cyridor.app.activity.OrderPreviewActivity;
import com.cyridor.app.manager.PTAlipayManager;
import com.cyridor.app.manager.PTPayManager;
import com.cyridor.app.manager.PTWeChatManager;
import com.cyridor.app.model.PTOrders;
import com.cyridor.app.model.PTProfile;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class PaymentActivity extends BaseActivity {

    private static final String Tag = "PaymentActivity";
    public static final String KeyDistance = "KeyDistance";
    public static final String KeyLookOrder = "KeyLookOrder";
    private boolean lookOrder;
    public static final String KeyORDERID = "KeyorderID";
    private String orderType;
    private static final int PayWallet = 0;
    private static final int PayAlipay = 1;
    private static final int PayWechat = 2;
    /**
     * Starts at -1, meaning no channel is chosen, so updateCheckView shows no tick until the first
     * balance arrives or the user taps a row.
     */
    private int payIndex = -1;
    /**
     * Holds trade numbers that have been requested but not yet confirmed as paid; an entry is
     * removed when its payment succeeds.
     */
    private List<String> tradeNoList = new ArrayList<>();
    /**
     * Stays 0 until the first balance callback, so before then the wallet check in the next button
     * rejects any positive fee.
     */
    private double accountBalance = 0;
    private double payFee = 0;
    private View btnNext;
    public static final String KeyPayFee = "KeyPayFee";
    public static final String KeyType = "KeyType";
    public static final String KeyTradeNo = "KeyTradeNo";

    public static final String KeyPaymentType = "KeyPaymentType";
    private String paymentType;
    public static final String KeyPaymentRID = "KeyPaymentRID";
    private String rid;

    /**
     * Initialized true and never reassigned in this class, so the WeChat row is hidden in
     * onCreate.
     */
    private boolean isDemo = true;
    /**
     * Set only when an order id is given without lookOrder; paySuccess then saves the order and
     * simply finishes.
     */
    private boolean isOrder = false;
    /**
     * Becomes true once an order has been marked paid locally, after which the next button only
     * retries saving the order instead of starting another charge.
     */
    private boolean isOrderPay = false;

    /**
     * Separate request codes tell onActivityResult where password setup was started: 10 from the
     * wallet path continues to confirmation, 11 from the onCreate prompt closes the screen if
     * setup fails.
     */
    private static final int ReqSetPayPwd = 10;
    private static final int ReqSetPayPwd2 = 11;

    private WeChatPayReceiver receiver;
    /**
     * Most recent trade number; it is returned to the caller by paySuccess and removed from
     * tradeNoList when WeChat reports success.
     */
    private String lastTradeNo;

    /**
     * Filled asynchronously by getOrder and stays null until its callback delivers at least one
     * order.
     */
    private PTOrders order;
    private String orderid;
    private double distance;

    /**
     * Read once in onCreate and copied onto the order whenever it is marked paid.
     */
    private String mPayPassword;
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment);
        // Set first so that backing out or finishing without paying reports a cancel to the
        // caller.
        setResult(RESULT_CANCELED);
        final PTProfile mPTProfile = PTProfile.getLocalCurrentUserProfile();
        if (mPTProfile != null) {
            mPayPassword = mPTProfile.getPayPassword();
            // A profile without a pay password gets a blocking prompt before anything else can be
            // done.
            if (mPayPassword ==null || mPayPassword.length() == 0) {
                final View alert_view = findViewById(R.id.alert_view);
                // The empty listener consumes taps on the overlay so the views beneath it do not
                // react while it is shown.
                alert_view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                    }
                });
                View alert_btn_left = findViewById(R.id.alert_btn_left);
                alert_btn_left.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        alert_view.setVisibility(View.GONE);
                        // Declining to set a password closes the screen, because no payment can
                        // proceed without one.
                        PaymentActivity.this.finish();
                    }
                });

                View alert_btn_right = findViewById(R.id.alert_btn_right);
                alert_btn_right.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent i = new Intent(PaymentActivity.this, CheckPersonalInformationForPayPasswordActivity.class);
                        // If setup does not return RESULT_OK, onActivityResult finishes this
                        // screen.
                        startActivityForResult(i, ReqSetPayPwd2);
                        alert_view.setVisibility(View.GONE);
                    }
                });

                alert_view.setVisibility(View.VISIBLE);
            }
        }
        Intent i = getIntent();
        // A missing fee reads as 0, which disables payment further down.
        payFee = i.getDoubleExtra(KeyPayFee, 0);
        lookOrder = i.getBooleanExtra(KeyLookOrder, false);
        orderType = i.getStringExtra(KeyType);
        // Defaults to 1 and is only passed on to OrderPreviewActivity after a payment.
        distance = i.getDoubleExtra(KeyDistance, 1);
        paymentType = i.getStringExtra(KeyPaymentType);
        // A missing payment type becomes "0" before it is sent with the trade number request.
        if(paymentType == null) {
            paymentType = "0";
        }
        rid = i.getStringExtra(KeyPaymentRID);
        orderid = i.getStringExtra(KeyORDERID);
        // The id must be longer than two characters; both branches load the order, but only the
        // non-lookOrder branch sets isOrder, which decides how paySuccess finishes.
        if(orderid != null&& orderid.length()>2) {
            if (lookOrder) {
                getOrder(orderid);
                Log.e(Tag, "orderid=" + orderid);
            }
            else {
                getOrder(orderid);
                isOrder = true;
            }
        }
        Log.e(Tag, "payFee=" + payFee);
        TextView total_fee_value = (TextView) findViewById(R.id.total_fee_value);
        // For a fee of 12.5 the label reads "￥12.50".
        total_fee_value.setText(new DecimalFormat("￥#0.00").format(payFee));

        Button btnBack = (Button) findViewById(R.id.btn_back);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        View root_layout = findViewById(R.id.root_layout);
        // Like the overlay, the root layout gets an empty listener that swallows taps not handled
        // by a child view.
        root_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });

        // The tick icons are looked up before the early return so that refreshAccountBalance can
        // still call updateCheckView when the fee is zero.
        iconCheckWallet = findViewById(R.id.icon_wallet_selected);
        iconCheckAlipay = findViewById(R.id.icon_aliypay_selected);
        iconCheckWeChat = findViewById(R.id.icon_wechat_selected);

        // With a zero or negative fee the payment rows and next button get no listeners, so the
        // screen only displays.
        if (payFee <= 0) {
            return;
        }
        View wallet_layout = findViewById(R.id.wallet_layout);
        wallet_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                payIndex = PayWallet;
                updateCheckView();
            }
        });

        View alipay = findViewById(R.id.alipay_layout);
        alipay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                payIndex = PayAlipay;
                updateCheckView();
            }
        });

        View wechat = findViewById(R.id.wechat_layout);
        if (isDemo) {
            wechat.setVisibility(View.GONE);
        }
        wechat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                payIndex = PayWechat;
                updateCheckView();
            }
        });

        // With payIndex still -1 this clears all three ticks until a default or a user choice
        // arrives.
        updateCheckView();

        btnNext = findViewById(R.id.btn_next);
        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // After an order was marked paid but its save failed, pressing next retries the
                // save with status 1 instead of charging again.
                if (isOrderPay) {
                    order.setStatus(1);
                    order.setPayPassword(mPayPassword);
                    order.save(new PTOrders.SaveCallback() {
                        @Override
                        public void saveCallback(boolean r) {
                            if (r) {
                                finish();
                            }
                            else {
                                DemoApplication.showToast(PaymentActivity.this, R.string.order_again_operate, true);
                            }
                        }
                    });
                    return;
                }

                if (HubUser.current() == null) {
                    DemoApplication.showToast(PaymentActivity.this, R.string.login_first, true);
                    return;
                }
                if (payIndex == PayWallet) {    // pay by wallet
                    // The balance is the last refreshed value; for example, with a balance of 50
                    // and a fee of 80 the wallet is refused.
                    if (accountBalance < payFee) {
                        DemoApplication.showToast(PaymentActivity.this, R.string.account_balance_is_not_enough, true);
                        return;
                    }
                    PTProfile myProfile = PTProfile.getLocalCurrentUserProfile();
                    // Re-read rather than using mPayPassword, because the password may have been
                    // set through the setup screen since onCreate.
                    String payPsw = myProfile == null ? null : myProfile.getPayPassword();
                    if (payPsw == null ||payPsw.length() == 0) {
                        final View alert_view = findViewById(R.id.alert_view);
                        alert_view.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                            }
                        });

                        View alert_btn_left = findViewById(R.id.alert_btn_left);
                        alert_btn_left.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Unlike the onCreate prompt, dismissing here only hides the
                                // overlay so another channel can be chosen.
                                alert_view.setVisibility(View.GONE);
                            }
                        });

                        View alert_btn_right = findViewById(R.id.alert_btn_right);
                        alert_btn_right.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent i = new Intent(PaymentActivity.this, CheckPersonalInformationForPayPasswordActivity.class);
                                // On RESULT_OK, onActivityResult goes straight on to the password
                                // confirmation screen.
                                startActivityForResult(i, ReqSetPayPwd);
                                alert_view.setVisibility(View.GONE);
                            }
                        });
                        alert_view.setVisibility(View.VISIBLE);
                        return;
                    }
                    Intent i = new Intent(PaymentActivity.this, PayPasswordConfirmActivity.class);
                    // Request code 0 is the one onActivityResult treats as a completed wallet
                    // payment when it returns RESULT_OK.
                    startActivityForResult(i, 0);
                } else if (payIndex == PayAlipay) {   // pay by alipay
                    // Disabled so that a second tap cannot request another trade number while one
                    // is pending; each failure path below enables it again.
                    btnNext.setEnabled(false);
                    PTPayManager.getPaymentTradeNo(paymentType, 0, payFee, rid, new PTPayManager.GetPaymentTradeNoCallback() {
                        @Override
                        public void getPaymentTradeNoCallback(final String tradeNo) {
                            // The trade number callback may arrive off the main thread, so the UI
                            // work is posted back to it.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (tradeNo == null) {
                                        DemoApplication.showToast(PaymentActivity.this, R.string.unable_to_get_trade_no, true);
                                        btnNext.setEnabled(true);
                                        return;
                                    }

                                    tradeNoList.add(tradeNo);
                                    lastTradeNo = tradeNo;

                                    PTAlipayManager alipayManager = new PTAlipayManager();
                                    // The amount is sent without a currency sign and with two
                                    // decimals, so a fee of 80 becomes "80.00".
                                    alipayManager.pay(PaymentActivity.this, tradeNo, getString(R.string.recharge), getString(R.string.recharge), new DecimalFormat("#0.00").format(payFee), new PTAlipayManager.PayCallback() {
                                        @Override
                                        public void payCallback(boolean r, String resultStatus) {
                                            Log.d(Tag, "Alipay r=" + r + "| resultStatus=" + resultStatus);

                                            // Only "9000" counts as a confirmed payment and goes
                                            // through paySuccess, which keeps the button disabled
                                            // until its delayed step.
                                            if (resultStatus.equals("9000")) {
                                                tradeNoList.remove(tradeNo);
                                                paySuccess();
                                            } else {
                                                // "8000" shows a waiting message and is handled like
                                                // a provisional success: RESULT_OK is set without
                                                // the pay type or trade number extras, and the order
                                                // is marked paid at once rather than after
                                                // paySuccess's delay.
                                                if (resultStatus.equals("8000")) {
                                                    DemoApplication.showToast(PaymentActivity.this, R.string.please_waiting_pay_result, true);
                                                    setResult(RESULT_OK);
                                                    if(lookOrder) {
                                                        // Set before saving so that, if the save fails, the
                                                        // next button retries only the save.
                                                        isOrderPay = true;
                                                        order.setStatus(1);
                                                        order.setPayPassword(mPayPassword);
                                                        order.save(new PTOrders.SaveCallback() {
                                                            @Override
                                                            public void saveCallback(boolean r) {
                                                                if (r) {
                                                                    Intent i = new Intent(PaymentActivity.this, OrderPreviewActivity.class);
                                                                    i.putExtra(KeyORDERID, order.getId());
                                                                    i.putExtra(KeyType, orderType);
                                                                    i.putExtra(KeyLookOrder, true);
                                                                    i.putExtra(KeyDistance, distance);
                                                                    startActivity(i);
                                                                    finish();
                                                                }
                                                                else {
                                                                    DemoApplication.showToast(PaymentActivity.this, R.string.order_again_operate, true);
                                                                }
                                                            }
                                                        });
                                                    }
                                                    // When no order is linked and lookOrder is false,
                                                    // the screen closes right away with RESULT_OK
                                                    // already set.
                                                    if (isOrder) {
                                                        isOrderPay = true;
                                                        order.setStatus(1);
                                                        order.setPayPassword(mPayPassword);
                                                        order.save(new PTOrders.SaveCallback() {
                                                            @Override
                                                            public void saveCallback(boolean r) {
                                                                if (r) {
                                                                    finish();
                                                                }
                                                                else {
                                                                    DemoApplication.showToast(PaymentActivity.this, R.string.order_again_operate, true);
                                                                }
                                                            }
                                                        });
                                                    } else if (!lookOrder)
                                                    finish();
                                                } else if (resultStatus.equals("6001")) {
                                                    // cancelled
                                                } else if (resultStatus.equals("6002")) {
                                                    DemoApplication.showToast(PaymentActivity.this, R.string.network_error, true);
                                                    // network error
                                                } else {
                                                    DemoApplication.showToast(PaymentActivity.this, R.string.pay_failed, true);
                                                }
                                                // Every outcome other than "9000" re-enables the
                                                // button so the user can try again.
                                                btnNext.setEnabled(true);
                                            }
                                        }
                                    });
                                }
                            });
                        }
                    });
                } else if (payIndex == PayWechat) {   // pay by wechat
                    btnNext.setEnabled(false);
                    PTPayManager.getPaymentTradeNo(paymentType, 0, payFee,rid, new PTPayManager.GetPaymentTradeNoCallback() {
                        @Override
                        public void getPaymentTradeNoCallback(final String tradeNo) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (tradeNo == null) {
                                        DemoApplication.showToast(PaymentActivity.this, R.string.unable_to_get_trade_no, true);
                                        btnNext.setEnabled(true);
                                        return;
                                    }

                                    // The WeChat trade number has its dashes removed and is capped
                                    // at 32 characters; for example, a 36-character value with
                                    // four dashes becomes exactly 32, and a 40-character value
                                    // without dashes is cut to its first 32.
                                    String newTradeNo = tradeNo.replace("-", "");
                                    if (newTradeNo.length() > 32) {
                                        newTradeNo = newTradeNo.substring(0, 32);
                                    }

                                    // The unmodified trade number is the one recorded, so the
                                    // receiver removes it from tradeNoList on success.
                                    tradeNoList.add(tradeNo);
                                    lastTradeNo = tradeNo;

                                    // The receiver is registered once and reused for later
                                    // attempts; onDestroy unregisters it.
                                    if (receiver == null) {
                                        receiver = new WeChatPayReceiver();
                                        IntentFilter filter = new IntentFilter("com.cyridor.app.wxapi.pay.result");
                                        // On API 33 and above, RECEIVER_NOT_EXPORTED limits
                                        // delivery to broadcasts sent from within the app itself.
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                                            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
                                        } else {
                                            registerReceiver(receiver, filter);
                                        }
                                    }

                                    PTWeChatManager weChatManager = PTWeChatManager.getInstance();
                                    // The final payment result does not come through this callback
                                    // but later, as a broadcast to WeChatPayReceiver.
                                    weChatManager.pay(getString(R.string.recharge), getString(R.string.recharge), newTradeNo, new DecimalFormat("#0.00").format(payFee), "http://notify.example", new PTWeChatManager.PayCallback() {
                                        @Override
                                        public void onRequestOrderFailed() {
                                            DemoApplication.showToast(PaymentActivity.this, R.string.pay_failed, true);
                                            btnNext.setEnabled(true);
                                        }

                                        @Override
                                        public void onStartWeChatPayActivity() {
                                            // The button is re-enabled once the WeChat screen
                                            // opens, since the outcome arrives separately through
                                            // the receiver.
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

    @Override
    protected void onDestroy() {
        // Nulled after unregistering so a later check cannot try to unregister it twice.
        if (receiver != null) {
            unregisterReceiver(receiver);
            receiver = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshed on every resume, so a balance changed while another screen was in front is
        // picked up.
        refreshAccountBalance();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 0 is the password confirmation started from the wallet path or after
        // password setup.
        if (requestCode == 0 && resultCode == RESULT_OK) {
            paySuccess();
        } else if (requestCode == ReqSetPayPwd && resultCode == RESULT_OK) {
            Intent i = new Intent(PaymentActivity.this, PayPasswordConfirmActivity.class);
            startActivityForResult(i, 0);
        } else if (requestCode == ReqSetPayPwd2 && resultCode != RESULT_OK) {
            finish();
        }
    }

    private void refreshAccountBalance() {
        // Fetches the wallet balance, shows it, and chooses a default channel only on the first
        // successful fetch.
        PTProfile.getAccountBalance(new PTProfile.GetAccountBalanceCallback() {
            @Override
            public void onBalance(double value) {
                accountBalance = value;
                TextView account_balance = (TextView) findViewById(R.id.account_balance);
                account_balance.setText(new DecimalFormat("￥#0.00").format(value));

                // Only the first balance picks a default, so later resumes do not override a
                // channel the user has chosen.
                if (isFirstFresh) {
                    isFirstFresh = false;
                    // A balance of 50 against a fee of 80 preselects Alipay; a balance equal to
                    // the fee preselects the wallet.
                    if (accountBalance >= payFee) {
                        payIndex = PayWallet;
                    } else {
                        payIndex = PayAlipay;
                    }
                    updateCheckView();
                }
            }

            @Override
            public void onUnavailable() {
                // On failure accountBalance keeps its previous value and isFirstFresh stays true,
                // so the next resume can still pick a default.
                DemoApplication.showToast(PaymentActivity.this, R.string.failed_to_get_account_balance, true);
            }
        });
    }

    private boolean isFirstFresh = true;
    /**
     * Shared success path for all three channels: it returns the result to the caller, then after
     * a delay marks any linked order as paid and leaves.
     */
    private void paySuccess() {
        DemoApplication.showToast(PaymentActivity.this, R.string.pay_success, true);
        // The launching intent is reused as the result data, with the channel and trade number
        // added.
        Intent i = getIntent();
        // Stored under the key "paid" as the channel index 0, 1 or 2.
        i.putExtra(KeyPayType, payIndex);
        i.putExtra(KeyTradeNo, lastTradeNo);
        setResult(RESULT_OK, i);
        // The 1500 ms delay gives the success message time to show before the screen closes or
        // moves on.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                btnNext.setEnabled(true);
                // lookOrder and isOrder are never both true, as onCreate sets them, so at most one
                // order save runs here.
                if (lookOrder) {
                    isOrderPay = true;
                    order.setStatus(1);
                    order.setPayPassword(mPayPassword);
                    order.save(new PTOrders.SaveCallback() {
                        @Override
                        public void saveCallback(boolean r) {
                            if (r) {
                                // In look-order mode a successful save opens the order preview
                                // with the same order extras this screen received.
                                Intent i = new Intent(PaymentActivity.this, OrderPreviewActivity.class);
                                i.putExtra(KeyORDERID, order.getId());
                                i.putExtra(KeyType, orderType);
                                i.putExtra(KeyLookOrder, true);
                                i.putExtra(KeyDistance, distance);
                                startActivity(i);
                                finish();
                            }
                            else {
                                DemoApplication.showToast(PaymentActivity.this, R.string.order_again_operate, true);
                            }
                        }
                    });
                }
                if (isOrder) {
                    isOrderPay = true;
                    order.setStatus(1);
                    order.setPayPassword(mPayPassword);
                    order.save(new PTOrders.SaveCallback() {
                        @Override
                        public void saveCallback(boolean r) {
                            if (r) {
                                finish();
                            }
                            else {
                                DemoApplication.showToast(PaymentActivity.this, R.string.order_again_operate, true);
                            }
                        }
                    });
                } else if (!lookOrder)
                finish();
            }
        }, 1500);
    }

    private View iconCheckAlipay;
    private View iconCheckWallet;
    private View iconCheckWeChat;

    /**
     * Hides all three ticks and then shows only the one matching payIndex, so any other value,
     * such as the initial -1, leaves none visible.
     */
    private void updateCheckView() {
        iconCheckWallet.setVisibility(View.INVISIBLE);
        iconCheckAlipay.setVisibility(View.INVISIBLE);
        iconCheckWeChat.setVisibility(View.INVISIBLE);

        if (payIndex == PayAlipay ) {
            iconCheckAlipay.setVisibility(View.VISIBLE);
        } else if (payIndex == PayWechat) {
            iconCheckWeChat.setVisibility(View.VISIBLE);
        } else if (payIndex == PayWallet) {
            iconCheckWallet.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The result key used in paySuccess for the chosen channel index.
     */
    public static final String KeyPayType = "paid";
    /**
     * Receives the payment result that the WeChat flow broadcasts after its own screen closes.
     */
    public class WeChatPayReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("com.cyridor.app.wxapi.pay.result")) {
                // A missing result code defaults to -3 and is reported as a cancel; 0 is success
                // and any other value is a failure.
                int result = intent.getIntExtra("KeyReulstCode", -3);
                if (result == -3) {
                    DemoApplication.showToast(PaymentActivity.this, R.string.pay_cancel, true);
                } else if (result != 0) {
                    DemoApplication.showToast(PaymentActivity.this, R.string.pay_failed, true);
                } else {
                    // On success the pending trade number is dropped and the shared success path
                    // runs.
                    tradeNoList.remove(lastTradeNo);
                    paySuccess();
                }
            }
        }
    }
    /**
     * Loads the order asynchronously and keeps only the first match; a null or empty result leaves
     * order unchanged.
     */
    private void getOrder(String orderID) {
        PTOrders.getOrdersByID(orderID, new PTOrders.GetCallback() {
            @Override
            public void getCallback(List<PTOrders> listPTOrders) {
                if (listPTOrders != null && listPTOrders.size() > 0) {
                    order = listPTOrders.get(0);
                    Log.i(Tag,"listPTOrders="+listPTOrders.toString());
                }
            }
        });
    }
}
