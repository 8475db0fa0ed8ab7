/*
 * Relays every received broadcast to TouchDetectorService by starting it with an intent that
 * carries the broadcast's extras, after logging the action.
 */
package com.fortysevendeg.ninecardslauncher.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class TouchDetectorBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, final Intent intent) {
        Log.d("TouchDetectorBroadcastReceiver", "onReceive -> : " + (intent != null ? intent.getAction() : null));
        Intent touchServiceIntent = new Intent(context.getApplicationContext(), TouchDetectorService.class);
        if (intent != null) {
            // putExtras(Intent) copies only the extras, so the original action is not passed on.
            touchServiceIntent.putExtras(intent);
        }
        context.startService(touchServiceIntent);
    }
}
