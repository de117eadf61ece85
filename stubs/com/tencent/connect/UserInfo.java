/*
 * Stand-in for the QQ open SDK (a sign-in and share service, not served): no QQ server is
 * reached. getUserInfo answers a nickname and an avatar URL for the token's identity, on the main
 * thread after the call returns. Written from the app's callers (QQLoginUtils).
 */
package com.tencent.connect;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.tencent.connect.auth.QQToken;
import com.tencent.tauth.IUiListener;

import org.json.JSONException;
import org.json.JSONObject;

public class UserInfo {
    private final QQToken mToken;

    public UserInfo(Context context, QQToken token) {
        mToken = token;
    }

    /**
     * onComplete gets a JSON object with nickname and figureurl (the avatar URL) of the token's
     * identity.
     */
    public void getUserInfo(final IUiListener listener) {
        String openid = mToken.getOpenId();
        final JSONObject result = new JSONObject();
        try {
            result.put("nickname", "QQ用户" + openid.substring(0, 6));
            result.put("figureurl", "https://qq.example/avatar/" + openid + ".png");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) listener.onComplete(result);
            }
        });
    }
}
