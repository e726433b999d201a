/*
 * Reads and writes values by name in one private preferences file, looked up through the given
 * context on every call; the class keeps no state of its own.
 */
package com.evtelix.mobile.stream.props;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Named int and string properties kept in the app's SharedPreferences.
 */
public class PropertyStore {

    private static final String PREFS_NAME = "properties";

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Reading a name stored with the other type throws ClassCastException, since SharedPreferences
     * checks the stored type.
     */
    public static int getIntProp(Context context, String name, int defaultValue) {
        return getPreferences(context).getInt(name, defaultValue);
    }

    public static String getStringProp(Context context, String name, String defaultValue) {
        return getPreferences(context).getString(name, defaultValue);
    }

    public static void setProp(Context context, String name, int value) {
        // apply() updates memory at once and writes to disk in the background, so a later read
        // already sees the new value.
        getPreferences(context).edit().putInt(name, value).apply();
    }

    public static void setProp(Context context, String name, String value) {
        getPreferences(context).edit().putString(name, value).apply();
    }
}
