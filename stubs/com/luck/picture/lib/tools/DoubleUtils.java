/*
 * Small working replacement for the picture-picker library's double-tap guard (not served in this
 * API): true when called again within 800 ms of the previous call.
 */
package com.luck.picture.lib.tools;

public final class DoubleUtils {
    private static final long INTERVAL_MS = 800;
    private static long lastCall;

    public static synchronized boolean isFastDoubleClick() {
        long now = System.currentTimeMillis();
        boolean fast = now - lastCall < INTERVAL_MS;
        lastCall = now;
        return fast;
    }
}
