/*
 * Stand-in for the Alipay SDK's PayTask (a billing service; no Alipay app or server is reached):
 * payV2 answers unpaid, resultStatus "6001" (the user cancelled). It never answers "9000" by
 * itself and has no setter or switch for it; only test code may set the private static field
 * resultStatus (by reflection) to act as a paid answer. Written from the app's caller
 * (AliPayUtils).
 */
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

public class PayTask {
    private static String resultStatus = "6001";

    public PayTask(Activity activity) {
    }

    /**
     * Blocking, like the SDK's call: the app runs it on a worker thread.
     */
    public synchronized Map<String, String> payV2(String orderInfo, boolean showLoading) {
        Map<String, String> result = new HashMap<>();
        result.put("resultStatus", resultStatus);
        result.put("memo", "9000".equals(resultStatus) ? "" : "用户中途取消");
        result.put("result", "");
        return result;
    }
}
