/*
 * Process-wide mutable strings that UserTrackManager reads as analytics properties, plus a Logger
 * that forwards to Log.d.
 */
package com.yunos.tv.childlock;

import android.util.Log;

public class Global {
    public static String currentUserName = "";

    public static String fromApk = "";

    public static String fromPage = "";

    public static class Logger {
        public static void debug(String tag, String msg) {
            Log.d(tag, msg);
        }
    }
}
