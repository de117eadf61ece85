/*
 * Small working replacement for the Alipay security SDK's per-file store (not served in this
 * API): the same store as com.alipay.securestore.d.
 */
package com.alipay.b.a.a.d;

import android.content.Context;

import java.util.Map;

public class d {

    public static String a(Context context, String fileName, String key, String defValue) {
        return com.alipay.securestore.d.a(context, fileName, key, defValue);
    }

    public static void a(Context context, String fileName, Map<String, String> values) {
        com.alipay.securestore.d.a(context, fileName, values);
    }
}
