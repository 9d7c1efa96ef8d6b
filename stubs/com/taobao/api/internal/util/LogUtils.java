// Stand-in for the TOP API client SDK (outside library): its logging helper, writing to android.util.Log.
package com.taobao.api.internal.util;

import android.util.Log;

public class LogUtils {

    private static final String TAG = "TopSdk";

    public static void e(String msg) {
        Log.e(TAG, msg);
    }

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }
}
