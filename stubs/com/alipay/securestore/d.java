/*
 * Small working replacement for the Alipay secure store (not served in this API): key/value
 * strings kept in one private SharedPreferences file per file name.
 */
package com.alipay.securestore;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;

public class d {

    public static String a(Context context, String fileName, String key, String defValue) {
        return context.getSharedPreferences(fileName, Context.MODE_PRIVATE).getString(key, defValue);
    }

    public static void a(Context context, String fileName, Map<String, String> values) {
        SharedPreferences.Editor editor = context.getSharedPreferences(fileName, Context.MODE_PRIVATE).edit();
        for (Map.Entry<String, String> entry : values.entrySet()) {
            editor.putString(entry.getKey(), entry.getValue());
        }
        editor.apply();
    }
}
