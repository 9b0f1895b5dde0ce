/*
 * Runs the alarm chain under Robolectric against a local stub server: each case writes table rows,
 * fires an alarm and inspects the notification, the scheduled alarms or BootReceiver's enabled
 * state. The server process starts once per class and rereads the table on every request, so cases
 * only rewrite the file. AsyncTask work runs inline and the main looper is idled, so the whole
 * chain finishes before the assertions run.
 */
package com.live.weather.forecast.storm.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import com.live.weather.forecast.storm.Utils.Constant;

import java.io.IOException;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Calendar;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** Runs the app's jobs as Android does, against stubs/WeatherStub.java with a table of its own. */
@RunWith(RobolectricTestRunner.class)
public class AlarmReceiverTest {
    /**
     * In table rows, an ip row gives the latitude and longitude geoPlugin reports for a caller
     * address; a city row is key, latitude, longitude, WeatherIcon number, Celsius and text, the
     * text being the rest of the line.
     */
    private static final String IP = "ip 127.0.0.1 48.9 2.4";
    private static final String LONDON = "328328 51.51 -0.13 7 11.5 Cloudy";
    private static final String PARIS = "623 48.86 2.35 1 20.4 Sunny";
    private static Path table;
    private static Process server;

    private final Context context = RuntimeEnvironment.getApplication();
    private final AlarmReceiver receiver = new AlarmReceiver();
    private final ShadowAlarmManager alarms =
            shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
    private final NotificationManager notifications =
            (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    private final ComponentName boot = new ComponentName(context, BootReceiver.class);

    @BeforeClass
    public static void startStandIn() throws Exception {
        table = Files.createTempFile("table", ".txt");
        server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "stubs/WeatherStub.java", table.toString()).inheritIO().start();
        for (int i = 0; i < 300; i++) {
            // Polls port 80 every 100 ms, up to 300 tries (about 30 seconds), until the server
            // accepts. Only the HTTP port is probed; the stub starts its HTTPS server first, so
            // that one is up by then.
            try (Socket socket = new Socket("127.0.0.1", 80)) {
                return;
            } catch (IOException notYet) {
                Thread.sleep(100);
            }
        }
        throw new IOException("the stand-in server did not start");
    }

    @AfterClass
    public static void stopStandIn() {
        server.destroy();
    }

    @Before
    public void runTasksInline() {
        // AsyncTask background work runs on the calling thread, so the chain completes within
        // fireAlarm and the looper idle.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /** Gives the stand-in these rows, fires a repeating alarm with id 7 and returns notification 7. */
    private Notification alarm(String... rows) throws IOException {
        // Overwrites the whole table, so rows from an earlier call never leak in.
        Files.write(table, Arrays.asList(rows));
        receiver.setRepeatAlarm(context, 7, Calendar.getInstance());
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        shadowOf(Looper.getMainLooper()).idle();
        // getNotification gives null when nothing was posted under id 7.
        return shadowOf(notifications).getNotification(7);
    }

    /** Whether the fired receiver kept its broadcast open past onReceive and then finished it. */
    private boolean heldUntilTheChainEnded() {
        BroadcastReceiver fired = shadowOf(RuntimeEnvironment.getApplication())
                .getRegisteredReceivers().stream()
                .map(ShadowApplication.Wrapper::getBroadcastReceiver)
                .filter(r -> r instanceof AlarmReceiver).findFirst().get();
        // wentAsync means onReceive called goAsync; a done future means the pending result was
        // finished afterwards.
        return shadowOf(fired).wentAsync()
                && shadowOf(shadowOf(fired).getOriginalPendingResult()).getFuture().isDone();
    }

    private static String text(Notification notification) {
        return shadowOf(notification).getContentText().toString();
    }

    private void locate(String provider, double latitude, double longitude) {
        Location location = new Location(provider);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        ShadowLocationManager locations =
                shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE));
        locations.setProviderEnabled(provider, true);
        locations.setLastKnownLocation(provider, location);
    }

    private static Calendar inTwoHours() {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.HOUR, 2);
        return calendar;
    }

    private void setPreference(String key, String value) {
        // commit writes synchronously, so the next alarm already sees the value.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(key, value).commit();
    }

    @Test
    public void alarmWithGpsFixPostsTheNearestCitysConditions() throws Exception {
        // 51.4, -0.2 lies about 0.12 degrees from London's row (hypot(0.11, 0.07 × cos 51.4°)) and
        // much farther from Paris, so the stub picks 328328, giving icon 7, 11.5 °C and Cloudy.
        // The ip row is present but must not be used while GPS has a fix.
        locate(LocationManager.GPS_PROVIDER, 51.4, -0.2);
        Notification notification = alarm(IP, PARIS, LONDON);
        assertEquals("Weather", shadowOf(notification).getContentTitle().toString());
        assertEquals("11.5°C (Cloudy)", text(notification));
        assertEquals(Constant.weatherIcon[7], notification.getSmallIcon().getResId());
        assertTrue(heldUntilTheChainEnded());

        setPreference("temparature_unit", "Imperial");
        // The stub derives Fahrenheit as round(11.5 × 18 + 320) / 10 = 52.7, and the unit
        // preference selects that Imperial block.
        assertEquals("52.7°F (Cloudy)", text(alarm(IP, PARIS, LONDON)));
    }

    @Test
    public void alarmWithoutGpsFixLocatesByIpAddress() throws Exception {
        // Without a provider fix, the ip row's 48.9, 2.4 is used, which is nearest Paris even
        // though London comes first in the table.
        assertEquals("20.4°C (Sunny)", text(alarm(IP, LONDON, PARIS)));

        // Cancelling first keeps notification 7 from the previous alarm from satisfying
        // assertNull.
        notifications.cancelAll();
        // Latitude 95 is outside -90..90; the test expects nothing posted, yet the broadcast still
        // finishes.
        assertNull(alarm("ip 127.0.0.1 95 2.4", LONDON, PARIS));
        assertTrue(heldUntilTheChainEnded());
    }

    @Test
    public void alarmPostsNothingWhenSwitchedOffOrOffline() throws Exception {
        setPreference("notification_on_off", "off");
        assertNull(alarm(IP, LONDON, PARIS));

        // Switching back on isolates the second cause: with a GPS fix but no active network,
        // ConnectionDetector reports offline and nothing is posted.
        setPreference("notification_on_off", "");
        locate(LocationManager.GPS_PROVIDER, 51.4, -0.2);
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(null);
        assertNull(alarm(IP, LONDON, PARIS));
    }

    @Test
    public void everyEntryIsPostedUnderTheAlarmsIdAndTheLastStays() throws Exception {
        locate(LocationManager.NETWORK_PROVIDER, 48.9, 2.4);
        // Paris key 623 has two rows, so the stub returns two entries. Both go to notification id
        // 7, leaving one notification that shows the last entry. Its "21" prints as 21.0, and its
        // two-word text survives because rows split into at most six fields.
        Notification notification = alarm(LONDON, PARIS, "623 48.86 2.35 3 21 Partly sunny");
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());
        assertEquals("21.0°C (Partly sunny)", text(notification));
        assertEquals(Constant.weatherIcon[3], notification.getSmallIcon().getResId());
    }

    @Test
    public void setsRepeatsAndCancelsAlarms() {
        // isAlaramSet looks only at request code 0, so the one-shot alarm with code 4 doesn't
        // count.
        assertFalse(receiver.isAlaramSet(context));
        receiver.setAlarm(context, inTwoHours(), 4, 0, 0, 0);
        ScheduledAlarm once = alarms.peekNextScheduledAlarm();
        assertEquals(AlarmManager.ELAPSED_REALTIME, once.type);
        assertEquals(4, shadowOf(once.operation).getRequestCode());
        // Two hours is 2 × 3600000 ms after the elapsed-realtime clock, with 5 s of slack for the
        // time between the calls.
        assertEquals(SystemClock.elapsedRealtime() + 2 * 3600000, once.triggerAtTime, 5000);
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                context.getPackageManager().getComponentEnabledSetting(boot));
        assertFalse(receiver.isAlaramSet(context));

        receiver.setRepeatAlarm(context, 0, inTwoHours());
        assertTrue(receiver.isAlaramSet(context));
        // After cancelling code 4, only the repeating alarm remains. It carries its id as an
        // extra, and BootReceiver ends disabled.
        receiver.cancelAlarm(context, 4);
        ScheduledAlarm repeating = alarms.peekNextScheduledAlarm();
        assertEquals(1, alarms.getScheduledAlarms().size());
        assertEquals(30 * 60000, repeating.interval);
        assertEquals(0, shadowOf(repeating.operation).getSavedIntent().getIntExtra("id", -1));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                context.getPackageManager().getComponentEnabledSetting(boot));
    }

    @Test
    public void bootSetsTheRepeatingAlarmAgain() {
        // The one-shot alarm enables BootReceiver, so the boot broadcast reaches it and it arms
        // the 30-minute repeat with code 0.
        receiver.setAlarm(context, inTwoHours(), 4, 0, 0, 0);
        context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(receiver.isAlaramSet(context));
        assertEquals(30 * 60000, alarms.peekNextScheduledAlarm().interval);
    }
}
