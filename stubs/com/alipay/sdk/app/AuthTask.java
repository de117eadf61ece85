/*
 * Stand-in for the Alipay SDK's AuthTask (a sign-in service; no Alipay app or server is reached):
 * authV2 answers signed in, resultStatus "9000", with a freshly generated auth_code in result.
 * Written from the app's caller (RedpacketFragment's Alipay binding).
 */
package com.alipay.sdk.app;

import android.app.Activity;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

public class AuthTask {

    public AuthTask(Activity activity) {
    }

    /**
     * Blocking, like the SDK's call: the app runs it on a worker thread.
     */
    public synchronized Map<String, String> authV2(String authInfo, boolean showLoading) {
        byte[] bytes = new byte[16];
        new SecureRandom().nextBytes(bytes);
        StringBuilder code = new StringBuilder();
        for (byte b : bytes) {
            code.append(String.format("%02x", b));
        }
        Map<String, String> result = new HashMap<>();
        result.put("resultStatus", "9000");
        result.put("memo", "");
        result.put("result", "success=true&result_code=200&auth_code=" + code);
        return result;
    }
}
