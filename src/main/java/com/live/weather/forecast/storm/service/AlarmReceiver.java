/*
 * Posts a notification with the current "feels like" temperature and weather text when a scheduled
 * broadcast arrives, unless notifications are switched off in stored preferences. onReceive gets
 * coordinates from GPS or, without a GPS fix, from an IP lookup in GetLatLongPlug. GetKey turns
 * the coordinates into a location key, and GetCurrentWeatherData fetches conditions and builds the
 * notification. The tasks hand off through the two getData overloads, and whichever step does not
 * start the next one calls finish on the PendingResult taken by goAsync. setAlarm, setRepeatAlarm
 * and cancelAlarm schedule or cancel this broadcast by request code and switch BootReceiver on or
 * off.
 */
package com.live.weather.forecast.storm.service;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.util.Log;

import com.live.weather.forecast.storm.R;
import com.live.weather.forecast.storm.Utils.Constant;
import com.live.weather.forecast.storm.Utils.HttpUtility;
import com.live.weather.forecast.storm.Utils.Utils;
import com.live.weather.forecast.storm.customclass.ConnectionDetector;
import com.live.weather.forecast.storm.customclass.GPSTracker;

import java.io.IOException;
import java.util.Calendar;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AlarmReceiver extends WakefulBroadcastReceiver {
    AlarmManager mAlarmManager;
    PendingIntent mPendingIntent;
    /**
     * Set in onReceive and read later by the AsyncTask callbacks to get preferences, resources and
     * system services.
     */
    Context mContext;
    private Calendar mCalendar;
    /**
     * Created only in the enabled branch of onReceive, which is the only path that starts
     * GetLatLongPlug, so it is set before that task reads it.
     */
    ConnectionDetector cd;

    Boolean isInternetPresent = false;
    /**
     * Used both as the notification id and as the request code of its content PendingIntent.
     */
    int Id;
    // Keeps the broadcast (and the alarm's wake lock) alive until the request chain ends.
    PendingResult mPendingResult;

    @Override
    public void onReceive(Context context, Intent intent) {

        mContext = context;
        String notification_on_off = Utils.getFromUserDefaults(mContext, 
                "notification_on_off");
        // Notifications run only while the stored value is empty, so any non-empty value switches
        // them off.
        if (notification_on_off.equals("")) {
            // Defaults to 0 when the intent has no "id" extra; setAlarm, for one, adds none.
            Id = intent.getIntExtra("id", 0);
            cd = new ConnectionDetector(mContext);
            isInternetPresent = cd.isConnectingToInternet();

            GPSTracker gps = new GPSTracker(context, context);

            // check if GPS enabled
            if (gps.canGetLocation()) {

                double mLatitude = gps.getLatitude();
                double mLogitude = gps.getLongitude();
                // Connectivity is checked again right before the request chain starts.
                isInternetPresent = cd.isConnectingToInternet();
                if (isInternetPresent) {
                    // goAsync keeps the broadcast result pending after onReceive returns, so the
                    // network tasks can finish their work. It is taken only when a task is about
                    // to start.
                    mPendingResult = goAsync();
                    getData(String.valueOf(mLatitude), String.valueOf(mLogitude));
                }

            } else {

                // no GPS fix: fall back to IP-based location
                if (isInternetPresent) {
                    mPendingResult = goAsync();
                    getLatLong();
                }
            }
        }

    }

    /**
     * The location key from GetKey selects the current-conditions request.
     */
    private void getData(String key) {

        // The key is concatenated without encoding and is expected to be URL-safe as returned by
        // GetKey.
        String mURL = "https://api.accuweather.com/currentconditions/v1/" + key
                + ".json?apikey=YOUR_ACCUWEATHER_API_KEY&language=en-gb" +
                "&details=true&getphotos=false";
        new GetCurrentWeatherData().execute(mURL);
    }

    private void getLatLong() {
        new GetLatLongPlug().execute("http://www.geoplugin.net/json.gp");

    }

    private void getData(String lat, String lon) {

        // Latitude and longitude are joined with %2C, an encoded comma; for example 51.5 and -0.12
        // give q=51.5%2C-0.12.
        String mURL = "https://api.accuweather.com/locations/v1/cities/geoposition/search.json?apikey=YOUR_ACCUWEATHER_API_KEY"
                + "&q=" + lat + "%2C" + lon + "&language=en-gb" +
                "&details=true&toplevel=false";
        // Masks the api key value, up to the next '&', before the URL is logged.
        Log.e("url", mURL.replaceAll("apikey=[^&]*", "apikey=***"));
        new GetKey().execute(mURL);
    }

    /**
     * Only date is used, as the request code; the trigger time comes from calendar alone.
     */
    public void setAlarm(Context context, Calendar calendar, int date, int hour, long ms, int
            Day_Of_Week) {
        mAlarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, AlarmReceiver.class);
        // FLAG_CANCEL_CURRENT replaces any pending intent with the same request code, so
        // rescheduling a date overrides its earlier alarm.
        mPendingIntent = PendingIntent.getBroadcast(context, date, intent, PendingIntent
                .FLAG_CANCEL_CURRENT);

        Calendar c = Calendar.getInstance();
        long todayAlarrmTime = c.getTimeInMillis();
        long alarmTimeOfWeek = calendar.getTimeInMillis();
        // Converts the wall-clock target into a delay; a calendar two hours ahead gives 7,200,000
        // ms, and a past calendar gives a negative delay.
        long timeDiffOfWeek = alarmTimeOfWeek - todayAlarrmTime;

        // The delay is added to elapsedRealtime because ELAPSED_REALTIME alarms count from boot.
        // This non-WAKEUP type does not wake a sleeping device.
        mAlarmManager.set(AlarmManager.ELAPSED_REALTIME, SystemClock
                .elapsedRealtime() + timeDiffOfWeek, mPendingIntent);

        ComponentName receiver = new ComponentName(context, BootReceiver.class);
        PackageManager pm = context.getPackageManager();

        // Enables BootReceiver whenever an alarm is set; DONT_KILL_APP keeps the app process
        // running across the change.
        pm.setComponentEnabledSetting(receiver,
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                PackageManager.DONT_KILL_APP);
    }

    public void setRepeatAlarm(Context context, int date, Calendar calendar) {
        mCalendar = calendar;

        mAlarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, AlarmReceiver.class);
        // The extra matches the request code and becomes Id in onReceive, so each scheduled date
        // posts under its own notification id.
        intent.putExtra("id", date);
        mPendingIntent = PendingIntent.getBroadcast(context, date, intent, PendingIntent
                .FLAG_CANCEL_CURRENT);

        Calendar c = Calendar.getInstance();
        long todayAlarrmTime = c.getTimeInMillis();
        long alarmTimeOfWeek = mCalendar.getTimeInMillis();
        // The first trigger comes after this delay, and the repeat interval follows it.
        long timeDiffOfWeek = alarmTimeOfWeek - todayAlarrmTime;

        // Repeats every 30 minutes.
        mAlarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime()
                        + timeDiffOfWeek, AlarmManager.INTERVAL_HALF_HOUR,
                mPendingIntent);

        ComponentName receiver = new ComponentName(context, BootReceiver.class);
        PackageManager pm = context.getPackageManager();
        pm.setComponentEnabledSetting(receiver,
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                PackageManager.DONT_KILL_APP);
    }

    public void cancelAlarm(Context context, int id) {
        mAlarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, AlarmReceiver.class);
        // Flags 0 with the same request code and component retrieves the matching PendingIntent,
        // since extras are ignored in matching, so the alarm set for this id is cancelled.
        mPendingIntent = PendingIntent.getBroadcast(context, id, intent, 0);

        mAlarmManager.cancel(mPendingIntent);
        ComponentName receiver = new ComponentName(context, BootReceiver.class);
        PackageManager pm = context.getPackageManager();
        // Disables BootReceiver after cancelling this one alarm.
        pm.setComponentEnabledSetting(receiver,
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP);
    }

    /**
     * FLAG_NO_CREATE returns null when no match exists, so this reports only on the alarm with
     * request code 0.
     */
    public boolean isAlaramSet(Context context) {
        Intent intent = new Intent(context, AlarmReceiver.class);
        return PendingIntent.getBroadcast(context, 0,
                intent,
                PendingIntent.FLAG_NO_CREATE) != null;
    }

    public static class NotificationID {
        public static AtomicInteger c = new AtomicInteger(0);

        /**
         * Atomic increments give distinct ids across threads, starting at 1.
         */
        public static int getID() {
            return c.incrementAndGet();
        }
    }

    private class GetLatLongPlug extends AsyncTask<String, Integer, String> {

        protected void onPreExecute() {
        }

        /**
         * Runs off the main thread: it sends a GET, concatenates every response line with no
         * separators, then disconnects. IOExceptions are only logged, so a failure yields an empty
         * or partial string.
         */
        protected String doInBackground(String... strings) {
            StringBuilder result = new StringBuilder();
            try {
                HttpUtility.sendGetRequest(strings[0]);
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                String[] responses = HttpUtility.readMultipleLinesRespone();

                for (String line : responses) {
                    result.append(line);

                }
            } catch (IOException e) {
                e.printStackTrace();
            }

            // Runs even after a failed request or read, so the connection is closed in every case.
            HttpUtility.disconnect();

            return result.toString();

        }

        /**
         * Runs on the main thread. An empty result skips parsing, and the finally block then ends
         * the broadcast.
         */
        protected void onPostExecute(String result) {
            boolean next = false;
            try {
                if (result.length() > 0) {
                    JSONObject jsonObject = new JSONObject(result);
                    double latitude = Double.parseDouble(jsonObject.getString("geoplugin_latitude"));
                    double longitude = Double.parseDouble(jsonObject.getString("geoplugin_longitude"));
                    // Rejects impossible coordinates; for example, a latitude of 95 returns here,
                    // and finally still calls finish because next is false.
                    if (Double.isNaN(latitude) || Double.isNaN(longitude)
                            || Math.abs(latitude) > 90 || Math.abs(longitude) > 180) {
                        return;
                    }
                    isInternetPresent = cd.isConnectingToInternet();
                    if (isInternetPresent) {
                        getData(String.valueOf(latitude), String.valueOf(longitude));
                        // Set only after the next request starts, so finish is left to the later
                        // task.
                        next = true;
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (NumberFormatException e) {
                e.printStackTrace();
            } finally {
                // Covers the empty, out-of-range, offline and parse-failure cases, all of which
                // end the chain here.
                if (!next) {
                    mPendingResult.finish();
                }
            }
        }
    }

    private class GetKey extends AsyncTask<String, Integer, String> {

        protected void onPreExecute() {
        }

        protected String doInBackground(String... strings) {
            StringBuilder result = new StringBuilder();
            try {
                HttpUtility.sendGetRequest(strings[0]);
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                String[] responses = HttpUtility.readMultipleLinesRespone();

                for (String line : responses) {
                    result.append(line);

                }
            } catch (IOException e) {
                e.printStackTrace();
            }

            HttpUtility.disconnect();

            return result.toString();

        }

        protected void onPostExecute(String result) {
            boolean next = false;
            try {
                if (result.length() > 0) {
                    JSONObject jsonObject = new JSONObject(result);
                    // Reads Key from the top-level object; a missing field throws JSONException,
                    // and the chain ends in finally.
                    String Key = jsonObject.getString("Key");

                    getData(Key);
                    next = true;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            } finally {
                if (!next) {
                    mPendingResult.finish();
                }
            }
        }
    }

    private class GetCurrentWeatherData extends AsyncTask<String, Integer, String> {

        protected void onPreExecute() {
        }

        protected String doInBackground(String... strings) {
            StringBuilder result = new StringBuilder();
            try {
                HttpUtility.sendGetRequest(strings[0]);
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                String[] responses = HttpUtility.readMultipleLinesRespone();

                for (String line : responses) {
                    result.append(line);

                }
            } catch (IOException e) {
                e.printStackTrace();
            }

            HttpUtility.disconnect();

            return result.toString();

        }

        protected void onPostExecute(String result) {
            try {
                if (result.length() > 0) {
                    // Each array element posts a notification under the same Id, so a later
                    // element replaces an earlier one.
                    JSONArray jsonarray = new JSONArray(result);
                    if (jsonarray.length() > 0 && jsonarray != null) {
                        for (int i = 0; i < jsonarray.length(); i++) {
                            JSONObject jsonObject = jsonarray.getJSONObject(i);
                            String mWeatherText = jsonObject.getString("WeatherText");
                            String WeatherIcon = jsonObject.getString("WeatherIcon");
                            JSONObject RealFeelTemperature = jsonObject.getJSONObject("RealFeelTemperature");

                            // The stored unit name is used directly as the key inside
                            // RealFeelTemperature; a missing key throws JSONException and nothing
                            // is posted.
                            String unitSystem = Utils.getUnitFromUserDefaults(mContext,
                                    "temparature_unit");
                            JSONObject mRealFeelTemperature = RealFeelTemperature
                                    .getJSONObject(unitSystem);
                            // Tapping the notification opens the app's launcher screen.
                            Intent resultIntent = new Intent(Intent.ACTION_MAIN)
                                    .addCategory(Intent.CATEGORY_LAUNCHER)
                                    .setPackage(mContext.getPackageName());

                            // FLAG_UPDATE_CURRENT reuses the PendingIntent for this Id and
                            // refreshes its intent.
                            PendingIntent resultPendingIntent = PendingIntent.getActivity(mContext, Id,
                                    resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                            NotificationCompat.Builder mBuilder = new
                                    NotificationCompat.Builder(mContext)
                                    .setLargeIcon(BitmapFactory.decodeResource(mContext.getResources(),
                                            R.drawable.iv_notification))
                                    .setSmallIcon(Constant.weatherIcon[Integer.parseInt(WeatherIcon)])
                                    .setContentTitle(mContext.getResources().getString(R.string
                                                    .app_name))
                                    .setContentText(mRealFeelTemperature.getString("Value") +
                                            "°" + mRealFeelTemperature.getString("Unit") + " ("
                                            + mWeatherText + ")")
                                    .setSound(RingtoneManager.getDefaultUri(RingtoneManager
                                            .TYPE_NOTIFICATION))
                                    .setContentIntent(resultPendingIntent)
                                    .setAutoCancel(true)
                                    .setOnlyAlertOnce(true);
                            mBuilder.setPriority(Notification.PRIORITY_MAX);

                            Notification n = mBuilder.build();
                            // Adds the default sound and vibration on top of the builder's
                            // settings.
                            n.defaults |= Notification.DEFAULT_SOUND;
                            n.defaults |= Notification.DEFAULT_VIBRATE;

                            NotificationManager mNotifyMgr =
                                    (NotificationManager) mContext.getSystemService(Context
                                            .NOTIFICATION_SERVICE);
                            // Posting with a fixed Id replaces this alarm's previous notification
                            // instead of stacking a new one.
                            mNotifyMgr.notify(Id, n);
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            } finally {
                // The last step in the chain always finishes the broadcast, whether it succeeds or
                // fails.
                mPendingResult.finish();
            }
        }
    }
}
