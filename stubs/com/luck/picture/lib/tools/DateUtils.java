/*
 * Small working replacement for the picture-picker library's duration formatter (not served in
 * this API): milliseconds as "mm:ss".
 */
package com.luck.picture.lib.tools;

import java.util.Locale;

public final class DateUtils {

    public static String timeParse(long durationMs) {
        long seconds = durationMs / 1000;
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }
}
