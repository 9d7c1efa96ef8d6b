// Stand-in for the device-id SDK's string helper (outside library): the empty-string test that
// TVPayFactory uses to choose the transport.
package com.ta.utdid2.android.utils;

public class StringUtils {

    public static boolean isEmpty(String str) {
        return str == null || str.length() == 0;
    }
}
