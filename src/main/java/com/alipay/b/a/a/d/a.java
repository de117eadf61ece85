/*
 * Reads and writes one string value per token and name through d.a. A value is passed through
 * c.a, with the key from c.a(), when saving and through c.b when loading. Both methods lock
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
     * rejects, or any throw; otherwise it returns the value after c.b.
     */
    public static String a(Context context, String token, String name) {
        synchronized (a.class) {
            String decValue = null;
            if (context != null) {
                if (!a_2.a(token)) {
                    if (!a_2.a(name)) {
                        try {
                            String encValue = d.a(context, token, name, "");
                            if (!a_2.a(encValue)) {
                                decValue = com.alipay.b.a.a.a.a.c.b(com.alipay.b.a.a.a.a.c.a(), encValue);
                            }
                        } catch (Throwable e) {
                        }
                    }
                }
            }
            return decValue;
        }
    }

    /**
     * Does nothing when a_2.a rejects token or name, or when context is null; errors from c.a or
     * d.a are swallowed, so a failed save is never reported to the caller.
     */
    public static void a(Context context, String token, String name, String value) {
        synchronized (a.class) {
            if (!a_2.a(token) && !a_2.a(name)) {
                if (context == null) {
                    return;
                }
                try {
                    String encValue = com.alipay.b.a.a.a.a.c.a(com.alipay.b.a.a.a.a.c.a(), value);
                    Map<String, String> objectMap = new HashMap<>();
                    objectMap.put(name, encValue);
                    d.a(context, token, objectMap);
                } catch (Throwable e) {
                }
            }
        }
    }
}
