/*
 * Small working replacement for the Alipay security SDK's value cipher (not served in this API):
 * a() gives the fixed key; a(key, plain) encrypts and b(key, cipher) decrypts with AES/ECB, the
 * key being the MD5 digest (16 bytes) of the key text, and the cipher text being Base64.
 */
package com.alipay.b.a.a.a.a;

import android.util.Base64;

import java.nio.charset.Charset;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class c {
    private static final Charset UTF8 = Charset.forName("UTF-8");

    public static String a() {
        return "apmobilesecuritysdk.securestore";
    }

    public static String a(String key, String plain) throws Exception {
        byte[] out = cipher(Cipher.ENCRYPT_MODE, key).doFinal(plain.getBytes(UTF8));
        return Base64.encodeToString(out, Base64.NO_WRAP);
    }

    public static String b(String key, String cipherText) throws Exception {
        byte[] out = cipher(Cipher.DECRYPT_MODE, key).doFinal(Base64.decode(cipherText, Base64.NO_WRAP));
        return new String(out, UTF8);
    }

    private static Cipher cipher(int mode, String key) throws Exception {
        byte[] raw = MessageDigest.getInstance("MD5").digest(key.getBytes(UTF8));
        Cipher c = Cipher.getInstance("AES/ECB/PKCS5Padding");
        c.init(mode, new SecretKeySpec(raw, "AES"));
        return c;
    }
}
