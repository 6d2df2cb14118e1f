/*
 * Thin wrapper over private SharedPreferences files chosen by name; the app keeps its login data
 * in the file "Login". Writes use commit, so they are on disk before the call returns.
 */
package com.telrevan.hongruedu.utils;

import android.content.Context;

/**
 * Use:按文件名存取 SharedPreferences
 */
public class PreferenceHelper {

    public static void write(Context context, String file, String key, String value) {
        context.getSharedPreferences(file, Context.MODE_PRIVATE).edit().putString(key, value).commit();
    }

    public static String readString(Context context, String file, String key) {
        // A missing key reads as "", so callers cannot tell an absent value from an empty one.
        return context.getSharedPreferences(file, Context.MODE_PRIVATE).getString(key, "");
    }

    public static void clean(Context context, String file) {
        context.getSharedPreferences(file, Context.MODE_PRIVATE).edit().clear().commit();
    }
}
