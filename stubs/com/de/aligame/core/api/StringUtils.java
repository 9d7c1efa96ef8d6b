// Stand-in for the TV platform core SDK's string helper (outside library com.de.aligame.core.api).
package com.de.aligame.core.api;

public class StringUtils {

    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }
}
