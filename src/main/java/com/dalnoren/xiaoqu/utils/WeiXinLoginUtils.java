/*
 * Runs WeChat sign-in as a chain of asynchronous steps that share this helper's fields. login()
 * registers a broadcast receiver and sends an auth request, and the receiver hands a successful
 * code to getAccessToken(). That answer either completes the login or, when mFetchUserInfo is set,
 * feeds getUserInfo(). Both HTTP answers go through reply(), and a failed answer at any step ends
 * in loginFailure(). fetchUserInfo() and the listeners only need to be set before the matching
 * answer arrives, because each is read at that moment.
 */
package com.dalnoren.xiaoqu.utils;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.dalnoren.xiaoqu.retrofit.utils.APIUrlInterface;
import com.dalnoren.xiaoqu.wxapi.WXEntryActivity;
import com.google.gson.Gson;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.HashMap;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.scalars.ScalarsConverterFactory;

/**
 * WeChat login: login() asks the WeChat app for an auth code; WXEntryActivity broadcasts the
 * answer, and the code is exchanged with WeChat's API for access_token, openid and unionid, or,
 * after fetchUserInfo(), then for the user's openid, nickname and headimgurl. The listeners are
 * set after login() returns, and every answer arrives later on the main thread.
 */
public class WeiXinLoginUtils {
    /** 微信AppSecret **/
    private static final String APP_SECRET = "YOUR_WECHAT_APP_SECRET";

    private Context mContext;
    private IWXAPI api;
    /**
     * Non-null only while a receiver is registered; login() registers one when it is null, and
     * unregisterReceiver() clears it so the next login() registers afresh.
     */
    private DalnorenBroadcastUtils mCodeBroadcast;
    private WXLoginCompleteListener mCompleteListener;
    private WXLoginFailureListener mFailureListener;
    /**
     * Read when the token answer arrives, to choose between completing with the token triple and
     * fetching the profile.
     */
    private boolean mFetchUserInfo;

    public WeiXinLoginUtils(Context context) {
        mContext = context;
    }

    /**
     * 发起微信登录。Without the WeChat app sendReq returns false and no answer comes.
     */
    public WeiXinLoginUtils login() {
        // One receiver per helper, let go when WeChat's answer comes.
        if (mCodeBroadcast == null) {
            mCodeBroadcast = new DalnorenBroadcastUtils(mContext);
            mCodeBroadcast.receiveBroadcast(WXEntryActivity.ACTION_WX_LOGIN)
                    .setOnReceivebroadcastListener(new DalnorenBroadcastUtils.OnReceiveBroadcastListener() {
                        @Override
                        public void receiveReturn(Intent intent) {
                            // Unregistering first means a second broadcast for the same login is
                            // not handled, and it nulls the field so a later login() can register
                            // again.
                            unregisterReceiver();
                            String code = intent.getStringExtra(WXEntryActivity.EXTRA_CODE);
                            // A broadcast without an error code counts as ERR_COMM, so it fails
                            // like any non-OK answer; an OK answer with an empty code fails too.
                            int errCode = intent.getIntExtra(WXEntryActivity.EXTRA_ERR_CODE, BaseResp.ErrCode.ERR_COMM);
                            if (errCode == BaseResp.ErrCode.ERR_OK && !TextUtils.isEmpty(code)) {
                                getAccessToken(code);
                            } else {
                                loginFailure();
                            }
                        }
                    });
        }
        api = WXAPIFactory.createWXAPI(mContext, WXEntryActivity.APP_ID, true);
        api.registerApp(WXEntryActivity.APP_ID);
        SendAuth.Req req = new SendAuth.Req();
        req.scope = "snsapi_userinfo";
        req.state = "xiaoqu_wx_login";
        boolean sent = api.sendReq(req);
        Log.e("微信登录", "sendReq=" + sent);
        return this;
    }

    /**
     * 用code换取access_token、openid、unionid. Retrofit answers on the main thread.
     */
    private void getAccessToken(String code) {
        HashMap<String, String> map = new HashMap<>();
        map.put("appid", WXEntryActivity.APP_ID);
        map.put("secret", APP_SECRET);
        map.put("code", code);
        map.put("grant_type", "authorization_code");
        // The code is exchanged through the authorization_code grant, and the answer body comes
        // back as a raw string.
        weChatApi().getWeChatAccessToken(map).enqueue(new Callback<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                Map reply = reply(response);
                if (reply == null) {
                    loginFailure();
                    return;
                }
                Object accessToken = reply.get("access_token");
                Object openid = reply.get("openid");
                Object unionid = reply.get("unionid");
                // All three values must be non-empty strings, so an answer without unionid fails
                // even when only the profile is wanted.
                if (!(accessToken instanceof String) || !(openid instanceof String) || !(unionid instanceof String)
                        || TextUtils.isEmpty((String) accessToken) || TextUtils.isEmpty((String) openid)
                        || TextUtils.isEmpty((String) unionid)) {
                    loginFailure();
                    return;
                }
                if (mFetchUserInfo) {
                    getUserInfo((String) accessToken, (String) openid);
                } else if (mCompleteListener != null) {
                    mCompleteListener.logincomplete((String) accessToken, (String) openid, (String) unionid);
                }
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                t.printStackTrace();
                loginFailure();
            }
        });
    }

    /**
     * 用access_token获取微信个人信息：openid、nickname、headimgurl.
     */
    private void getUserInfo(String accessToken, String openid) {
        HashMap<String, String> map = new HashMap<>();
        map.put("access_token", accessToken);
        map.put("openid", openid);
        weChatApi().getWeChatPersionInfo(map).enqueue(new Callback<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                Map reply = reply(response);
                // Only openid is checked; nickname and headimgurl are passed on as they are, and
                // are null when the answer lacks them.
                if (reply == null || !(reply.get("openid") instanceof String)) {
                    loginFailure();
                    return;
                }
                if (mCompleteListener != null) {
                    mCompleteListener.logincomplete((String) reply.get("openid"), (String) reply.get("nickname"),
                            (String) reply.get("headimgurl"));
                }
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                t.printStackTrace();
                loginFailure();
            }
        });
    }

    /**
     * WeChat's answer as a map, or null when it is unreadable or an error answer, which carries
     * errcode and errmsg instead.
     */
    private static Map reply(Response<String> response) {
        Map reply = null;
        try {
            // Gson yields null for a null body and throws on a body that cannot be read as a map;
            // both cases end as a null reply.
            reply = new Gson().fromJson(response.body(), Map.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Any errcode key marks an error answer, so a body holding errcode and errmsg returns
        // null, while a body without it is returned as parsed.
        return reply == null || reply.get("errcode") != null ? null : reply;
    }

    private APIUrlInterface weChatApi() {
        // Builds a new Retrofit client for each request. The base URL can be overridden with the
        // xiaoqu.wechat system property, and the scalars converter keeps the body a String for
        // reply() to parse.
        return new Retrofit.Builder()
                .baseUrl(System.getProperty("xiaoqu.wechat", "https://api.weixin.qq.com/"))
                .addConverterFactory(ScalarsConverterFactory.create())
                .build().create(APIUrlInterface.class);
    }

    /**
     * With no failure listener set, failures pass silently.
     */
    private void loginFailure() {
        if (mFailureListener != null) {
            mFailureListener.loginfailure();
        }
    }

    /**
     * 完成时回调微信个人信息(openid, nickname, headimgurl)而不是token.
     */
    public WeiXinLoginUtils fetchUserInfo() {
        // Takes effect for a login only if called before that login's token answer arrives.
        mFetchUserInfo = true;
        return this;
    }

    public WeiXinLoginUtils setWXLoginCompleteListener(WXLoginCompleteListener listener) {
        mCompleteListener = listener;
        return this;
    }

    public WeiXinLoginUtils setWXLoginFailureListener(WXLoginFailureListener listener) {
        mFailureListener = listener;
        return this;
    }

    /**
     * 注销接收code的广播
     */
    public void unregisterReceiver() {
        // Does nothing when no receiver is registered, so it can be called again after the answer
        // has already unregistered it.
        if (mCodeBroadcast != null) {
            mCodeBroadcast.unregisterBroadcast();
            mCodeBroadcast = null;
        }
    }

    public interface WXLoginCompleteListener {
        void logincomplete(String access_token, String openid, String unionid);
    }

    public interface WXLoginFailureListener {
        void loginfailure();
    }
}
