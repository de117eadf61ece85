/*
 * Keeps string values under a file name and key in two stores. Each value is passed through c.a,
 * with the key from c.a(), before saving, and through c.b with the same key after loading. The
 * Context pair of methods goes through d.a. The pair without a Context keeps one JSON object per
 * file name: it reads that object back with b.a, and writes it both as a system property named
 * after the file and to a file under .SystemConfig on external storage. Every failure is
 * swallowed, so callers see only null on reads and nothing on writes.
 */
package com.alipay.apmobilesecuritysdk.g;

import android.content.Context;
import android.os.Environment;

import com.alipay.b.a.a.a.a_2;
import com.alipay.securestore.d;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class a {
    /**
     * Returns null when context is null, when a_2.a rejects either name, when d.a yields a value
     * a_2.a rejects, or when any step throws; otherwise it returns the stored text after c.b.
     */
    public static String a(Context context, String fileName, String stringName) {
        if (context == null || a_2.a(fileName) || a_2.a(stringName)) {
            return null;
        }
        try {
            String encValue = d.a(context, fileName, stringName, "");
            if (a_2.a(encValue)) {
                return null;
            }
            return com.alipay.b.a.a.a.a.c.b(com.alipay.b.a.a.a.a.c.a(), encValue);
        } catch (Throwable e) {
            return null;
        }
    }

    /**
     * Writes only one key: the map handed to d.a holds just stringName, so what happens to other
     * keys under the same file name is up to d.a.
     */
    public static void a(Context context, String fileName, String stringName, String stringValue) {
        if (a_2.a(fileName) || a_2.a(stringName) || context == null) {
            return;
        }
        try {
            String encValue = com.alipay.b.a.a.a.a.c.a(com.alipay.b.a.a.a.a.c.a(), stringValue);
            Map<String, String> map = new HashMap<>();
            map.put(stringName, encValue);
            d.a(context, fileName, map);
        } catch (Throwable e) {
        }
    }

    /**
     * Locks on a.class like the writer below, so within this class a read and a write never
     * interleave.
     */
    public static String a(String fileName, String stringName) {
        synchronized (a.class) {
            String joValue = null;
            if (a_2.a(fileName) || a_2.a(stringName)) {
                return null;
            }
            String joText = "";
            try {
                // If b.a throws, joText stays empty, which makes the method return null.
                joText = com.alipay.b.a.a.d.b.a(fileName);
            } catch (Throwable e) {
            }
            if (!a_2.a(joText)) {
                try {
                    // getString throws when the key is missing; the catch below turns that, and
                    // unparsable JSON, into a null result.
                    String encValue = new JSONObject(joText).getString(stringName);
                    if (!a_2.a(encValue)) {
                        joValue = com.alipay.b.a.a.a.a.c.b(com.alipay.b.a.a.a.a.c.a(), encValue);
                    }
                } catch (Throwable e) {
                }
            }
            return joValue;
        }
    }

    /**
     * Read-modify-write under the class lock: the existing JSON object for the file is loaded, one
     * key is set, and the whole object is saved again, so the file's other keys survive.
     */
    public static void a(String fileName, String stringName, String stringValue) {
        synchronized (a.class) {
            if (!a_2.a(fileName) && !a_2.a(stringName)) {
                try {
                    String joText = com.alipay.b.a.a.d.b.a(fileName);
                    JSONObject joValues = new JSONObject();
                    // Text that parses keeps its other keys; unparsable text is dropped and
                    // replaced by an object holding only the new key.
                    if (a_2.b(joText)) {
                        try {
                            joValues = new JSONObject(joText);
                        } catch (Exception e) {
                            joValues = new JSONObject();
                        }
                    }
                    // put replaces any earlier value under the same key, so writing key k twice
                    // leaves one entry holding the second value after c.a.
                    joValues.put(stringName, com.alipay.b.a.a.a.a.c.a(com.alipay.b.a.a.a.a.c.a(), stringValue));
                    String strResult = joValues.toString();
                    try {
                        if (!a_2.a(strResult)) {
                            // The JSON is kept as a JVM system property keyed by the file name,
                            // which lasts only as long as the process.
                            System.setProperty(fileName, strResult);
                        }
                    } catch (Throwable e) {
                    }
                    // The external-storage copy is written only when com.alipay.b.a.a.d.c.a()
                    // returns true; a failure there does not undo the system property set above.
                    if (com.alipay.b.a.a.d.c.a()) {
                        String ext = ".SystemConfig" + File.separator + fileName;
                        try {
                            if (com.alipay.b.a.a.d.c.a()) {
                                File f = new File(Environment.getExternalStorageDirectory(), ext);
                                // Creates the .SystemConfig directory on the first write; if it
                                // cannot be made, the FileWriter below throws and the file write
                                // is silently skipped.
                                if (!f.exists()) {
                                    f.getParentFile().mkdirs();
                                }
                                String path = f.getAbsolutePath();
                                FileWriter output = null;
                                File sdFile = new File(path);
                                try {
                                    // append=false truncates the file, so it always holds the full
                                    // latest JSON object rather than a history of writes.
                                    output = new FileWriter(sdFile, false);
                                    output.write(strResult);
                                } catch (Exception e) {
                                } finally {
                                    // Closing in finally flushes the text and releases the file
                                    // handle even when write throws.
                                    if (output != null) {
                                        try {
                                            output.close();
                                        } catch (IOException e) {
                                        }
                                    }
                                }
                            }
                        } catch (Exception e) {
                        }
                    }
                } catch (Throwable e) {
                }
            }
        }
    }
}
