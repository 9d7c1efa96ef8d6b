// Stand-in for the TV platform core SDK's server clock (outside library com.de.aligame.core.tv.top):
// the device clock, in ms.
package com.de.aligame.core.tv.top;

public class ServerTimeUtil {

    public static long getTime() {
        return System.currentTimeMillis();
    }
}
