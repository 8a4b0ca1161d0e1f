/*
 * Runs one payment through the channel chosen by payType: wallet with a pay password ("0"), Alipay
 * ("1") or WeChat ("2"). Each constructor stores the order data and calls initPay, which checks
 * the WeChat client, starts loading the release order for "relorder" flows, reads the stored pay
 * password and then calls startPayment, so building an instance starts the payment. Results come
 * back through SDK callbacks, which are posted to handler, or through app-local broadcasts caught
 * by the inner receivers, which store inputPassword and clear canCallBack. Successful paths end in
 * finishPayResult, which either returns a result to the calling activity ("order") or saves
 * releaseOrder and opens a success screen ("relorder").
 */
package com.cyridor.app.utils;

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

import com.zenmeza.baas.android.HubDocument;
import com.zenmeza.baas.android.HubHandler;
import com.zenmeza.baas.android.HubResult;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.cyridor.app.R;
import com.cyridor.app.TimeApplication;
import com.cyridor.app.activity.pay.PayPasswordConfirmActivity;
import com.cyridor.app.activity.pay.PaySuccessActivity;
import com.cyridor.app.activity.pay.SettingPaypswActivity;
import com.cyridor.app.manager.PTPayManager;
import com.cyridor.app.manager.PTAlipayManager;
import com.cyridor.app.model.PTProfile;
import com.cyridor.app.model.PTReleaseOrder;
import com.cyridor.app.widget.PopWindowUtil;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class PayUtils {
    /**
     * Sent to both payment backends, formatted to two decimals for Alipay, and returned in the
     * "KeyRedPacket" extra.
     */
    final double amount;
    private final String targetId;
    private final String subject;
    private final String orderType;
    private String remark;
    private String payType;//支付方式：0：钱包，1：支付宝，2：微信
    private String payPassword;
    /**
     * Used as the SDK context, as the activity that gets a result and finishes for "order", and as
     * the sender of the broadcasts.
     */
    final Activity activity;
    private final View anchorView;
    private String cachedOrderId;
    private String cachedPayType;
    /**
     * Created lazily by PaypswReceiver only after the user has set a new pay password.
     */
    private PayReceiver payReceiver;
    public static final String TAG = "PayUtils";
    /**
     * When true, initPay logs orderId and leaves payPending unset.
     */
    private boolean debugLog = false;
    private boolean payPending = false;
    private boolean isPaying = false;
    /**
     * The Alipay path adds each trade number here, and WeChatPayReceiver removes currentTradeNo on
     * a success code.
     */
    List<String> pendingTradeNos = new ArrayList<>();
    /**
     * Built in the constructor, so it is bound to that thread's Looper, and that thread must have
     * one. Posted SDK callbacks run there.
     */
    final Handler handler;
    private double balance;
    // 当前用户尝试输入的密码
    String inputPassword;
    //0钱包，1支付宝，2微信
    private static final String TYPE_WALLET = "0";
    private static final String TYPE_ALIPAY = "1";
    private static final String TYPE_WECHAT = "2";
    /**
     * Set in initPay from isWXAppInstalled and isWXAppSupportAPI. When false, the WeChat branch
     * shows a toast and stops.
     */
    private boolean wxAvailable;
    //微信接口
    IWXAPI wxApi;
    //判断是否可以回调支付结果
    boolean canCallBack = true;
    /**
     * Assigned only on the Alipay path, when a trade number arrives.
     */
    String currentTradeNo;
    PaypswReceiver paypswReceiver;
    PayOneReceiver payOneReceiver;
    final String orderId;
    /**
     * Only the ten-argument constructor sets it. 2 sends a broadcast, 3 adds a refresh broadcast
     * after a save, and any other value, including the default 0, only saves.
     */
    int sourceType;

    public interface BackResult{
        void onResult(int code);
    }

    /**
     * Calls initPay as its last step, so every field it reads must already be assigned above it.
     */
    public PayUtils(double amount, String targetId, String subject, String orderType, String payType,View anchorView, Activity activity,String orderId,int sourceType,String remark) {
        this.amount = amount;
        this.targetId = targetId;
        this.subject = subject;
        this.orderType = orderType;
        this.payType = payType;
        this.activity = activity;
        this.anchorView = anchorView;
        this.orderId=orderId;
        this.sourceType=sourceType;
        this.remark=remark;
        handler = new Handler();
        initPay(payType);
    }
    /**
     * Leaves sourceType at 0, so a "relorder" payment always takes the save-and-show-success path
     * in finishPayResult.
     */
    public PayUtils(double amount, String targetId, String subject, String orderType, String payType,View anchorView, Activity activity,String orderId,String remark) {
        this.amount = amount;
        this.targetId = targetId;
        this.subject = subject;
        this.orderType = orderType;
        this.payType = payType;
        this.activity = activity;
        this.anchorView = anchorView;
        this.orderId=orderId;
        this.remark=remark;
        handler = new Handler();
        initPay(payType);
    }
    /**
     * Only replaces the field and starts nothing. The new type takes effect at the next
     * startPayment call.
     */
    public void setPayType(String type){
        payType=type;
    }

    /**
     * A null orderId or one of up to two characters skips order loading. For "order",
     * loadCompletedOrder sends no query, because it only queries for "relorder".
     */
    public void initPay(String payType){
        this.payType=payType;
        // Created with a null app id. The id is registered just before sendReq on the WeChat path.
        wxApi = WXAPIFactory.createWXAPI(activity, null);
        wxAvailable = wxApi.isWXAppInstalled() && wxApi.isWXAppSupportAPI();
        if (orderId != null && orderId.length() > 2) {
            if ("order".equals(orderType)) {
                if (debugLog) {
                    loadCompletedOrder(orderId);
                    Log.e(TAG, "orderid=" + orderId);
                } else {
                    loadCompletedOrder(orderId);
                    payPending = true;
                }
            }else if("relorder".equals(orderType)){
                loadCompletedOrder(orderId);
            }
        }
        // If there is no local profile, payPassword keeps its earlier value.
        PTProfile profile = PTProfile.getLocalCurrentUserProfile();
        if (profile != null) {
            payPassword = profile.getPayPassword();
        }
        // Runs last, so payType and wxAvailable are set before the channel is chosen.
        startPayment();
    }
    /**
     * Branches on payType. A value other than "0", "1" or "2" does nothing.
     */
    public void startPayment(){
        if(TYPE_WALLET.equals(payType)){
            // Uses the first "payment_auth" document. An "s" of 0 means no pay password is set
            // yet. Any other value goes straight to password confirmation. A failed result or a
            // missing "s" does nothing, and an empty list makes get(0) throw.
            HubDocument.fetchAll("payment_auth", new HubHandler<List<HubDocument>>() {
                @Override
                public void handle(HubResult<List<HubDocument>> result) {
                    if(result.isSuccess()){
                        HubDocument hubDocument = result.value().get(0);
                        if(hubDocument.contains("s")){
                            if(hubDocument.getInt("s")==0){
                                // Only OK acts: it opens the password setup screen and listens for
                                // "findpsw". Cancel just closes the pop-up.
                                PopWindowUtil.showCenterPop(activity.getWindow().getDecorView().getRootView(), "", TimeApplication.getInstance().getApplicationContext().getResources().getString(R.string.please_set_pay_password_first), "取消", "确定", 1, new PopWindowUtil.OnCenterClickListener() {
                                    @Override
                                    public void onOkClickText(String text) {

                                    }

                                    @Override
                                    public void onCancelClick() {

                                    }

                                    @Override
                                    public void onOkClick() {
                                        Intent intent = new Intent(TimeApplication.getInstance().getApplicationContext(), SettingPaypswActivity.class);
                                        // Needed because the activity is started from the
                                        // application context rather than from an Activity.
                                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        TimeApplication.getInstance().getApplicationContext().startActivity(intent);
                                        if (paypswReceiver == null) {
                                            paypswReceiver = new PaypswReceiver();
                                        }
                                        registerAppReceiver(paypswReceiver, new IntentFilter("findpsw"));

                                    }
                                });
                            }else{
                                // The entered password comes back as a "PayWalletpsw" broadcast,
                                // which PayOneReceiver handles.
                                Intent intent = new Intent(TimeApplication.getInstance().getApplicationContext(), PayPasswordConfirmActivity.class);
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                TimeApplication.getInstance().getApplicationContext().startActivity(intent);
                                if(payOneReceiver==null){
                                    payOneReceiver = new PayOneReceiver();
                                }
                                IntentFilter intentFilter = new IntentFilter("PayWalletpsw");
                                registerAppReceiver(payOneReceiver, intentFilter);
                            }
                        }
                    }
                }
            });
        }
        else if (TYPE_ALIPAY.equals(payType)) {
            // The channel argument 1 here, and 2 on the WeChat path, is the only argument that
            // differs between the two createPaymentWithTag calls.
            DialogUtils.showLoading(activity,"等待中。。。");
            PTPayManager.createPaymentWithTag(targetId,0, amount, subject,1,remark,new PTPayManager.GetPaymentTradeNoCallback(){
                @Override
                public void onTradeNo(String tradeNo) {
                    // Posted to handler so the dialog, toast and Alipay call run on the thread
                    // that built this object.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            DialogUtils.dismissLoading();
                            // A null trade number ends the attempt with a toast and starts no
                            // payment.
                            if (tradeNo == null) {
                                ToastUtil.show(TimeApplication.getInstance().getApplicationContext(), "无法生成订单号");
                            } else {
                                pendingTradeNos.add(tradeNo);
                                currentTradeNo = tradeNo;
                                final PTAlipayManager alipay = new PTAlipayManager();
                                // "#0.00" gives two decimals and at least one integer digit, for
                                // example 0.5 → "0.50" and 1234.567 → "1234.57".
                                alipay.pay(activity, tradeNo, "支付", "支付", new DecimalFormat("#0.00").format(amount), new PTAlipayManager.PayCallback() {
                                    @Override
                                    public void onResult(boolean success, String desc) {
                                        //支付成功
                                        if (desc.equals("9000")) {
                                            finishPayResult();
                                        } else if (desc.equals("8000")) {
                                            ToastUtil.show(TimeApplication.getInstance().getApplicationContext(), "请等待服务器确认支付结果");
                                        } else if (!desc.equals("6001")) {
                                            // 6001：用户取消，不提示
                                            if (desc.equals("6002")) {
                                                ToastUtil.show(TimeApplication.getInstance().getApplicationContext(), "网络连接出错");
                                            } else {
                                                ToastUtil.show(TimeApplication.getInstance().getApplicationContext(), "支付失败");
                                            }
                                        }
                                    }
                                });

                            }
                        }
                    });
                }

                // The Alipay path uses only the trade number, so the payment document is ignored.
                @Override
                public void onPaymentDocument(HubDocument payment) {

                }
            });

        }  else if (TYPE_WECHAT.equals(payType)) {
            //1.显示对话框
            //2.查询微信客户端是否存在：没有提示用户安装，有==》去请求后台支付对象
            //3.设置微信回调
            //4.发起支付
            DialogUtils.showLoading(activity,"等待中。。。");
            // Without a usable WeChat client it returns before any payment is created.
            if (!wxAvailable) {
                ToastUtil.show(TimeApplication.getInstance().getApplicationContext(), "请安装微信程序");
                return;
            } else {
                PTPayManager.createPaymentWithTag(targetId,0, amount, subject,2,remark,new PTPayManager.GetPaymentTradeNoCallback() {
                    @Override
                    public void onTradeNo(String tradeNo) {

                    }

                    // The WeChat path builds its request from the payment document, so onTradeNo
                    // above stays empty.
                    @Override
                    public void onPaymentDocument(final HubDocument payment) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                PayReq request = new PayReq();
                                // A null document sends no request.
                                if (payment != null) {

                                    // Static, so the last WeChat payment id is visible through
                                    // PayUtils.tradeId to other classes and is overwritten by each
                                    // new payment.
                                    tradeId = payment.getId();

                                    // Each PayReq field is copied only when its key exists,
                                    // otherwise it stays null. Note the renames: "paysign" → sign,
                                    // "pkg" → packageValue.
                                    if(payment.contains("appid")){
                                        request.appId = payment.getString("appid", null);
                                    }
                                    if(payment.contains("noncestr")){
                                        request.nonceStr = payment.getString("noncestr", null);
                                    }
                                    if(payment.contains("partnerid")){
                                        request.partnerId = payment.getString("partnerid", null);
                                    }

                                    if(payment.contains("paysign")){
                                        request.sign = payment.getString("paysign", null);
                                    }
                                    if(payment.contains("pkg")){
                                        request.packageValue = payment.getString("pkg", null);
                                    }

                                    if(payment.contains("prepayid")){
                                        request.prepayId = payment.getString("prepayid", null);
                                    }
                                    if(payment.contains("timestamp")){
                                        request.timeStamp = payment.getString("timestamp", null);
                                    }
                                    // Registered once per instance. The WeChat result comes back
                                    // as a broadcast with this action.
                                    if (weChatPayReceiver == null) {
                                        weChatPayReceiver = new WeChatPayReceiver();
                                        IntentFilter weChatFilter = new IntentFilter("com.cyridor.app.wxapi.pay.result");
                                        registerAppReceiver(weChatPayReceiver, weChatFilter);
                                    }
                                    // The app id is registered before sendReq, and the loading
                                    // dialog closes only after the request is sent.
                                    wxApi.registerApp("YOUR_WECHAT_APP_ID");
                                    wxApi.sendReq(request);
                                    DialogUtils.dismissLoading();
                                }
                            }
                        });
                    }

                });
            }
        }
    }
    /*
    支付完成后处理订单结果
     */
    public void finishPayResult(){
        // Declared before the branches because the save callback below captures it.
        Intent intent_jump=new Intent();
        if("order".equals(orderType)){
            // Reuses the launching intent as the result. "paid" is payType parsed as an int (for
            // example "1" → 1), so payType must be numeric.
            Intent intent = activity.getIntent();
            intent.putExtra("paid", Integer.parseInt(payType));
            intent.putExtra("KeyRedPacket", amount);

            // Wallet payments return the MD5 hex of inputPassword, which must be non-null here.
            // Other channels return an empty string.
            if ("0".equals(payType)) {
                intent.putExtra("chat_tip_psd", Pwdmd5Utils.md5(inputPassword));
            } else {
                intent.putExtra("chat_tip_psd", "");
            }
            activity.setResult(Activity.RESULT_OK, intent);
            // Finishes the activity 1000 ms after setting the result, on a Handler bound to the
            // current thread.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    activity.finish();
                }
            }, 1000);
        }
        else if("relorder".equals(orderType)){
            // 更改支付状态、并根据本地初始orderID更新该订单状态，跳转至指定页
            if(sourceType==2){
                // For sourceType 2 it only broadcasts the plain password, limited to this app's
                // package. No order is saved here.
                Intent intent = new Intent();
                intent.setAction("TaskCtrActivity_choose");
                intent.setPackage(activity.getPackageName());
                intent.putExtra("pwd",inputPassword);
                activity.sendBroadcast(intent);
            }else{
                // releaseOrder is filled asynchronously by loadCompletedOrder. If it is still null
                // when this runs 500 ms later, the user is asked to publish again.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (releaseOrder != null) {
                            // Marks the order status as 1. The password hash is stored only when a
                            // non-empty password was entered.
                            releaseOrder.setOrderStatus(1);
                            if (inputPassword != null && !inputPassword.isEmpty()) {
                                String pwdENC = Pwdmd5Utils.md5(inputPassword);
                                releaseOrder.setPayPassword(pwdENC);
                            }
                            releaseOrder.save(new PTReleaseOrder.SendCallback() {
                                @Override
                                public void onResult(boolean succeeded, String message) {

                                    // On success it sends the refresh (sourceType 3) and finish
                                    // broadcasts and opens PaySuccessActivity with flag 1 and the
                                    // order id. On failure it opens it with flag 0 and no id.
                                    if (succeeded) {
                                        ToastUtil.show(TimeApplication.getInstance().getApplicationContext(), "支付成功");
                                        if(sourceType==3){
                                            Intent intent = new Intent();
                                            intent.setAction("FragmentMyPublishPay_refresh");
                                            activity.sendBroadcast(intent);
                                        }
                                        Intent intent = new Intent();
                                        intent.setAction("PaymentActivity_finish");
                                        activity.sendBroadcast(intent);
                                        intent_jump.setClass(TimeApplication.getInstance().getApplicationContext(), PaySuccessActivity.class);
                                        intent_jump.putExtra("flag", 1);
                                        intent_jump.putExtra("id",orderId);
                                        intent_jump.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        TimeApplication.getInstance().getApplicationContext().startActivity(intent_jump);
                                    } else {
                                        ToastUtil.show(TimeApplication.getInstance().getApplicationContext(),"网络异常或服务器请求失败,请重新操作");
                                        intent_jump.setClass(TimeApplication.getInstance().getApplicationContext(), PaySuccessActivity.class);
                                        intent_jump.putExtra("flag", 0);
                                        intent_jump.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        TimeApplication.getInstance().getApplicationContext().startActivity(intent_jump);
                                    }
                                }
                            });

                        } else {
                            ToastUtil.show(TimeApplication.getInstance().getApplicationContext(), "请重新发布！");
                        }
                    }
                }, 500);
            }
        }
    }
    /**
     * Registers on the application context. From API 33 (TIRAMISU) it passes
     * RECEIVER_NOT_EXPORTED, so other apps cannot deliver broadcasts to these receivers. Older
     * versions use the two-argument form.
     */
    private static void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        Context context = TimeApplication.getInstance().getApplicationContext();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(receiver, filter);
        }
    }
    /**
     * Queries only for "relorder" and keeps the first match. An empty list or an error leaves
     * releaseOrder unchanged.
     */
    private void loadCompletedOrder(String orderId) {
        if (!"order".equals(orderType)) {
            if("relorder".equals(orderType)){
                PTReleaseOrder.getCmpOrderByID(orderId,  new PTReleaseOrder.GetCallback() {
                    @Override
                    public void onSuccess(ArrayList<PTReleaseOrder> list) {
                        if(list!=null&&list.size()>0){
                            releaseOrder=list.get(0);
                            Log.i("PayUtils", "listPTOrders=" + list.toString());
                        }
                    }

                    @Override
                    public void onError(int errorType) {

                    }
                });
            }
        }
    }
    /*支付密码结果*/
    public class PayReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent arg1) {
            int paycode = arg1.getIntExtra("paycode", 0);
            Bundle b=arg1.getExtras();
            inputPassword=b.getString("pwd");
            if (canCallBack) {
                canCallBack = false;
                finishPayResult();
            }
        }
    }
    /*支付密码结果*/
    public class PayOneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent arg1) {
            int paycode = arg1.getIntExtra("paycode", 0);
            Bundle b=arg1.getExtras();
            inputPassword=b.getString("pwd");
            if (canCallBack) {
                canCallBack = false;
                finishPayResult();
            }
        }
    }
    /**
     * On a "findpsw" broadcast with checkcode -1 it opens password confirmation and registers
     * PayReceiver. A missing extra reads as 0 and does nothing.
     */
    public class PaypswReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent arg1) {
            int checkcode = arg1.getIntExtra("checkcode", 0);
            if (checkcode == -1) {

                Intent intent = new Intent(TimeApplication.getInstance().getApplicationContext(), PayPasswordConfirmActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                TimeApplication.getInstance().getApplicationContext().startActivity(intent);

                if (payReceiver == null) {
                    payReceiver = new PayReceiver();
                }
                IntentFilter intentFilter = new IntentFilter("PayWalletpsw");
                //注册广播接收器，筛选是否收到相应的intent过滤器，有则用我们定义的接收器执行其中的动作
                registerAppReceiver(payReceiver, intentFilter);

            }
        }
    }
    /**
     * Written by the loadCompletedOrder callback and read in finishPayResult.
     */
    PTReleaseOrder releaseOrder;
    WeChatPayReceiver weChatPayReceiver;
    public static String tradeId;
    /**
     * A missing "KeyReulstCode" reads as -3 and shows the failure toast. -2 shows the cancel
     * toast. Only 0 removes currentTradeNo from pendingTradeNos (a no-op when absent) and calls
     * finishPayResult, gated by canCallBack.
     */
    public class WeChatPayReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context arg0, Intent arg1) {
            if (arg1.getAction().equals("com.cyridor.app.wxapi.pay.result")) {
                int code = arg1.getIntExtra("KeyReulstCode", -3);
                if (code == -2) {
                    ToastUtil.show(TimeApplication.getInstance().getApplicationContext(), "用户取消");
                } else {
                    if (code == 0) {
                        pendingTradeNos.remove(currentTradeNo);
                        if (canCallBack) {
                            canCallBack = false;
                            finishPayResult();
                        }
                    } else {
                        ToastUtil.show(TimeApplication.getInstance().getApplicationContext(), "支付失败");
                    }
                }
            }
        }
    }
}
