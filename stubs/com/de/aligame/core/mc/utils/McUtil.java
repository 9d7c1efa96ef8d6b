// Stand-in for the TV platform core SDK's device-capability flags (outside library
// com.de.aligame.core.mc.utils): this device supports authorised login and auto-login, and has a TV
// helper (standin.tvhelper says whether one is connected).
package com.de.aligame.core.mc.utils;

import android.content.Context;

public class McUtil {

    public static boolean isSupportAuthorize(Context context) {
        return true;
    }

    public static boolean isSupportTVHelper(Context context) {
        return true;
    }

    public static boolean isSupportAutoLogin(Context context) {
        return true;
    }
}
