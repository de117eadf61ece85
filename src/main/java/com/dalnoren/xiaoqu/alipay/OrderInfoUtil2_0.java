/*
 * Builds the parameter maps for Alipay account authorization and app payment, and flattens a map
 * into the sorted, URL-encoded query string that is signed and sent. Both maps use RSA2 as sign
 * type, and the payment map nests the order details as a hand-built JSON string in biz_content.
 */
package com.dalnoren.xiaoqu.alipay;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * 支付宝授权和支付参数. The ids are placeholders to be replaced with the merchant's own.
 */
public class OrderInfoUtil2_0 {
    /** 支付宝分配给应用的AppID **/
    private static final String APPID = "YOUR_ALIPAY_APP_ID";
    /** 商户签约账号对应的支付宝用户ID（2088开头） **/
    private static final String PID = "YOUR_ALIPAY_PID";

    /**
     * 授权参数
     */
    public static Map<String, String> buildAuthInfoMap() {
        Map<String, String> keyValues = new HashMap<>();
        keyValues.put("app_id", APPID);
        keyValues.put("pid", PID);
        keyValues.put("apiname", "com.alipay.account.auth");
        keyValues.put("methodname", "alipay.open.auth.sdk.code.get");
        keyValues.put("app_name", "mc");
        keyValues.put("biz_type", "openservice");
        keyValues.put("product_id", "APP_FAST_LOGIN");
        keyValues.put("scope", "kuaijie");
        // 商户标识该次用户授权请求的ID，唯一即可
        keyValues.put("target_id", UUID.randomUUID().toString().replace("-", ""));
        keyValues.put("auth_type", "AUTHACCOUNT");
        keyValues.put("sign_type", "RSA2");
        return keyValues;
    }

    /**
     * 支付参数
     */
    public static Map<String, String> buildOrderParamMap(String orderSn, String subject, String body, float price) {
        // Text fields go through json() for escaping, and the amount always has two decimals with
        // '.': price 9.999f gives "10.00" and 12.5f gives "12.50", whatever the device locale.
        String bizContent = "{\"timeout_express\":\"30m\","
                + "\"product_code\":\"QUICK_MSECURITY_PAY\","
                + "\"total_amount\":\"" + String.format(Locale.US, "%.2f", price) + "\","
                + "\"subject\":\"" + json(subject) + "\","
                + "\"body\":\"" + json(body) + "\","
                + "\"out_trade_no\":\"" + json(orderSn) + "\"}";
        Map<String, String> keyValues = new HashMap<>();
        keyValues.put("app_id", APPID);
        keyValues.put("biz_content", bizContent);
        keyValues.put("charset", "utf-8");
        keyValues.put("method", "alipay.trade.app.pay");
        keyValues.put("sign_type", "RSA2");
        // Uses the device's default time zone, to the second.
        keyValues.put("timestamp", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date()));
        keyValues.put("version", "1.0");
        return keyValues;
    }

    /**
     * 拼接为 k=v&k=v，键按字母排序，值做URL编码
     */
    public static String buildOrderParam(Map<String, String> map) {
        List<String> keys = new ArrayList<>(map.keySet());
        // Sorting makes the output independent of HashMap iteration order, so the same map always
        // gives the same string and therefore the same signature.
        Collections.sort(keys);
        StringBuilder sb = new StringBuilder();
        for (String key : keys) {
            if (sb.length() > 0) {
                sb.append("&");
            }
            // Example: {b=2, a=x y} gives "a=x+y&b=2", because URLEncoder turns a space into '+';
            // a null value becomes an empty value.
            sb.append(key).append("=").append(encode(map.get(key)));
        }
        return sb.toString();
    }

    private static String encode(String value) {
        try {
            return URLEncoder.encode(value == null ? "" : value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return "";
        }
    }

    private static String json(String value) {
        // Backslashes are doubled before quotes are escaped, so the backslash added for a quote is
        // not doubled again: a"b\c becomes a\"b\\c.
        return value == null ? "" : value.replace("\\", "\\\\").replace("\"", "\\\"");
    }
}
