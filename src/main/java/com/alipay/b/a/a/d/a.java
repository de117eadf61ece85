/*
 * Reads and writes one string value per token and name through d.a. A value is passed through
 * c_2.a, with the key from c_2.a(), when saving and through c_2.b when loading. Both methods lock
 * on a.class, so they never run at the same time.
 */
package com.alipay.b.a.a.d;

import android.content.Context;

import com.alipay.b.a.a.a.a_2;

import java.util.HashMap;
import java.util.Map;

public class a {
    /**
     * Returns null for a null context, a token or name that a_2.a rejects, a stored value a_2.a
     * rejects, or any throw; otherwise it returns the value after c_2.b.
     */
    public static String a(Context context, String token, String name) {
        String decodeValue;
        synchronized (a.class) {
            String secValue = null;
            String decValue = null;
            if (context != null) {
                if (!a_2.a(token)) {
                    if (!a_2.a(name)) {
                        try {
                            String str = d.a(context, token, name, "");
                            if (!a_2.a(str)) {
                                decValue = com.alipay.b.a.a.a.a.c_2.b(com.alipay.b.a.a.a.a.c_2.a(), str);
                            }
                            secValue = decValue;
                        } catch (Throwable e) {
                        }
                    }
                }
            }
            decodeValue = secValue;
        }
        return decodeValue;
    }

    /**
     * Does nothing when a_2.a rejects token or name, or when context is null; errors from c_2.a or
     * d.a are swallowed, so a failed save is never reported to the caller.
     */
    public static void a(Context context, String token, String name, String value) {
        synchronized (a.class) {
            if (!a_2.a(token) && !a_2.a(name)) {
                if (context == null) {
                    return;
                }
                try {
                    String encValue = com.alipay.b.a.a.a.a.c_2.a(com.alipay.b.a.a.a.a.c_2.a(), value);
                    Map<String, String> objectMap = new HashMap<>();
                    objectMap.put(name, encValue);
                    d.a(context, token, objectMap);
                } catch (Throwable th) {
                }
            }
        }
    }
}
