/*
 * Stand-in for the QQ open SDK (a sign-in and share service, not served): the signed-in identity
 * that Tencent.getQQToken hands to UserInfo. Written from the app's callers (QQLoginUtils).
 */
package com.tencent.connect.auth;

public class QQToken {
    private final String mOpenId;

    public QQToken(String openId) {
        mOpenId = openId;
    }

    public String getOpenId() {
        return mOpenId;
    }
}
