/*
 * Handles WeChat Pay results. onCreate and onNewIntent both hand their intent to the WeChat API,
 * which calls back onResp. On a successful payment response, the server is queried with
 * PayUtils.tradeId. Only a confirmed server status broadcasts ACTION_PAY_RESULT and closes the
 * activity.
 */
package com.cyridor.app.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.zenmeza.baas.android.HubDocument;
import com.zenmeza.baas.android.json.JsonObject;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.cyridor.app.manager.PTPayManager;
import com.cyridor.app.utils.PayUtils;
import com.cyridor.app.utils.ToastUtil;

public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {

	public static final String ACTION_PAY_RESULT = "com.cyridor.app.wxapi.pay.result";
	/**
	 * The broadcast is only sent from the success branch, so this extra always holds errCode 0.
	 */
	public static final String EXTRA_RESULT_CODE = "KeyReulstCode";
	private static final String TAG = "MicroMsg.SDKSample.WXPayEntryActivity";

    private IWXAPI wxApi;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		wxApi = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID");
		
        wxApi.handleIntent(getIntent(), this);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Replacing the stored intent makes later getIntent calls return this newest launch rather
		// than the one from creation.
		setIntent(intent);
        wxApi.handleIntent(intent, this);
	}

	@Override
	public void onReq(BaseReq req) {
	}

	@Override
	public void onResp(final BaseResp resp) {
        // 5: pay-by-WeChat command type
        if (resp.getType() == 5) {
        	 int errCode = resp.errCode;
             if (errCode == 0) {//成功

            	 // 支付成功，向服务器请求查询支付结果
            	 JsonObject contents = new JsonObject();
            	 contents.put("id", PayUtils.tradeId);
            	 
     			// The callback keeps references to resp and this activity, so it can broadcast and
     			// finish once the server replies.
     			PTPayManager.queryPayment(contents.toString(), new PTPayManager.GetPaymentCallback() {
     				
     				// Stays 0 when no payment or no "status" comes back, so that case counts as failure.
     				int status;
     				
					@Override
					public void onPayment(HubDocument result) {
						
						if (result != null && result.contains("status")) {
							status = result.getInt("status", 0);
						}
						
						// Only status 2 counts as paid. A missing status stays 0 and takes the
						// toast branch, which leaves the activity open.
						if (status == 2) { // 支付成功
                            Intent intent = new Intent(ACTION_PAY_RESULT);
                            intent.putExtra(EXTRA_RESULT_CODE, resp.errCode);
                            sendBroadcast(intent);
                            WXPayEntryActivity.this.finish();
						} else { 
                            ToastUtil.show(WXPayEntryActivity.this, "后台服务器，支付失败");
						}
						
					}
				});
             }
             
             // An errCode of -2 means the user cancelled, so the activity closes without a
             // broadcast.
             if (errCode == -2) {//取消
                 finish();
             }
        }
	}
}
