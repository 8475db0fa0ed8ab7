package com.fortysevendeg.ninecardslauncher.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.fortysevendeg.ninecardslauncher.extensions.PeriodicExtensionRefreshReceiver;
import com.fortysevendeg.ninecardslauncher.services.CreateCollectionsService;
import com.fortysevendeg.ninecardslauncher.services.TouchDetectorService;
import com.fortysevendeg.ninecardslauncher.utils.AlarmPreferences;

/**
 * Resets the collection-creation status to stopped after boot and relaunches the stats, sync,
 * touch-detector and extension-refresh work.
 */
public class BootReceiver
        extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        CreateCollectionsService.updateStatus(context, "__status_stopped__");

        AlarmPreferences alarmPreferences = new AlarmPreferences(context);
        alarmPreferences.launchUserStatsService(context);
        alarmPreferences.launchSynchronizeService(context);

        TouchDetectorService.launchIfIsNecessary(context);
        PeriodicExtensionRefreshReceiver.updateExtensionsAndEnsurePeriodicRefresh(context);

    }

}
