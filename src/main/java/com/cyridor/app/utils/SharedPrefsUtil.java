/*
 * Reads and writes typed values in one private preferences file; the getValue and putValue
 * overloads forward to the typed methods, and doubles are kept as their 64-bit pattern in a long
 * entry. Every write uses commit, which writes to disk before returning and so blocks the calling
 * thread.
 */
package com.cyridor.app.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 应用设置的读写（保存在同一个SharedPreferences文件中）
 */
public class SharedPrefsUtil {
    private static final String NAME = "time_settings";

    private static SharedPreferences prefs(Context context) {
        // Looked up on each call; the framework returns the same instance for the same file name.
        return context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    public static boolean getBoolean(Context context, String key, boolean defValue) {
        return prefs(context).getBoolean(key, defValue);
    }

    public static void putBoolean(Context context, String key, boolean value) {
        prefs(context).edit().putBoolean(key, value).commit();
    }

    public static String getString(Context context, String key, String defValue) {
        return prefs(context).getString(key, defValue);
    }

    public static void putString(Context context, String key, String value) {
        prefs(context).edit().putString(key, value).commit();
    }

    public static int getInt(Context context, String key, int defValue) {
        return prefs(context).getInt(key, defValue);
    }

    public static void putInt(Context context, String key, int value) {
        prefs(context).edit().putInt(key, value).commit();
    }

    // double按位存为long，读写不丢精度
    public static double getDouble(Context context, String key, double defValue) {
        SharedPreferences sp = prefs(context);
        // contains is checked first because getLong cannot signal a missing key here, so the 0
        // default below is never returned.
        if (!sp.contains(key)) {
            return defValue;
        }
        // A key written by putInt or putString holds another type, and getLong then throws
        // ClassCastException.
        return Double.longBitsToDouble(sp.getLong(key, 0));
    }

    public static void putDouble(Context context, String key, double value) {
        // Raw bits keep every double exactly, NaN and -0.0 included; 1.0 is stored as the long
        // 4607182418800017408.
        prefs(context).edit().putLong(key, Double.doubleToRawLongBits(value)).commit();
    }

    public static boolean getValue(Context context, String key, boolean defValue) {
        return getBoolean(context, key, defValue);
    }

    public static String getValue(Context context, String key, String defValue) {
        return getString(context, key, defValue);
    }

    public static double getValue(Context context, String key, double defValue) {
        return getDouble(context, key, defValue);
    }

    public static void putValue(Context context, String key, boolean value) {
        putBoolean(context, key, value);
    }

    public static void putValue(Context context, String key, String value) {
        putString(context, key, value);
    }

    public static void putValue(Context context, String key, double value) {
        putDouble(context, key, value);
    }

    public static void remove(Context context, String key) {
        prefs(context).edit().remove(key).commit();
    }
}
