/*
 * Stores the time of the last synchronization and two flags in a private SharedPreferences file,
 * and uses them to schedule the synchronize and user-stats services with AlarmManager. The two
 * flags record whether each alarm has been scheduled. Each launch method first sets its flag to
 * true and then registers a repeating wakeup alarm that starts its service.
 * restartAlarmsIfIsNecessary clears both flags when the stored sync time is too old, then
 * relaunches whichever alarm is not flagged.
 */
package com.fortysevendeg.ninecardslauncher.utils;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.fortysevendeg.ninecardslauncher.services.SynchronizeService;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Random;

import ly.apps.api.services.UserStatsService;

public class AlarmPreferences {

    private static final String KEY_LAST_SYNCHRONIZE = "__synchronize_last_alarm__";

    private static final String KEY_SYNCHRONIZE = "__synchronize_alarm__";

    private static final String KEY_USER_STAT = "__user_stats__";

    private SharedPreferences preferences;

    public AlarmPreferences(Context mContext) {
        // The file name is fixed, so every instance, whatever Context it gets, reads and writes
        // the same stored values.
        preferences = mContext.getSharedPreferences("__nine_cards_alarm__", Context.MODE_PRIVATE);
    }

    public void setLastSynchronize(long alarm) {
        // commit() writes synchronously, so the value is persisted before the method returns.
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong(KEY_LAST_SYNCHRONIZE, alarm);
        editor.commit();
    }

    public long getLastSynchronize() {
        // With no stored value this falls back to the current time, so a device that never
        // synchronized is never judged overdue by restartAlarmsIfIsNecessary.
        return preferences.getLong(KEY_LAST_SYNCHRONIZE, Calendar.getInstance().getTimeInMillis());
    }

    public void setSynchronize(boolean alarm) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(KEY_SYNCHRONIZE, alarm);
        editor.commit();
    }

    public void setUserStats(boolean userStats) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(KEY_USER_STAT, userStats);
        editor.commit();
    }

    public boolean getSynchronize() {
        return preferences.getBoolean(KEY_SYNCHRONIZE, false);
    }

    public boolean getUserStats() {
        return preferences.getBoolean(KEY_USER_STAT, false);
    }

    /**
     * Example: if the last sync was 40 hours ago, it is before the limit 32 hours back, so both
     * flags are cleared and both alarms are rescheduled; at 10 hours ago only unflagged alarms are
     * launched.
     */
    public void restartAlarmsIfIsNecessary(Context mContext) {
        Calendar lastSynchronize = Calendar.getInstance();
        lastSynchronize.setTimeInMillis(getLastSynchronize());

        Calendar limitDate = Calendar.getInstance();
        // Adding -32 to HOUR moves the calendar back 32 hours, rolling the date as needed.
        limitDate.add(Calendar.HOUR, -32);

        // Alarms are considered lost when the last synchronization is older than 32 hours
        if (lastSynchronize.before(limitDate)) {
            setUserStats(false);
            setSynchronize(false);
        }
        Log.d("9Cards", "Checking " + UserStatsService.class.getName());
        if (!getSynchronize()) {
            Log.d("9Cards", "Launching alarm");
            launchSynchronizeService(mContext);
        }
        Log.d("9Cards", "Checking " + SynchronizeService.class.getName());
        if (!getUserStats()) {
            Log.d("9Cards", "Launching alarm");
            launchUserStatsService(mContext);
        }
    }

    /**
     * Relaunches both alarms regardless of the flags; each launch also sets its flag.
     */
    public void restartAlarms(Context mContext) {
        launchSynchronizeService(mContext);
        launchUserStatsService(mContext);
    }

    public void launchUserStatsService(Context mContext) {
        setUserStats(true);
        Calendar calendar = Calendar.getInstance();
        // The first run is four hours from now and repeats about every four hours; being inexact,
        // the system may shift deliveries to batch them.
        calendar.add(Calendar.HOUR, 4);
        SimpleDateFormat s = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        String format = s.format(calendar.getTime());
        Log.d("9Cards", "Alarm Notification: " + format);
        Intent alarmIntent = new Intent(mContext, UserStatsService.class);
        // This uses request code 0, as the sync alarm does; the two PendingIntents still differ
        // because their intents target different service classes.
        PendingIntent pendingIntent = PendingIntent.getService(mContext, 0, alarmIntent, 0);
        AlarmManager manager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        manager.setInexactRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(),
                AlarmManager.INTERVAL_HOUR * 4, pendingIntent);
    }

    public void launchSynchronizeService(Context mContext) {
        setSynchronize(true);
        Calendar time = Calendar.getInstance();
        // Example: called at 15:10 on the 5th, the time becomes 02:xx on the 5th and then 02:xx on
        // the 6th, with a random minute. Because a day is always added, a call at 01:00 also waits
        // until 02:xx the next day, not one hour.
        time.set(Calendar.HOUR_OF_DAY, 2);
        time.set(Calendar.MINUTE, randInt(0, 59));
        time.set(Calendar.SECOND, 0);
        time.add(Calendar.DAY_OF_MONTH, 1);

        SimpleDateFormat s = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        String format = s.format(time.getTime());
        Intent alarmIntent = new Intent(mContext, SynchronizeService.class);
        PendingIntent pendingIntent = PendingIntent.getService(mContext, 0, alarmIntent, 0);

        Log.d("9Cards", "Alarm Notification: " + format);
        AlarmManager am = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        // The alarm is exact and repeats every 24 hours from the first time, waking the device.
        am.setRepeating(AlarmManager.RTC_WAKEUP, time.getTimeInMillis(),
                AlarmManager.INTERVAL_DAY, pendingIntent);
    }

    /**
     * Returns a value in [min, max] inclusive, e.g. randInt(0, 59) calls nextInt(60), giving 0 to
     * 59. It needs max >= min, and builds a new Random on every call.
     */
    public static int randInt(int min, int max) {
        Random rand = new Random();

        // nextInt is normally exclusive of the top value,
        // so add 1 to make it inclusive
        int randomNum = rand.nextInt((max - min) + 1) + min;

        return randomNum;
    }
}
