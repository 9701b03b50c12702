/*
 * Stores and reads string preferences, reopening the private shared-preferences file on each call.
 * setValue writes synchronously with commit, so a getValue that follows sees the new value.
 */
package com.welnerel.iwatch.library;

import android.content.Context;

/**
 * String values kept in the preferences file Const.PREF_FILE.
 */
public class Pref {
    public static void setValue(Context context, String key, String value) {
        context.getSharedPreferences(Const.PREF_FILE, Context.MODE_PRIVATE).edit().putString(key, value).commit();
    }

    public static String getValue(Context context, String key, String defaultValue) {
        return context.getSharedPreferences(Const.PREF_FILE, Context.MODE_PRIVATE).getString(key, defaultValue);
    }
}
