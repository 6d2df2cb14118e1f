/*
 * Writes error-level log lines under one app tag; String.valueOf turns a null message into "null".
 */
package com.telrevan.hongruedu.utils;

import android.util.Log;

public class L {

    private static final String TAG = "hongruedu";

    public static void e(String msg) {
        Log.e(TAG, String.valueOf(msg));
    }
}
