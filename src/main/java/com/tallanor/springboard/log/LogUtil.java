/*
 * Singleton that passes each call to android.util.Log with the tag and message unchanged, under
 * several names per level. trace and v log at verbose; debug, d, logDebug and logData at debug;
 * info, i and logInfo at info; warn, w and logWarn at warn; error and logError at error.
 */
package com.tallanor.springboard.log;

import android.util.Log;

/**
 * 驱动层日志
 */
public class LogUtil {
    private static final LogUtil instance = new LogUtil();

    public static LogUtil getInstance() {
        return instance;
    }

    public void trace(String tag, String msg) { Log.v(tag, msg); }
    public void v(String tag, String msg) { Log.v(tag, msg); }
    public void debug(String tag, String msg) { Log.d(tag, msg); }
    public void d(String tag, String msg) { Log.d(tag, msg); }
    public void logDebug(String tag, String msg) { Log.d(tag, msg); }
    public void logData(String tag, String msg) { Log.d(tag, msg); }
    public void info(String tag, String msg) { Log.i(tag, msg); }
    public void i(String tag, String msg) { Log.i(tag, msg); }
    public void logInfo(String tag, String msg) { Log.i(tag, msg); }
    public void warn(String tag, String msg) { Log.w(tag, msg); }
    public void w(String tag, String msg) { Log.w(tag, msg); }
    public void logWarn(String tag, String msg) { Log.w(tag, msg); }
    public void error(String tag, String msg) { Log.e(tag, msg); }
    public void logError(String tag, String msg) { Log.e(tag, msg); }
}
