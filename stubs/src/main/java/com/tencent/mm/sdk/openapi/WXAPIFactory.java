// Stand-in for WeChat's old SDK WXAPIFactory (not served; billing): no WeChat app is installed, so nothing is paid.
package com.tencent.mm.sdk.openapi;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.modelpay.PayResp;

public final class WXAPIFactory {
    /** Whether a WeChat app is on the device; only test code may set it (from this package). */
    static boolean installed = false;
    /** What that WeChat app answers to a payment: 0 paid, -2 cancelled by the user. */
    static int payErrCode = -2;

    private static final String EXTRA_TYPE = "wx_stand_in_type";
    private static final String EXTRA_ERR_CODE = "wx_stand_in_err_code";
    private static final String EXTRA_ERR_STR = "wx_stand_in_err_str";

    private WXAPIFactory() {
    }

    public static IWXAPI createWXAPI(Context context, String appId) {
        return new Api(context, appId);
    }

    private static final class Api implements IWXAPI {
        private final Context context;
        private String appId;

        Api(Context context, String appId) {
            this.context = context;
            this.appId = appId;
        }

        @Override
        public boolean registerApp(String appId) {
            this.appId = appId;
            return installed;
        }

        @Override
        public boolean isWXAppInstalled() {
            return installed;
        }

        @Override
        public boolean isWXAppSupportAPI() {
            return installed;
        }

        /**
         * With no WeChat app nothing is sent. Otherwise a complete payment request is answered the
         * way WeChat answers: by starting the app's <package>.wxapi.WXPayEntryActivity with the result.
         */
        @Override
        public boolean sendReq(BaseReq req) {
            if (!installed || appId == null || !(req instanceof PayReq) || !complete((PayReq) req)) {
                return false;
            }
            Intent intent = new Intent();
            intent.setComponent(new ComponentName(context.getPackageName(),
                    context.getPackageName() + ".wxapi.WXPayEntryActivity"));
            intent.putExtra(EXTRA_TYPE, req.getType());
            intent.putExtra(EXTRA_ERR_CODE, payErrCode);
            intent.putExtra(EXTRA_ERR_STR, payErrCode == 0 ? null : "用户取消");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            context.startActivity(intent);
            return true;
        }

        private boolean complete(PayReq r) {
            for (String s : new String[]{r.appId, r.partnerId, r.prepayId, r.nonceStr, r.timeStamp, r.packageValue, r.sign}) {
                if (s == null || s.isEmpty()) return false;
            }
            return true;
        }

        @Override
        public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
            if (intent == null || handler == null || intent.getIntExtra(EXTRA_TYPE, 0) != PayReq.TYPE) return false;
            PayResp resp = new PayResp();
            resp.errCode = intent.getIntExtra(EXTRA_ERR_CODE, -1);
            resp.errStr = intent.getStringExtra(EXTRA_ERR_STR);
            handler.onResp(resp);
            return true;
        }
    }
}
