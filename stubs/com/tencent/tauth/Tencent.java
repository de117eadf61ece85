/*
 * Stand-in for the QQ open SDK (a sign-in and share service, not served): no QQ app or server is
 * reached. login signs in with an identity generated once (a random openid) and kept in
 * SharedPreferences and handed on as a QQToken (UserInfo answers its nickname and avatar);
 * shareToQQ answers complete. Every answer reaches its IUiListener on the main thread, after the
 * call returns. Written from the app's callers (ShareAppUtils, QQLoginUtils).
 */
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.tencent.connect.auth.QQToken;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.UUID;

public class Tencent {
    private static final String PREFS = "com_tencent_tauth_standin";
    private final String mAppId;
    private final Context mContext;
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    private Tencent(String appId, Context context) {
        mAppId = appId;
        mContext = context.getApplicationContext();
    }

    public static Tencent createInstance(String appId, Context context) {
        return new Tencent(appId, context);
    }

    /**
     * Answers onComplete with an empty JSON object: the share is taken as done.
     */
    public void shareToQQ(Activity activity, Bundle params, final IUiListener listener) {
        answer(listener, new JSONObject());
    }

    /**
     * Signs in with the kept identity; onComplete gets a JSON object with openid and access_token.
     */
    public void login(Activity activity, String scope, final IUiListener listener) {
        JSONObject result = new JSONObject();
        try {
            result.put("openid", getOpenId());
            result.put("access_token", UUID.randomUUID().toString().replace("-", ""));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        answer(listener, result);
    }

    /**
     * The openid of the kept identity, generated on first use.
     */
    public String getOpenId() {
        SharedPreferences prefs = mContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String openid = prefs.getString(mAppId + "_openid", null);
        if (openid == null) {
            openid = UUID.randomUUID().toString().replace("-", "").toUpperCase();
            prefs.edit().putString(mAppId + "_openid", openid).commit();
        }
        return openid;
    }

    /**
     * The kept identity, for UserInfo.
     */
    public QQToken getQQToken() {
        return new QQToken(getOpenId());
    }

    private void answer(final IUiListener listener, final Object response) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) listener.onComplete(response);
            }
        });
    }
}
