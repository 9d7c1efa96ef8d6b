// Stand-in for the user-tracking SDK's entry point (outside library com.ut.mini): only logs what
// it is sent.
package com.ut.mini;

import android.util.Log;

public class UTAnalytics {
    private static final String TAG = "UTAnalytics";

    private static final UTAnalytics sInstance = new UTAnalytics();

    private final UTTracker mDefaultTracker = new UTTracker();

    public static UTAnalytics getInstance() {
        return sInstance;
    }

    public UTTracker getDefaultTracker() {
        return mDefaultTracker;
    }

    public void updateUserAccount(String loginId, String kp) {
        Log.d(TAG, "updateUserAccount loginId=" + loginId + " kp=" + kp);
    }
}
