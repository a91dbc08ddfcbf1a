/*
 * Shows short toasts from any thread: a call off the main thread is reposted through a main-looper
 * Handler. init must run before any show, since every toast and string lookup uses the stored
 * context.
 */
package com.velrero.vendingmachine.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.annotation.StringRes;

/**
 * 在主线程显示短提示
 */
public class ToastUtil {
    private static Context context;
    private static final Handler handler = new Handler(Looper.getMainLooper());

    public static void init(Context context) {
        // The application context is kept rather than the caller's, so the static field never
        // holds an Activity alive.
        ToastUtil.context = context.getApplicationContext();
    }

    public static void show(String message) {
        if (TextUtils.isEmpty(message)) return;
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
        } else {
            handler.post(() -> show(message));
        }
    }

    public static void show(@StringRes int resId) {
        show(context.getString(resId));
    }
}
