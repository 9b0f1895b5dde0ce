/*
 * Listens for broadcasts and reacts only to boot completion, re-arming the app's half-hourly
 * weather alarm.
 */
package com.live.weather.forecast.storm.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.Calendar;

/**
 * Alarms don't survive a reboot: this arms AlarmReceiver's repeating alarm again, with request
 * code 0 (the one isAlaramSet checks), starting now. AlarmReceiver enables it with each alarm.
 */
public class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Any other action is ignored; the receiver only gets a boot broadcast while AlarmReceiver
        // has left it enabled.
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            new AlarmReceiver().setRepeatAlarm(context, 0, Calendar.getInstance());
        }
    }
}
