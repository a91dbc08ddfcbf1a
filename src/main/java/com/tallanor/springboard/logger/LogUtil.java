package com.tallanor.springboard.logger;

/**
 * 同一个驱动层日志的另一个包名，转交给 {@link com.tallanor.springboard.log.LogUtil}
 */
public class LogUtil {
    private static final LogUtil instance = new LogUtil();
    private final com.tallanor.springboard.log.LogUtil log = com.tallanor.springboard.log.LogUtil.getInstance();

    public static LogUtil getInstance() {
        return instance;
    }

    public void debug(String tag, String msg) { log.debug(tag, msg); }
    public void warn(String tag, String msg) { log.warn(tag, msg); }
    public void error(String tag, String msg) { log.error(tag, msg); }
    public void logInfo(String tag, String msg) { log.logInfo(tag, msg); }
    public void logError(String tag, String msg) { log.logError(tag, msg); }
    public void logData(String tag, String msg) { log.logData(tag, msg); }
}
