// Stand-in for the crash-reporter SDK (outside library com.alibaba.motu.crashreporter): only logs
// the user nick it is given.
package com.alibaba.motu.crashreporter;

import android.util.Log;

public class MotuCrashReporter {
    private static final String TAG = "MotuCrashReporter";

    private static final MotuCrashReporter sInstance = new MotuCrashReporter();

    public static MotuCrashReporter getInstance() {
        return sInstance;
    }

    public void setUserNick(String userNick) {
        Log.d(TAG, "setUserNick " + userNick);
    }
}
