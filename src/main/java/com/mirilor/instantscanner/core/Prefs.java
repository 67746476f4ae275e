/*
 * Static wrappers that read and write single typed values in the app's private SharedPreferences
 * file named "share_pref". Each call looks the file up again from the given context, so any
 * context of the app reaches the same values. A getter returns the default when the key is absent.
 * Reading a key that was stored with another type makes SharedPreferences throw
 * ClassCastException.
 */
package com.mirilor.instantscanner.core;

import android.content.Context;
import android.content.SharedPreferences;

public class Prefs {

    public static float getFloat(Context context,String key, float defValue) {
        SharedPreferences pref = context.getSharedPreferences(
                "share_pref", Context.MODE_PRIVATE);
        return pref.getFloat(key, defValue);
    }

    public static void putInt(Context context,String key, int value) {
        SharedPreferences pref = context.getSharedPreferences(
                "share_pref", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putInt(key, value);
        // apply() updates the in-memory values at once, so a following get sees the new value, and
        // writes to disk in the background without reporting failure.
        editor.apply();
    }

    public static void putLong(Context context,String key, long value) {
        SharedPreferences pref = context.getSharedPreferences(
                "share_pref", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putLong(key, value);
        editor.apply();
    }


    public static void putString(Context context,String key, String value) {
        SharedPreferences pref = context.getSharedPreferences(
                "share_pref", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString(key, value);
        editor.apply();
    }


    public static void putBoolean(Context context,String key, boolean value) {
        SharedPreferences pref = context.getSharedPreferences(
                "share_pref", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean(key, value);
        editor.apply();
    }


    public static int getInt(Context context,String key, int defValue) {
        SharedPreferences pref = context.getSharedPreferences(
                "share_pref", Context.MODE_PRIVATE);
        return pref.getInt(key, defValue);
    }

    public static long getLong(Context context,String key, long defValue) {
        SharedPreferences pref = context.getSharedPreferences(
                "share_pref", Context.MODE_PRIVATE);
        // Use the matching pair here: a value saved with putInt cannot be read back with getLong.
        return pref.getLong(key, defValue);
    }

    public static String getString(Context context,String key, String defValue) {
        SharedPreferences pref = context.getSharedPreferences(
                "share_pref", Context.MODE_PRIVATE);
        return pref.getString(key, defValue);
    }

    public static boolean getBoolean(Context context,String key, boolean defValue) {
        SharedPreferences pref = context.getSharedPreferences(
                "share_pref", Context.MODE_PRIVATE);
        return pref.getBoolean(key, defValue);
    }

}
