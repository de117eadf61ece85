/*
 * Small working replacement for the Alipay security SDK's string check (not served in this API):
 * a(s) tells whether a string is null or blank, b(s) is its negation.
 */
package com.alipay.b.a.a.a;

public class a_2 {

    public static boolean a(String s) {
        return s == null || s.trim().length() == 0;
    }

    public static boolean b(String s) {
        return !a(s);
    }
}
