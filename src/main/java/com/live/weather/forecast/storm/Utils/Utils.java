/*
 * Reads string settings from the app's default shared preferences, the same store the test writes
 * keys such as notification_on_off and temparature_unit into.
 */
package com.live.weather.forecast.storm.Utils;

import android.content.Context;
import android.preference.PreferenceManager;

public class Utils {

    /** The value stored under key in the app's default preferences, "" when none. */
    public static String getFromUserDefaults(Context context, String key) {
        // A missing key and a key stored as "" look the same to callers.
        return PreferenceManager.getDefaultSharedPreferences(context).getString(key, "");
    }

    /** The stored temperature unit, the name of a RealFeelTemperature block: "Metric" when none. */
    public static String getUnitFromUserDefaults(Context context, String key) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(key, "Metric");
    }
}
