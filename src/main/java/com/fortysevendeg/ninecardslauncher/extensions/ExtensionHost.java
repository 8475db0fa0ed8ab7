/*
 * Works in both directions. requestUpdates walks ExtensionManager's active extensions and starts
 * each one's service with an explicit component and the reason code. onReceive takes the broadcast
 * an extension sends back and passes its component and data to ExtensionManager, which stores them
 * and notifies its listeners.
 */
package com.fortysevendeg.ninecardslauncher.extensions;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.fortysevendeg.ninecardslauncher.api.extensions.ExtensionData;
import com.fortysevendeg.ninecardslauncher.api.extensions.NineCardsExtension;

/**
 * Asks the active extensions for data by starting their services, and receives what they publish
 * (the NineCardsExtension.ACTION_PUBLISH_UPDATE broadcast) for ExtensionManager.
 */
public class ExtensionHost extends BroadcastReceiver {

    public static void requestUpdates(Context context, int reason) {
        // The list is a fresh copy of the manager's keys. With no active extensions, no service is
        // started.
        for (ComponentName componentName : ExtensionManager.getInstance(context).getActiveExtensions()) {
            Intent intent = new Intent(NineCardsExtension.ACTION_EXTENSION);
            intent.setComponent(componentName);
            intent.putExtra(NineCardsExtension.EXTRA_UPDATE_REASON, reason);
            context.startService(intent);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        ComponentName componentName = intent.getParcelableExtra(NineCardsExtension.EXTRA_COMPONENT_NAME);
        ExtensionData data = intent.getParcelableExtra(NineCardsExtension.EXTRA_DATA);
        // Data without a component cannot be matched to a card, so it is dropped here. Null data
        // is passed on, and the manager ignores it.
        if (componentName != null) {
            ExtensionManager.getInstance(context).updateExtensionData(componentName, data);
        }
    }
}
