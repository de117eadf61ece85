/*
 * Stand-in for the QQ open SDK (a sign-in and share service, not served): no QQ app or server is
 * reached. login signs in with an identity generated once (a random openid) and kept in
 * SharedPreferences; getUserInfo answers a nickname and an avatar URL for it; shareToQQ answers
 * complete. Every answer reaches its IUiListener on the main thread, after the call returns.
 * Written from the app's callers (ShareAppUtils, QQLoginUtils).
 */
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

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
     * onComplete gets a JSON object with nickname and figureurl (the avatar URL) of the kept
     * identity.
     */
    public void getUserInfo(final IUiListener listener) {
        String openid = getOpenId();
        JSONObject result = new JSONObject();
        try {
            result.put("nickname", "QQ用户" + openid.substring(0, 6));
            result.put("figureurl", "https://qq.example/avatar/" + openid + ".png");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        answer(listener, result);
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
