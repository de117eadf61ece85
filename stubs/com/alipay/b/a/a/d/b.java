/*
 * Small working replacement for the Alipay security SDK's config reader (not served in this API):
 * returns the text that com.alipay.apmobilesecuritysdk.g.a saved for a file name, taken from the
 * system property of that name, else from <external storage>/.SystemConfig/<fileName>; null when
 * neither holds it.
 */
package com.alipay.b.a.a.d;

import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;

public class b {

    public static String a(String fileName) throws IOException {
        String text = System.getProperty(fileName);
        if (text != null && text.length() > 0) {
            return text;
        }
        File f = new File(Environment.getExternalStorageDirectory(), ".SystemConfig" + File.separator + fileName);
        if (!f.isFile()) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        Reader in = new InputStreamReader(new FileInputStream(f), "UTF-8");
        try {
            char[] buf = new char[1024];
            int n;
            while ((n = in.read(buf)) > 0) {
                sb.append(buf, 0, n);
            }
        } finally {
            in.close();
        }
        return sb.toString();
    }
}
