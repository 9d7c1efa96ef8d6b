/*
 * Writes tagged log lines through the platform logger, each prefixed with a fixed head and the
 * current thread id, and can also forward them to an analytics sender. The level is resolved once,
 * on first use: it comes from the configuration file, or from the build release string when the
 * configuration yields 0. Info lines appear only at level 1, while error and debug lines appear at
 * any level above 0.
 */
package com.yunos.tv.payment.common;

import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

/**
 * 日志输出
 * 可以根据用户版本控制输出水平
 *
 */
public class APPLog {
    private static final String LOG_HEAD = "AliTVPay-DM";
    private static boolean  enableUploadLog = false;

    /**
     * -1 means unresolved. setLOG_LEVEL can preset it, which skips the lookup entirely.
     */
    private static int LOG_LEVEL = -1;

    public static void i(String tag, String msg) {
        // Only level 1 prints info lines; level 2 still prints error and debug lines.
        if (getLogLevel() == 1){
            Log.i(tag, "AliTVPay-DM(" + Thread.currentThread().getId() + ")->" + msg);
            if (enableUploadLog)
                UTAnalyticsWrapper.send(tag,msg);
        }
    }

    public static void e(String tag, String msg) {
        if (getLogLevel() > 0){
            Log.e(tag, LOG_HEAD + "(" + Thread.currentThread().getId() + ")->" + msg);
            if (enableUploadLog)
                UTAnalyticsWrapper.send(tag, msg);
        }
    }

    public static void d(String tag, String msg) {
        if (getLogLevel() > 0) {
            Log.d(tag, LOG_HEAD + "(" + Thread.currentThread().getId() + ")->" + msg);
            if (enableUploadLog)
                UTAnalyticsWrapper.send(tag, msg);
        }
    }

    private static int getLogLevel() {
        if (LOG_LEVEL == -1) {
            LOG_LEVEL = APPConfiguration.getLogLevel();
            // Release strings are split on "-". "5.1-D" or "5.1-ds" gives level 1, while "5.1" or
            // "5.1-R" gives level 2. An empty release string leaves 0, which disables all output
            // and is kept, since 0 is not -1.
            if (LOG_LEVEL == 0) {
                String userVer = Build.VERSION.RELEASE;
                if (!TextUtils.isEmpty(userVer)) {
                    String[] strings = userVer.split("-");
                    if (strings.length > 1
                            && ("D".equalsIgnoreCase(strings[1]) || "DS".equalsIgnoreCase(strings[1]))) {
                        LOG_LEVEL = 1;
                    } else {
                        LOG_LEVEL = 2;
                    }
                }
            }
        }
        return LOG_LEVEL;
    }

    public static int getLOG_LEVEL() {
        return LOG_LEVEL;
    }

    public static void setLOG_LEVEL(int LOG_LEVEL) {
        APPLog.LOG_LEVEL = LOG_LEVEL;
    }

    public static void setEnableUploadLog(boolean enableUploadLog){
        APPLog.enableUploadLog = enableUploadLog;
    }

}
