/*
 * Keeps a static handle to the running Application and offers two startup helpers: registering the
 * app id with the WeChat SDK, and a list of activities that holds no duplicates.
 */
package com.dalnoren.xiaoqu.activity;

import android.app.Activity;
import android.app.Application;

import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.dalnoren.xiaoqu.wxapi.WXEntryActivity;

import java.util.ArrayList;

/**
 * The application: app is set in onCreate, and the splash screen calls init() once it starts.
 */
public class APPAplication extends Application {
    /**
     * Assigned in onCreate, which runs before any activity of the process is created, so screens
     * can read it; it is null only before that point.
     */
    public static APPAplication app;
    private ArrayList<Activity> mActivityList = new ArrayList<>();

    @Override
    public void onCreate() {
        super.onCreate();
        app = this;
    }

    /**
     * 初始化：向微信注册应用
     */
    public void init() {
        IWXAPI api = WXAPIFactory.createWXAPI(this, WXEntryActivity.APP_ID, true);
        api.registerApp(WXEntryActivity.APP_ID);
    }

    /**
     * 将activity加入集合，已有的不重复添加
     */
    public void addActivity(Activity activity) {
        if (!mActivityList.contains(activity))
            mActivityList.add(activity);
    }
}
