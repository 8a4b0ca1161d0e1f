/*
 * Starts paid orders and queries their status for the activity it was built with. pay and payByWX
 * both go through doPay, which cleans the name and description and raises a non-positive amount.
 * doPay then allows only one order at a time through the static canPay flag, which every instance
 * shares and ForceFree reopens. query wraps an order id in JSON and sends it as a request.
 * getPluginVersion reads the installed version code of a fixed package.
 */
package com.bmob.pay.tool;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class BmobPay {
	Activity ac;
	private static int paySdkVersion = 3;

	private static String Filter(String content, String replace) {
		String tmp;
		if (content == null || TextUtils.isEmpty(content)
				|| content.equals("")) {
			tmp = replace;
		} else {
			tmp = content;
		}
		tmp = tmp.replaceAll("[^(a-zA-Z0-9\\u4e00-\\u9fa5-_)]", "");
		if (tmp == null || TextUtils.isEmpty(tmp) || tmp.equals("")) {
			tmp = replace;
		}
		return tmp;
	}

	/**
	 * Shared by all instances: false once an order has started, so a later doPay fails with 10777
	 * instead of starting another.
	 */
	static boolean canPay = true;

	public BmobPay(Activity ac) {
		this.ac = ac;
	}

	public static void ForceFree() {
		canPay = true;
	}

	public static int getPaySdkVersion(){
		return paySdkVersion;
	}
	public static int getPluginVersion(Context context) {
		int versionCode = 0;
		// Any lookup failure, such as the package not being installed, is printed and leaves the
		// result at 0.
		try {
			versionCode = context.getPackageManager().getPackageInfo(
					"com.bmob.app.sport", 0).versionCode;
		} catch (Exception e) {
			e.printStackTrace();
		}

		return versionCode;
	}

	/**
	 * 
	 * @Title: init 
	 * @Description: 初始化支付
	 * @param con 上下文
	 * @param appID Bmob应用的ID
	 */
	public static void init(Context con, String appID) {
		com.bmob.pay.util.b.b(con.getApplicationContext(), appID);
	}

	private void doPay(double amount, String name, String body,
			PayListener listener_,boolean useAliPay) {
		// A zero or negative amount is charged as 0.02, so pay(0, ...) starts an order for 0.02.
		double act = amount;
		if (act <= 0) {
			act = 0.02;
		}
		name = Filter(name, "无商品名");
		body = Filter(body, "无商品描述");
		PayListener listener = listener_ == null ? new e(this) : listener_;

		// only one order may be in progress at a time
		if (canPay) {
			// The flag is closed on the calling thread before anything is posted to the UI thread,
			// so a second call made right after still finds it closed.
			canPay = false;
			// useAliPay is true when called from pay and false from payByWX.
			ac.runOnUiThread(new g(this,useAliPay, act, name, body, new f(this,listener)));
		} else {
			listener.fail(10777, "the last order isn't finish yet,please try again later");
		}
	}

	public void pay(double amount, String name, PayListener listener) {
		pay(amount, name, "无商品描述", listener);
	}

	public void pay(double amount, String name, String body,
			PayListener listener) {
		doPay(amount, name, body, listener,true);
	}

	public void payByWX(double amount, String name, PayListener listener) {
		payByWX(amount, name, "无商品描述", listener);
	}

	public void payByWX(double amount, String name, String body,
			PayListener listener) {
		doPay(amount, name, body, listener,false);
	}

	public void query(String order, OrderQueryListener listener) {
		// A null listener is replaced so that fail can still be called; an empty order id ends
		// with code 5277 and sends nothing.
		OrderQueryListener query_listener = listener == null ? new d(this)
				: listener;
		if (TextUtils.isEmpty(order)) {
			query_listener.fail(5277, "order id is null");
		} else {
			k callback = new k(query_listener);
			// The body is {"data":{"order_no":order}}, stored in the map under "params" and sent
			// with the path "/8/pay_query".
			JSONObject params = new JSONObject();
			try {
				JSONObject data = new JSONObject();
				data.put("order_no", order);
				params.put("data", data);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			Map map = new HashMap();
			map.put("params", params);
			com.bmob.pay.a.c request = new com.bmob.pay.a.c(ac, 1, "api", "/8/pay_query", map);
			com.bmob.pay.a.d.a(ac).a(request, new l(callback));
		}
	}
}
