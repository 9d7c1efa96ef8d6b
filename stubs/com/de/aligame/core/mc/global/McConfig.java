// Stand-in for the TV platform core SDK's global configuration (outside library
// com.de.aligame.core.mc.global): the application context handed to the SDK's init.
package com.de.aligame.core.mc.global;

import android.content.Context;

public class McConfig {

    private static volatile Context sGlobalContext;

    public static Context getGlobalContext() {
        return sGlobalContext;
    }

    public static void setGlobalContext(Context context) {
        sGlobalContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }
}
