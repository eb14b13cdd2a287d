package com.obdetia.xgps190.utils;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;

/**
 * Static helpers over one private preferences file. Every setter uses commit(), which writes to
 * disk synchronously on the calling thread and ignores the boolean result.
 */
public class SharedPrefHelper {

    // shared preference filename
    private static final String INI_FILENAME_CONFIG = "config";
    public SharedPrefHelper() {
    }
    public static SharedPreferences getPreference(Context context) {
        return context.getSharedPreferences(INI_FILENAME_CONFIG, Context.MODE_PRIVATE); // shared preference file name is "config"
    }
    /**
     * A null value is passed straight to the editor.
     */
    public static void setString(Context context, String key, String value) {
        SharedPreferences pref = context.getSharedPreferences(INI_FILENAME_CONFIG, Context.MODE_PRIVATE); // shared preference file name is "config"
        SharedPreferences.Editor edit = pref.edit();
        edit.putString(key, value);
        edit.commit();
    }
    public static String getString(Context context, String key, String defaultValue) {
        SharedPreferences pref = context.getSharedPreferences(INI_FILENAME_CONFIG, Context.MODE_PRIVATE); // shared preference file name is "config"
        return pref.getString(key, defaultValue);
    }
    // for INT type
    public static void setInt(Context context, String key, int value) {
        SharedPreferences pref = context.getSharedPreferences(INI_FILENAME_CONFIG, Context.MODE_PRIVATE); // shared preference file name is "config"
        SharedPreferences.Editor edit = pref.edit();
        edit.putInt(key, value);
        edit.commit();
    }
    public static int getInt(Context context, String key, int defaultValue) {
        SharedPreferences pref = context.getSharedPreferences(INI_FILENAME_CONFIG, Context.MODE_PRIVATE); // shared preference file name is "config"
        return pref.getInt(key, defaultValue);
    }
    // for BOOLEAN type
    public static void setBool(Context context, String key, boolean value) {
        SharedPreferences pref = context.getSharedPreferences(INI_FILENAME_CONFIG, Context.MODE_PRIVATE); // shared preference file name is "config"
        SharedPreferences.Editor edit = pref.edit();
        edit.putBoolean(key, value);
        edit.commit();
    }
    public static boolean getBool(Context context, String key, boolean defaultValue) {
        SharedPreferences pref = context.getSharedPreferences(INI_FILENAME_CONFIG, Context.MODE_PRIVATE); // shared preference file name is "config"
        return pref.getBoolean(key, defaultValue);
    }
    // for float type
    public static void setFloat(Context context, String key, float value) {
        SharedPreferences pref = context.getSharedPreferences(INI_FILENAME_CONFIG, Context.MODE_PRIVATE); // shared preference file name is "config"
        SharedPreferences.Editor edit = pref.edit();
        edit.putFloat(key, value);
        edit.commit();
    }
    public static float getFloat(Context context, String key, float defaultValue) {
        SharedPreferences pref = context.getSharedPreferences(INI_FILENAME_CONFIG, Context.MODE_PRIVATE); // shared preference file name is "config"
        return pref.getFloat(key, defaultValue);
    }
    // for double type
    public static void setDouble(Context context, String key, double value) {
        // SharedPreferences has no double type, so the raw IEEE 754 bits are stored as a long,
        // e.g. 1.0 becomes 4607182418800017408. Read these keys only through getDouble; getLong
        // returns the bits, not the number.
        SharedPreferences pref = context.getSharedPreferences(INI_FILENAME_CONFIG, Context.MODE_PRIVATE); // shared preference file name is "config"
        SharedPreferences.Editor edit = pref.edit();
        edit.putLong(key, Double.doubleToLongBits(value));
        edit.commit();
    }
    /**
     * A missing key yields bits 0, which is 0.0. A key holding another type throws
     * ClassCastException, which is swallowed, so the result is also 0.0.
     */
    public static double getDouble(Context context, String key) {
        SharedPreferences pref = context.getSharedPreferences(INI_FILENAME_CONFIG, Context.MODE_PRIVATE); // shared preference file name is "config"
        long bits = 0L;
        try {
            bits = pref.getLong(key, 0);
        } catch (ClassCastException cce) { }
        return Double.longBitsToDouble(bits);
    }
    // for long type
    public static void setLong(Context context, String key, long value) {
        SharedPreferences pref = context.getSharedPreferences(INI_FILENAME_CONFIG, Context.MODE_PRIVATE); // shared preference file name is "config"
        SharedPreferences.Editor edit = pref.edit();
        edit.putLong(key, value);
        edit.commit();
    }
    public static long getLong(Context context, String key, long defaultValue) {
        SharedPreferences pref = context.getSharedPreferences(INI_FILENAME_CONFIG, Context.MODE_PRIVATE); // shared preference file name is "config"
        return pref.getLong(key, defaultValue);
    }
    /**
     * Stored as a JSON array string under the key. A null array throws NullPointerException.
     */
    public static void setArray(Context context, String key, String array[]) {
        SharedPreferences pref = context.getSharedPreferences(INI_FILENAME_CONFIG, Context.MODE_PRIVATE); // shared preference file name is "config"
        JSONArray jsonArray = new JSONArray();
        for (int i = 0; i < array.length; i++) {
            jsonArray.put(array[i]);
        }

        SharedPreferences.Editor edit = pref.edit();
        edit.putString(key, jsonArray.toString());
        edit.commit();
    }
    /**
     * A missing key parses "[]" and returns an empty array. A key holding a non-string or
     * malformed JSON is caught and logged, and the method returns null.
     */
    public static String[] getArray(Context context, String key) {
        SharedPreferences pref = context.getSharedPreferences(INI_FILENAME_CONFIG, Context.MODE_PRIVATE); // shared preference file name is "config"

        String[] array = null;
        try {
            // A key that holds another type throws ClassCastException here, which the catch below
            // handles.
            JSONArray jsonArray = new JSONArray(pref.getString(key, "[]"));
            array = new String[jsonArray.length()];
            for (int i = 0; i < jsonArray.length(); ++i) {
                array[i] = jsonArray.getString(i);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return array;
    }
    public static void removeKey(Context context, String key) {
        SharedPreferences pref = context.getSharedPreferences(INI_FILENAME_CONFIG, Context.MODE_PRIVATE); // shared preference file name is "config"
        SharedPreferences.Editor edit = pref.edit();
        edit.remove(key);
        edit.commit();
    }
}
