/*
 * Formats an epoch time in milliseconds by a pattern, in the device's default locale and time
 * zone.
 */
package com.dalnoren.xiaoqu.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateTime {

    /**
     * 按 pattern 格式化毫秒时间
     */
    public static String getDateFormated(String pattern, long timeMillis) {
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(timeMillis));
    }
}
