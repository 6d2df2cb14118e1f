/*
 * Small string checks used before requests: whether a string is empty, and whether it has an
 * 11-digit mobile format.
 */
package com.telrevan.hongruedu.utils;

public class StringUtils {

    public static boolean isEmpty(String str) {
        return str == null || str.length() == 0;
    }

    /**
     * 大陆 11 位手机号
     */
    public static boolean isPhone(String str) {
        // matches checks the whole string, so "13900001111" passes while "12345" and "23900001111"
        // fail.
        return str != null && str.matches("1[3-9]\\d{9}");
    }
}
