/*
 * Two status bar helpers: one switches the bar's icons to dark on API 23 and above, and the other
 * reads the platform's status bar height.
 */
package com.dalnoren.xiaoqu.utils;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.view.View;

public class StatusBarUtil {

    /**
     * 状态栏图标和文字改为深色，用于白色状态栏（API 23 起）
     */
    public static void StatusBarLightMode(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            View decorView = activity.getWindow().getDecorView();
            decorView.setSystemUiVisibility(decorView.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }
    }

    /**
     * 获取状态栏高度，单位 dp（使用处再经 Global.dipTopx 转为 px）
     */
    public static int getStatusBarHeight(Context context) {
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        // Without the platform dimen the height is reported as 0.
        if (resourceId <= 0) return 0;
        int px = context.getResources().getDimensionPixelSize(resourceId);
        // Pixels over density, rounded half up by adding 0.5 before truncating: 75 px at density
        // 3.0 gives 25.5, which becomes 25.
        return (int) (px / context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
