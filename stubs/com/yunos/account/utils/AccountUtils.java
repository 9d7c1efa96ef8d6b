// Stand-in for the account library's helpers (outside library com.yunos.account.utils): the
// video-account (Youku) login does not exist on this device, so it has no avatar.
package com.yunos.account.utils;

import android.util.Log;

public class AccountUtils {
    private static final String TAG = "AccountUtils";

    /** Avatar URL of the logged-in video-account user; null, as no such user is ever logged in. */
    public static String getYoukuAvatar() {
        Log.d(TAG, "getYoukuAvatar: no video account logged in");
        return null;
    }
}
