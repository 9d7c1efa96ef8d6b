// Stand-in for the TV platform core SDK's TOP session holder (outside library
// com.de.aligame.core.tv.top): the auth code is the TOP session key.
package com.de.aligame.core.tv.top;

import android.text.TextUtils;
import android.util.Log;

public class TopEvnService {
    private static final String TAG = "TopEvnService";

    private static final TopEvnService sInstance = new TopEvnService();

    private volatile String mAuthCode;

    public static TopEvnService getInstance() {
        return sInstance;
    }

    public void setAuthCode(String authCode) {
        Log.d(TAG, "setAuthCode: " + authCode);
        mAuthCode = authCode;
    }

    public String getAuthCode() {
        return mAuthCode;
    }

    public boolean isAuthCodeValid() {
        return !TextUtils.isEmpty(mAuthCode);
    }
}
