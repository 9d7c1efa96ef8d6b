// Stand-in for the TV platform core SDK's device-capability flags (outside library
// com.de.aligame.core.mc.utils): this device supports authorised login and auto-login, and has no
// TV helper.
package com.de.aligame.core.mc.utils;

import android.content.Context;

public class McUtil {

    public static boolean isSupportAuthorize(Context context) {
        return true;
    }

    public static boolean isSupportTVHelper(Context context) {
        return false;
    }

    public static boolean isSupportAutoLogin(Context context) {
        return true;
    }
}
