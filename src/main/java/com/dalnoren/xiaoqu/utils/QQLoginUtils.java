/*
 * Signs a user in with the QQ SDK and then fetches the profile: login() starts the SDK's login on
 * the Activity the helper was built with, the login answer's openid feeds getUserInfo(), and that
 * request's answer carries the nickname and avatar url to the complete listener. mTencent is
 * shared between the two steps, because the profile request uses the token that login left in it.
 * Cancel and error answers from either step are only logged, so the caller hears nothing in those
 * cases.
 */
package com.dalnoren.xiaoqu.utils;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.tencent.connect.UserInfo;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import org.json.JSONObject;

/**
 * QQ login: signs in through the QQ SDK, then reads the nickname and avatar. The listener is set
 * after login() returns; the result arrives later on the main thread.
 */
public class QQLoginUtils {
    private Context mContext;
    private Tencent mTencent;
    private QQLoginCompleteListener mCompleteListener;

    public QQLoginUtils(Context context) {
        mContext = context;
    }

    public QQLoginUtils login() {
        mTencent = Tencent.createInstance("YOUR_QQ_APP_ID", mContext.getApplicationContext());
        // The context is cast to Activity here, so the helper must be built with an Activity or
        // this call throws ClassCastException.
        mTencent.login((Activity) mContext, "get_user_info", new IUiListener() {
            @Override
            public void onCancel() {
                Log.e("QQ登录", "取消");
            }

            @Override
            public void onComplete(Object response) {
                // optString gives an empty string when openid is absent, and the profile is still
                // requested with that value.
                String openid = ((JSONObject) response).optString("openid");
                getUserInfo(openid);
            }

            @Override
            public void onError(UiError e) {
                Log.e("QQ登录", e.errorMessage + "-" + e.errorCode);
            }
        });
        return this;
    }

    /**
     * 获取QQ昵称和头像
     */
    private void getUserInfo(final String openid) {
        new UserInfo(mContext, mTencent.getQQToken()).getUserInfo(new IUiListener() {
            @Override
            public void onCancel() {
                Log.e("QQ用户信息", "取消");
            }

            @Override
            public void onComplete(Object response) {
                JSONObject info = (JSONObject) response;
                if (mCompleteListener != null) {
                    mCompleteListener.logincomplete(openid, info.optString("nickname"), info.optString("figureurl"));
                }
            }

            @Override
            public void onError(UiError e) {
                Log.e("QQ用户信息", e.errorMessage + "-" + e.errorCode);
            }
        });
    }

    public QQLoginUtils setQQLoginCompleteListener(QQLoginCompleteListener listener) {
        mCompleteListener = listener;
        return this;
    }

    public interface QQLoginCompleteListener {
        void logincomplete(String openid, String nickname, String headimgurl);
    }
}
