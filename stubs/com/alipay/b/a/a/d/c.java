/*
 * Small working replacement for the Alipay security SDK's storage check (not served in this API):
 * a() tells whether external storage is mounted writable.
 */
package com.alipay.b.a.a.d;

import android.os.Environment;

public class c {

    public static boolean a() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
