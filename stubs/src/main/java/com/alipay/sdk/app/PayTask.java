// Stand-in for the Alipay SDK's PayTask (not served; billing): no payment goes through, the user is taken to have cancelled;
// a paid answer (tests only) is first told to the stand-in server, as Alipay tells the merchant's server.
package com.alipay.sdk.app;

import android.app.Activity;

import org.json.JSONObject;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public class PayTask {
    /** What the Alipay app answers to a well-formed order: "6001" cancelled; only test code may set "9000" (from this package). */
    static String answer = "6001";

    public PayTask(Activity activity) {
    }

    /**
     * Pays an order given as key="value" pairs joined by '&'. An order without a trade number or a
     * positive total_fee is refused ("4000"); any other order gets the answer.
     */
    public Map<String, String> pay(String orderInfo) {
        Map<String, String> order = parse(orderInfo);
        String status = answer;
        String tradeNo = order.get("out_trade_no");
        double fee = -1;
        try {
            fee = Double.parseDouble(order.get("total_fee"));
        } catch (RuntimeException ignored) {
        }
        if (tradeNo == null || tradeNo.isEmpty() || !(fee > 0)) {
            status = "4000";
        }
        if ("9000".equals(status)) {
            notifyServer(tradeNo, order.get("total_fee"));
        }
        Map<String, String> result = new HashMap<String, String>();
        result.put("resultStatus", status);
        result.put("memo", "9000".equals(status) ? "" : "4000".equals(status) ? "订单信息有误" : "用户取消");
        result.put("result", "9000".equals(status) ? orderInfo + "&success=\"true\"" : "");
        return result;
    }

    /** Alipay's notice of the paid trade to the server at the cyridor.server setting (the stand-in server). */
    private static void notifyServer(String tradeNo, String fee) {
        String server = System.getProperty("cyridor.server");
        if (server == null) return;
        try {
            HttpURLConnection c = (HttpURLConnection) new URL("http://" + server + "/alipay/notify").openConnection();
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            c.getOutputStream().write(new JSONObject().put("out_trade_no", tradeNo).put("total_fee", fee).toString().getBytes("UTF-8"));
            c.getResponseCode();
            c.disconnect();
        } catch (Exception e) {
            System.err.println("[alipay] notify " + tradeNo + ": " + e);
        }
    }

    private static Map<String, String> parse(String orderInfo) {
        Map<String, String> map = new HashMap<String, String>();
        if (orderInfo == null) return map;
        for (String pair : orderInfo.split("&")) {
            int eq = pair.indexOf('=');
            if (eq <= 0) continue;
            String v = pair.substring(eq + 1);
            if (v.length() >= 2 && v.startsWith("\"") && v.endsWith("\"")) v = v.substring(1, v.length() - 1);
            map.put(pair.substring(0, eq), v);
        }
        return map;
    }
}
