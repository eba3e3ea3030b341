/*
 * Static wrapper over one private SharedPreferences file. init stores the application context and
 * opens the file, and every other method dereferences prefs, so any call made before init throws
 * NullPointerException. put chooses the typed setter from the value's runtime class and saves with
 * apply, which updates memory at once and writes to disk later. The getters read from getAll and
 * convert, so a value stored as one type may still be read as another.
 */
package com.evsania.hcreditshort.platform.base.config;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's single key-value store. init must run first (the Application does it in onCreate).
 */
public class SharedPrefs {

    private static final String FILE_NAME = "app_prefs";

    private static Context context;
    private static SharedPreferences prefs;

    /**
     * Prefers the application context so the static field never holds an Activity.
     */
    public static void init(Context ctx) {
        context = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
        prefs = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }

    public static Context getContext() {
        return context;
    }

    /** Stores a Boolean, Integer, Long, Float or String (other types as text); null removes the key. */
    public static void put(String key, Object value) {
        SharedPreferences.Editor editor = prefs.edit();
        if (value == null) {
            editor.remove(key);
        } else if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else if (value instanceof Long) {
            editor.putLong(key, (Long) value);
        } else if (value instanceof Float) {
            editor.putFloat(key, (Float) value);
        } else {
            // Any other type is stored as text. For example, a Double 2.5 becomes the String
            // "2.5", which getString returns but getInt ignores in favour of its default.
            editor.putString(key, value.toString());
        }
        editor.apply();
    }

    /** Returns "" when the key is absent. */
    public static String getString(String key) {
        return getStringOrDefault(key, "");
    }

    public static String getStringOrDefault(String key, String defValue) {
        // Reading through getAll lets non-String values come back via toString; for example, a
        // stored Integer 3 returns "3".
        Object value = prefs.getAll().get(key);
        return value == null ? defValue : value.toString();
    }

    public static int getInt(String key) {
        return getInt(key, 0);
    }

    public static int getInt(String key, int defValue) {
        Object value = prefs.getAll().get(key);
        // Any stored Number is accepted and truncated by intValue, so a Float 2.9 gives 2; a
        // String "7" returns defValue.
        return value instanceof Number ? ((Number) value).intValue() : defValue;
    }

    public static boolean getBoolean(String key) {
        return getBoolean(key, false);
    }

    public static boolean getBoolean(String key, boolean defValue) {
        Object value = prefs.getAll().get(key);
        // Only a stored Boolean counts; a String "true" returns defValue.
        return value instanceof Boolean ? (Boolean) value : defValue;
    }
}
