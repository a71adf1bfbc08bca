/*
 * Static wrapper over the default SharedPreferences, keyed by an enum constant's name, so any enum
 * can name a preference.
 */
package com.melnevex.melnevex;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class Preference {

    /**
     * Get default SharedPreferences
     */
    private static SharedPreferences get(Context c) {
        return PreferenceManager.getDefaultSharedPreferences(c);
    }

    /**
     * Generic way to get preference based on a enum
     */
    public static String getPrefString(Context c, Enum preference) {
        // Missing keys read as null here, as false for booleans and as 0 for ints.
        return get(c).getString(preference.name(), null);
    }

    public static boolean getPrefBoolean(Context c, Enum preference) {
        return get(c).getBoolean(preference.name(), false);
    }

    public static int getPrefInt(Context c, Enum preference) {
        return get(c).getInt(preference.name(), 0);
    }

    /**
     * Generic way to set preference based on a enum
     */
    public static void setPref(Context c, Enum preference, String value) {
        get(c).edit().putString(preference.name(), value).apply();
    }

    /**
     * Like the other setters, this saves with apply(), so the new value is readable at once while
     * the disk write is not awaited.
     */
    public static void setPref(Context c, Enum preference, Boolean value) {
        get(c).edit().putBoolean(preference.name(), value).apply();
    }

    public static void setPref(Context c, Enum preference, int value) {
        get(c).edit().putInt(preference.name(), value).apply();
    }
}
