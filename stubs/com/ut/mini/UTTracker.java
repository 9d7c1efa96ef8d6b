// Stand-in for the user-tracking SDK's tracker (outside library com.ut.mini): only logs the hits
// it is sent.
package com.ut.mini;

import android.util.Log;

import java.util.Map;

public class UTTracker {
    private static final String TAG = "UTTracker";

    public void send(Map<String, String> hit) {
        Log.d(TAG, "send " + hit);
    }
}
