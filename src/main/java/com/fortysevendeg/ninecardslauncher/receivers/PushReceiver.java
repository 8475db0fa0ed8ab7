package com.fortysevendeg.ninecardslauncher.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.crashlytics.android.Crashlytics;

import java.util.HashMap;
import java.util.Map;

import ly.apps.api.response.PushResponse;
import ly.apps.api.services.modules.ModuleManager;
import roboguice.RoboGuice;

/**
 * Hands a message of the push transport (Google Cloud Messaging) to the app definition's "push"
 * component: the "action" extra is its action and the other extras are its extras.
 */
public class PushReceiver
        extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        PushResponse pushResponse = new PushResponse();
        // Null when the message has no "action".
        pushResponse.setAction(intent.getStringExtra("action"));
        Map<String, Object> extras = new HashMap<String, Object>();
        for (String key : intent.getExtras().keySet()) {
            if (!"action".equals(key)) {
                // Values keep the type they had in the intent. "action" is left out because it
                // travels separately.
                extras.put(key, intent.getExtras().get(key));
            }
        }
        pushResponse.setExtras(extras);
        // The context of a manifest receiver is not a RoboGuice context: the application's injector is used
        Context application = context.getApplicationContext();
        try {
            RoboGuice.getInjector(application).getInstance(ModuleManager.class).invoke(application, "push", pushResponse, null, null);
        } catch (Exception e) {
            Crashlytics.logException(e);
        }
    }

}
