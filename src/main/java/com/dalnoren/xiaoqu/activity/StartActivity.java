/*
 * Acts as the launch screen, routing the user either to login or straight into the app. A worker
 * thread loads the saved login map, records the SDK version, screen size and status bar height in
 * Global, waits two seconds and then messages mHandler. The handler runs on the main thread and
 * sends the user to LoginActivity, after clearing the saved login, when the token or openid is
 * missing or there is no network. Otherwise it calls threeOtherLogin, which signs in again with
 * the saved WeChat credentials and opens MainActivity only on code 200, and LoginActivity in every
 * other outcome.
 */
package com.dalnoren.xiaoqu.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.View;

import com.dalnoren.xiaoqu.R;
import com.dalnoren.xiaoqu.data.BaseDataBean;
import com.dalnoren.xiaoqu.data.Global;
import com.dalnoren.xiaoqu.retrofit.utils.BaseListener;
import com.dalnoren.xiaoqu.retrofit.utils.MyBasePresenter;
import com.dalnoren.xiaoqu.utils.StatusBarUtil;

import java.util.HashMap;
import java.util.Map;

public class StartActivity extends Activity {
    /**
     * These three fields are written by the worker thread in init and read on the main thread once
     * the handler message arrives.
     */
    private String mAccessToken = "";
    private String mOpenID = "";
    private String mUnionID = "";

    /**
     * The field is created while the activity is constructed on the main thread, so handleMessage
     * runs on the main looper, where starting activities is allowed.
     */
    Handler mHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // TextUtils.isEmpty treats null as empty, so missing keys in the saved map also lead
            // to login.
            if(TextUtils.isEmpty(mAccessToken) || TextUtils.isEmpty(mOpenID) || !Global.isNetworkConnected(StartActivity.this) ){
                Global.clearLoginUserInfo(StartActivity.this);

                Intent intent = new Intent(StartActivity.this,LoginActivity.class);
                startActivity(intent);
                finish();
            }else{
                threeOtherLogin();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.transparent));
        }
        setContentView(R.layout.activity_start);

        // The application is initialised and this activity registered before the worker thread
        // starts.
        APPAplication.app.init();
        APPAplication.app.addActivity(this);
        init();
    }

    private void init(){
        new Thread(){
            @Override
            public void run() {
                super.run();
                // This is null when nothing was saved, which leaves the credentials as "" so the
                // handler chooses login.
                Global.USERINFOMAP = (Map<String, String>) Global.readSerializeData(StartActivity.this, "com_dalnoren_xiaoqu_logininfo");
                if(Global.USERINFOMAP != null){
                    mAccessToken = Global.USERINFOMAP.get("access_token");
                    mOpenID = Global.USERINFOMAP.get("openid");
                    mUnionID = Global.USERINFOMAP.get("unionid");
                }
                //获取手机SDK版本号
                Global.SDK_VERSION = Global.getAndroidSDKVersion();
                //获取手机屏幕大小
                Global.getScreenWH(StartActivity.this);
                //获取状态栏高度
                Global.mStatusBarHeight = StatusBarUtil.getStatusBarHeight(StartActivity.this);
                // The sleep keeps the splash on screen for at least two seconds after the setup
                // above.
                try {
                    sleep(2000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                // The message carries no data, and the handler reacts to its arrival alone.
                Message msg = new Message();
                mHandler.sendMessage(msg);
            }
        }.start();
    }

    public void threeOtherLogin(){
        // The guard repeats the handler's check, so a direct call without credentials does
        // nothing.
        if(TextUtils.isEmpty(mAccessToken) || TextUtils.isEmpty(mOpenID))return;
        HashMap<String, String> map = new HashMap<>();
        map.put("platform", "wechat");
        map.put("access_token", mAccessToken);
        map.put("openid", mOpenID);
        map.put("unionid", mUnionID);
        MyBasePresenter.getInstance(StartActivity.this).progressShow(false,"登录中...").addRequestParams(map).otherLogin(new BaseListener() {
            @Override
            public void onSuccess(BaseDataBean dataBean) {
                // Only code 200 counts as success, and the response must be a map whose "userinfo"
                // entry replaces the global user map.
                if(dataBean.code == 200) {
                    Global.USERINFOMAP = (Map<String, String>) ((Map<String, Object>) dataBean.response).get("userinfo");
                    // The same credentials are saved again alongside the new user info.
                    Global.updateLoginUserInfo(StartActivity.this, mAccessToken, mOpenID, mUnionID);

                    Intent intent = new Intent(StartActivity.this, MainActivity.class);
                    startActivity(intent);
                    finish();
                }else{
                    Intent intent = new Intent(StartActivity.this,LoginActivity.class);
                    startActivity(intent);
                    finish();
                }
            }
            @Override
            public void onFailure(BaseDataBean dataBean) {
                Intent intent = new Intent(StartActivity.this,LoginActivity.class);
                startActivity(intent);
                finish();
            }
            @Override
            public void onError(String errorMessage) {
                Intent intent = new Intent(StartActivity.this,LoginActivity.class);
                startActivity(intent);
                finish();
            }
        });
    }
}
