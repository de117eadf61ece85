/*
 * Holds app-wide static state (user info, H5 page addresses, screen size, location) and small
 * stateless helpers. Login info and the token are kept as Java-serialized files in the app's
 * private files directory. serializeData writes them, readSerializeData reads them, clearAllData
 * deletes them on logout, and USERINFOMAP mirrors the login info in memory. The static fields are
 * plain and unsynchronized, and screenWidth and screenHeight stay 0 until getScreenWH runs.
 */
package com.dalnoren.xiaoqu.data;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.WindowManager;
import android.widget.Toast;

import com.tencent.tencentmap.mapsdk.maps.model.LatLng;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * App-wide state and helpers shared by the screens.
 */
public class Global {
    /** 登录用户信息，启动时从本地读出，登录后由服务器返回 */
    public static Map<String, String> USERINFOMAP;
    /** H5页面地址表 */
    public static Map<String, String> H5Map;
    /** 屏幕宽高 px */
    public static int screenWidth, screenHeight;
    public static int SDK_VERSION;
    /** 状态栏高度 dp */
    public static int mStatusBarHeight;
    public static int mSystemMsgNum;
    public static String IMEI, MODEL;
    public static boolean mAppIsForeground;
    /** 当前定位 */
    public static LatLng LATLNG;
    public static String locationAddress, locationCityAdcode;

    /**
     * File names, relative to getFilesDir(), of the serialized login info and token.
     */
    private static final String LOGININFO_KEY = "com_dalnoren_xiaoqu_logininfo";
    private static final String TOKEN_KEY = "com_dalnoren_xiaoqu_token";

    public static void showToast(String msg, Context ctx) {
        Toast.makeText(ctx, msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * 读取本地序列化的对象，没有保存过时返回null
     */
    public static synchronized Object readSerializeData(Context ctx, String name) {
        // Synchronized on the class together with serializeData, so within this process a read
        // never overlaps a write made through the other method.
        File file = new File(ctx.getFilesDir(), name);
        if (!file.exists()) return null;
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
            return in.readObject();
        } catch (Exception e) {
            e.printStackTrace();
            // A missing file, a corrupt file and an unknown class all give null, so callers cannot
            // tell them apart.
            return null;
        }
    }

    /**
     * 序列化保存对象，每个name一个文件
     */
    public static synchronized void serializeData(Context ctx, Object data, String name) {
        // Opening the stream truncates the file before the cast is tried; a non-Serializable
        // object then leaves a file that readSerializeData reads back as null.
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(new File(ctx.getFilesDir(), name)))) {
            out.writeObject((Serializable) data);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 退出登录时清除token、登录信息和用户信息
     */
    public static void clearAllData(Context ctx) {
        clearLoginUserInfo(ctx);
        // delete() just returns false when the file is absent, so logging out twice does no harm.
        new File(ctx.getFilesDir(), TOKEN_KEY).delete();
        USERINFOMAP = null;
    }

    public static void clearLoginUserInfo(Context ctx) {
        new File(ctx.getFilesDir(), LOGININFO_KEY).delete();
    }

    /**
     * 把第三方登录凭证放进用户信息并保存，下次启动时用来重新登录
     */
    public static void updateLoginUserInfo(Context ctx, String accessToken, String openid, String unionid) {
        // A copy is changed and then swapped in, so a caller still holding the old map never sees
        // it change; a null USERINFOMAP starts from an empty map.
        HashMap<String, String> map = USERINFOMAP == null ? new HashMap<String, String>() : new HashMap<>(USERINFOMAP);
        map.put("access_token", accessToken);
        map.put("openid", openid);
        map.put("unionid", unionid);
        USERINFOMAP = map;
        serializeData(ctx, map, LOGININFO_KEY);
    }

    public static boolean isNetworkConnected(Context ctx) {
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // Gives false when no network is active, and also when the active network exists but is
        // not connected.
        return info != null && info.isConnected();
    }

    public static int getAndroidSDKVersion() {
        return Build.VERSION.SDK_INT;
    }

    /**
     * 获取屏幕宽高
     */
    public static void getScreenWH(Context ctx) {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        ((WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(displayMetrics);
        screenWidth = displayMetrics.widthPixels;
        screenHeight = displayMetrics.heightPixels;
    }

    /**
     * dip 转 pix
     */
    public static int dipTopx(Context ctx, float dp) {
        float scale = ctx.getResources().getDisplayMetrics().density;
        // Adding 0.5 before the int cast rounds to the nearest pixel: 10dp at density 2.75 is 27.5
        // + 0.5 = 28.
        return (int) (dp * scale + 0.5f);
    }

    /**
     * 应用是否还有界面在前台
     */
    public static boolean isForeground(Context ctx) {
        ActivityManager am = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
        if (processes == null) return false;
        for (ActivityManager.RunningAppProcessInfo process : processes) {
            // The first process whose name equals the package name decides the result; a null
            // process list counts as not in the foreground.
            if (process.processName.equals(ctx.getPackageName())) {
                return process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
            }
        }
        return false;
    }

    /**
     * 设置Activity窗口透明度，弹窗时变暗
     */
    public static void setBackgroundAlpha(Context ctx, float alpha) {
        WindowManager.LayoutParams lp = ((Activity) ctx).getWindow().getAttributes();
        // 1.0f is fully opaque and a smaller value dims the window; the caller must set it back.
        // ctx must be an Activity because of the cast.
        lp.alpha = alpha;
        ((Activity) ctx).getWindow().setAttributes(lp);
    }

    /**
     * 保存图片的目录
     */
    public static String getPath(Context ctx) {
        File dir = ctx.getExternalFilesDir(null);
        // getExternalFilesDir returns null when shared storage is unavailable, so images then go
        // to internal storage.
        if (dir == null) dir = ctx.getFilesDir();
        return dir.getAbsolutePath();
    }

    public static String getAppVersion(Context ctx) {
        try {
            return ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * url后面拼接token和时间，noQuery为true表示url还没有参数
     */
    public static String addTokenAndTime(Context ctx, boolean noQuery, String url) {
        String token = (String) readSerializeData(ctx, TOKEN_KEY);
        // timestep is in whole seconds. With noQuery true, "u" becomes "u?token=abc&timestep=T",
        // and a missing token file gives "token=" with an empty value.
        return url + (noQuery ? "?" : "&") + "token=" + (token == null ? "" : token)
                + "&timestep=" + System.currentTimeMillis() / 1000;
    }

    public static String addTokenAndTime(Context ctx, boolean noQuery, String url, String userid) {
        String result = addTokenAndTime(ctx, noQuery, url);
        // userid is appended after the token and time, without URL encoding.
        return userid == null ? result : result + "&userid=" + userid;
    }

    /**
     * 解析 http://dalnoren-app/xxx?a=b&c=d 的参数
     */
    public static HashMap<String, String> parseCustomUrl(String url) {
        HashMap<String, String> map = new HashMap<>();
        int start = url.indexOf("?");
        // Example: "a?x=1&=2&y&z=a=b" gives {x=1, z=a=b}. Pairs with no '=' or an empty key are
        // skipped, only the first '=' splits a pair, and a repeated key keeps its last value.
        if (start < 0) return map;
        for (String pair : url.substring(start + 1).split("&")) {
            int eq = pair.indexOf("=");
            if (eq <= 0) continue;
            String value = pair.substring(eq + 1);
            try {
                value = URLDecoder.decode(value, "utf-8");
            } catch (UnsupportedEncodingException | IllegalArgumentException e) {
                // the caller has already decoded the url once; a value holding a bare '%' stays as it is
            }
            map.put(pair.substring(0, eq), value);
        }
        return map;
    }
}
