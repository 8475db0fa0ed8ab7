package com.fortysevendeg.ninecardslauncher.extensions;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.fortysevendeg.ninecardslauncher.api.extensions.NineCardsExtension;

/**
 * Refreshes the active extensions when its repeating alarm fires.
 */
public class PeriodicExtensionRefreshReceiver extends BroadcastReceiver {

    private static final long REFRESH_PERIOD = 30 * Utils.MINUTES_MILLIS;

    /**
     * Refreshes the active extensions now and (re)sets the alarm that refreshes them every
     * REFRESH_PERIOD; setting it again replaces the previous one.
     */
    public static void updateExtensionsAndEnsurePeriodicRefresh(Context context) {
        ExtensionHost.requestUpdates(context, NineCardsExtension.UPDATE_REASON_INITIAL);
        // The same request code and Intent give the same PendingIntent each call, so the alarm set
        // with it replaces the earlier one instead of adding another.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0,
                new Intent(context, PeriodicExtensionRefreshReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // ELAPSED_REALTIME does not wake the device. The first alarm is one period away because an
        // update was just requested. Inexact lets the system batch it.
        alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + REFRESH_PERIOD,
                REFRESH_PERIOD, pendingIntent);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        ExtensionHost.requestUpdates(context, NineCardsExtension.UPDATE_REASON_PERIODIC);
    }
}
