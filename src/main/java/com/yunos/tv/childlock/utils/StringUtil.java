/*
 * Null-tolerant string equality: two nulls are equal, and a null with a non-null is not.
 */
package com.yunos.tv.childlock.utils;

public class StringUtil {
    public static boolean isEqual(String a, String b) {
        if (a == null) {
            return b == null;
        }
        return a.equals(b);
    }
}
