/*
 * Lets the user top up a wallet by entering an amount and paying through Alipay or WeChat. A text
 * watcher keeps the amount in plain decimal form with at most two fractional digits. submit checks
 * the amount against a 3000 limit, and startPay asks PTPayManager to create a payment. It then
 * hands the returned trade number to PTAlipayManager, or copies the returned document's fields
 * into a WeChat PayReq. Results come back through the Alipay callback or through a broadcast
 * caught by WeChatPayReceiver, and both success paths end in onPaySuccess.
 */
package com.cyridor.app.activity.wallet;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenmeza.baas.android.HubDocument;
import com.zenmeza.baas.android.HubUser;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.cyridor.app.R;
import com.cyridor.app.TimeApplication;
import com.cyridor.app.activity.BaseAcivity;
import com.cyridor.app.manager.PTPayManager;
import com.cyridor.app.manager.PTAlipayManager;
import com.cyridor.app.utils.PayUtils;
import com.cyridor.app.utils.ToastUtil;

import java.util.ArrayList;
import java.util.List;

public class RechargeActivity extends BaseAcivity {
	EditText amountInput;
	/**
	 * Selected payment method, either payTypeAlipay or payTypeWeixin; only selectPayType changes
	 * it, and startPay reads it to pick a branch.
	 */
	private int payType = payTypeAlipay;
	/**
	 * Computed once in onCreate; when false, the WeChat branch of startPay stops with a toast
	 * before any payment is created.
	 */
	private boolean wxAvailable;
	private ImageView alipayCheck;
	private ImageView weixinCheck;
	private TextView ensureButton;
	public static final String wxAppId = "YOUR_WECHAT_APP_ID";
	IWXAPI wxApi;
	WeChatPayReceiver payReceiver;
	private static final int payTypeAlipay = 0;
	private static final int payTypeWeixin = 1;
	
	/**
	 * Alipay trade numbers started from this screen: one is added when onTradeNo delivers a
	 * non-empty value and removed when a success result is handled.
	 */
	List<String> pendingTradeNos = new ArrayList<>();
	
    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setTheme(R.style.theme_publish_pt);
        setContentView(R.layout.act_recharge);
        wxApi = WXAPIFactory.createWXAPI(this, null);
        wxAvailable = wxApi.isWXAppInstalled() && wxApi.isWXAppSupportAPI();
        initViews();
    }

    private void initViews() {
    	ImageView backButton = (ImageView) findViewById(R.id.btn_back);
    	alipayCheck = (ImageView) findViewById(R.id.iv_alipay_choosed);
    	weixinCheck = (ImageView) findViewById(R.id.iv_weixin_choosed);
    	TextView titleText = (TextView) findViewById(R.id.title_text);
    	ensureButton = (TextView) findViewById(R.id.tv_ensure_recharge);
    	amountInput = (EditText) findViewById(R.id.et_recharge_value);
    	titleText.setText(getResources().getString(R.string.recharge));
    	RelativeLayout alipayLayout = (RelativeLayout) findViewById(R.id.rl_alipay);
    	RelativeLayout weixinLayout = (RelativeLayout) findViewById(R.id.rl_weixin);
    	backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
    	alipayLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				selectPayType(payTypeAlipay);
			}
		});
    	weixinLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				selectPayType(payTypeWeixin);
			}
		});
    	amountInput.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start,
					int before, int count) {
				// Keeps at most two digits after the dot. Example: "12.345" has length 6 and its
				// dot at index 2, so 6-1-2=3 > 2 and the text is cut to "12.34" with the cursor at
				// the end.
				if (s.toString().contains(".")) {
					if (s.length() - 1 - s.toString().indexOf(".") > 2) {
						s = s.toString().subSequence(0,
								s.toString().indexOf(".") + 3);
						amountInput.setText(s);
						amountInput.setSelection(s.length());
					}
				}
				// A leading dot gets a zero prefix, so ".5" becomes "0.5", with the cursor placed
				// right after the dot at index 2.
				if (s.toString().startsWith(".")) {
					s = "0" + s;
					amountInput.setText(s);
					amountInput.setSelection(2);
				}

				// A leading zero may only be followed by a dot: "05" is reset to "0", while "0.5"
				// stays. Each setText re-enters this watcher, but the rewritten text no longer
				// meets the condition that changed it, so the re-entry stops there.
				if (s.toString().startsWith("0")
						&& s.toString().trim().length() > 1) {
					if (!s.toString().substring(1, 2).equals(".")) {
						amountInput.setText(s.subSequence(0, 1));
						amountInput.setSelection(1);
					}
				}

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
    	ensureButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				submit();
			}
		});
    }
    
    final void submit() {
    	// Empty input and amounts above 3000 are rejected with a toast; the limit is compared as a
    	// float, so "3000.00" passes and "3000.01" does not.
    	String amount = amountInput.getText().toString().trim();
    	if (amount.isEmpty()) {
			ToastUtil.show(getApplicationContext(), R.string.input_recharge_value);
    	} else if (Float.valueOf(amount) > 3000) {
    		ToastUtil.show(getApplicationContext(), R.string.out_of_recharge_value);
    	} else {
    		startPay(amount);
    	}
    }
    
    /**
     * Latest trade number set by the Alipay branch; WeChatPayReceiver reads it when a success
     * result arrives.
     */
    String tradeNo;
    private void startPay(final String amount) {
    	// Blocks repeat taps while a payment is being started; onResume is the only place that
    	// makes the button clickable again.
    	ensureButton.setClickable(false);
    	if (HubUser.current() == null) {
    		ToastUtil.show(getApplicationContext(), "请重试");
    		return;
    	}
    	String userId = HubUser.current().getName();
    	if (payType == payTypeAlipay) {
    		// The Alipay branch uses only onTradeNo and leaves the document callback empty; the
    		// WeChat branch passes the same arguments except 2 in place of 1.
    		PTPayManager.createPayment("0", 0, Double.parseDouble(amount),
				userId, 1, new PTPayManager.GetPaymentTradeNoCallback() {
					
					@Override
					public void onPaymentDocument(HubDocument document) {
					}
					
					@Override
					public void onTradeNo(final String tradeNo) {
						// Switches to the UI thread before showing toasts or starting the payment
						// with this activity.
						runOnUiThread(new Runnable() {
							public void run() {
								if (tradeNo == null || tradeNo.isEmpty()) {
							        ToastUtil.show(TimeApplication.getInstance().getApplicationContext(), "无法生成订单号");
							        return;
								}
								pendingTradeNos.add(tradeNo);
								RechargeActivity.this.tradeNo  = tradeNo;
								PTAlipayManager payment = new PTAlipayManager();
								payment.pay(RechargeActivity.this, tradeNo,
										getString(R.string.recharge),
										getString(R.string.recharge),
										amount, new PTAlipayManager.PayCallback() {
											
											@Override
											public void onPayResult(boolean success,
													String result) {
												// 9000 is handled as success. 8000 closes the screen
												// with RESULT_OK but shows no success toast and
												// leaves the number in pendingTradeNos. 6001 does
												// nothing, 6002 shows a network error, and any other
												// code shows a failure toast.
												if ("9000".equals(result)) {
													pendingTradeNos.remove(tradeNo);
													onPaySuccess();
												} else if ("8000".equals(result)) {
													ToastUtil.show(getApplicationContext(), 
															R.string.please_waiting_pay_result);
													setResult(RESULT_OK);
													finish();
												} else if ("6001".equals(result)) {
													
												} else if ("6002".equals(result)) {
													ToastUtil.show(getApplicationContext(), R.string.network_error);
												} else {
													ToastUtil.show(getApplicationContext(), R.string.pay_failed);
												}
											}
										});
							}
						});
					}
				});
		} else {
			if (!wxAvailable) {
				ToastUtil.show(this, "请安装微信程序");
				return;
			}
			// The WeChat branch uses only onPaymentDocument; each PayReq field is filled only when
			// the document has that key, so a missing key leaves the field unset.
			PTPayManager.createPayment("0", 0, Double.parseDouble(amount),
			        userId, 2, new PTPayManager.GetPaymentTradeNoCallback() {
				@Override
				public void onTradeNo(String tradeNo) {
				}
				
				@Override
				public void onPaymentDocument(final HubDocument doc) {
					runOnUiThread(new Runnable() {
						public void run() {
							PayReq req = new PayReq();
							// With a null document nothing is sent and no message is shown.
							if (doc != null) {
								PayUtils.tradeId = doc.getId();
								if(doc.contains("appid")){
									req.appId = doc.getString("appid",
											null);
								}
								if(doc.contains("noncestr")){
									req.nonceStr = doc.getString("noncestr",
											null);
								}
								if(doc.contains("partnerid")){
									req.partnerId = doc.getString(
											"partnerid", null);
								}
								if(doc.contains("paysign")){
									req.sign = doc.getString("paysign",
											null);
								}	
								if(doc.contains("pkg")){
									req.packageValue = doc.getString("pkg",
											null);
								}
								if(doc.contains("prepayid")){
									req.prepayId = doc.getString(
										"prepayid", null);
								}
								if(doc.contains("timestamp")){
									req.timeStamp = doc.getString(
											"timestamp", null);
								}
								// The receiver is registered on the first WeChat payment only and
								// is reused for later ones on this screen.
								if (payReceiver == null) {
									payReceiver = new WeChatPayReceiver();
									IntentFilter filter = new IntentFilter("com.cyridor.app.wxapi.pay.result");
									registerReceiver(payReceiver, filter);
								}
								if (wxApi != null) {
									// The app is registered with the app id constant right before
									// each request is sent.
									wxApi.registerApp(wxAppId);
									wxApi.sendReq(req);
								}
							}
						}
					});
				}
			});
		}
    }
    
    public class WeChatPayReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if ("com.cyridor.app.wxapi.pay.result".equals(intent.getAction())) {
				// A missing extra defaults to -3 and so counts as a cancel; 0 is success, and any
				// other value is a failure.
				int reulst = intent.getIntExtra("KeyReulstCode", -3);
				if (reulst == -3) {
					ToastUtil.show(getApplicationContext(), R.string.pay_cancel);
				} else if (reulst == 0) {
					pendingTradeNos.remove(tradeNo);
					onPaySuccess();
				} else {
					ToastUtil.show(getApplicationContext(), R.string.pay_failed);
				}
			}
		}
	}
    
    final void selectPayType(int type) {
    	payType = type;
    	if (payType == payTypeAlipay) {
    		alipayCheck.setVisibility(View.VISIBLE);
    		weixinCheck.setVisibility(View.GONE);
    	} else {
    		alipayCheck.setVisibility(View.GONE);
    		weixinCheck.setVisibility(View.VISIBLE);
    	}
    }

    final void onPaySuccess() {
    	ToastUtil.show(getApplicationContext(), R.string.pay_success);
        setResult(RESULT_OK);
        // The 1500 ms delay leaves the success toast on screen before the activity finishes; new
        // Handler() binds to the calling thread's looper.
        new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				finish();
			}
		}, 1500);
	}
    
    @Override
    protected void onResume() {
    	super.onResume();
		ensureButton.setClickable(true);
    }
}
