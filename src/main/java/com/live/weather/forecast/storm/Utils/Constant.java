/*
 * Maps the WeatherIcon number of an AccuWeather conditions entry to the drawable shown as a
 * notification's small icon; the test checks that a posted notification's icon equals
 * weatherIcon[n] for the entry's number n.
 */
package com.live.weather.forecast.storm.Utils;

import com.live.weather.forecast.storm.R;

/**
 * Index 0 holds 0 and index n holds weather_n for 1 to 44, so a number is used directly as the
 * index. A number above 44 or below 0 throws ArrayIndexOutOfBoundsException. The field is public,
 * static and not final, so any caller can overwrite entries for every other user.
 */
public class Constant {
    /** The small-icon drawable of each AccuWeather WeatherIcon number, indexed by the number. */
    public static int[] weatherIcon = {0,
            R.drawable.weather_1, R.drawable.weather_2, R.drawable.weather_3, R.drawable.weather_4,
            R.drawable.weather_5, R.drawable.weather_6, R.drawable.weather_7, R.drawable.weather_8,
            R.drawable.weather_9, R.drawable.weather_10, R.drawable.weather_11, R.drawable.weather_12,
            R.drawable.weather_13, R.drawable.weather_14, R.drawable.weather_15, R.drawable.weather_16,
            R.drawable.weather_17, R.drawable.weather_18, R.drawable.weather_19, R.drawable.weather_20,
            R.drawable.weather_21, R.drawable.weather_22, R.drawable.weather_23, R.drawable.weather_24,
            R.drawable.weather_25, R.drawable.weather_26, R.drawable.weather_27, R.drawable.weather_28,
            R.drawable.weather_29, R.drawable.weather_30, R.drawable.weather_31, R.drawable.weather_32,
            R.drawable.weather_33, R.drawable.weather_34, R.drawable.weather_35, R.drawable.weather_36,
            R.drawable.weather_37, R.drawable.weather_38, R.drawable.weather_39, R.drawable.weather_40,
            R.drawable.weather_41, R.drawable.weather_42, R.drawable.weather_43, R.drawable.weather_44
    };
}
