/*
 * One shared timestamp debounces all taps: any two calls within 500 ms count as fast, and every
 * call resets the timestamp.
 */
package com.velrero.vendingmachine.utils;

import android.os.SystemClock;

public class Utils {
    private static final long MIN_CLICK_INTERVAL = 500;
    private static long lastClickTime;

    /** 与上一次点击的间隔不足 500ms 时为 true */
    public static boolean isFastDoubleClick() {
        long now = SystemClock.elapsedRealtime();
        boolean fast = now - lastClickTime < MIN_CLICK_INTERVAL;
        lastClickTime = now;
        return fast;
    }
}
