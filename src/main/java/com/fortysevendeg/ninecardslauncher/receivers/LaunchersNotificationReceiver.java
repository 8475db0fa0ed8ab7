package com.fortysevendeg.ninecardslauncher.receivers;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.fortysevendeg.ninecardslauncher.providers.CardEntity;
import com.fortysevendeg.ninecardslauncher.utils.NineCardPreferences;

import java.util.List;

import roboguice.RoboGuice;
import roboguice.receiver.RoboBroadcastReceiver;

/**
 * Takes badge counts from three launcher broadcast formats and stores each as the notification
 * text of every card with that package.
 */
public class LaunchersNotificationReceiver
        extends RoboBroadcastReceiver {

    @Override
    public void handleReceive(final Context context, final Intent intent) {

        String action = intent.getAction();
        // The context of a manifest receiver is not a RoboGuice context: the application's injector is used
        NineCardPreferences nineCardPreferences = RoboGuice.getInjector(context.getApplicationContext()).getInstance(NineCardPreferences.class);

        // Each format uses its own extra names for the package and the count. A broadcast without
        // the package extra is ignored.
        if (action.equals("org.adw.launcher.counter.SEND")) {
            if (intent.hasExtra("PNAME")) {
                String packageName = intent.getStringExtra("PNAME");
                int count = intent.getIntExtra("COUNT", 0);
                List<CardEntity> cards = CardEntity.list(context.getContentResolver(), null, null, null);
                for (CardEntity card : cards) {
                    if (packageName.equals(card.getPackageName())) {
                        // A count of 0 or less clears the badge with "" rather than storing "0".
                        card.setNotification(count > 0 ? String.valueOf(count) : "");
                        card.update(context);
                        // Set for every matching card. It marks the database as changed from
                        // outside the UI.
                        nineCardPreferences.setDatabaseUpdatedFromService(true);
                    }
                }
            }
        } else if (action.equals("android.intent.action.BADGE_COUNT_UPDATE")) {
            if (intent.hasExtra("badge_count_package_name")) {
                String packageName = intent.getStringExtra("badge_count_package_name");
                int count = intent.getIntExtra("badge_count", 0);
                List<CardEntity> cards = CardEntity.list(context.getContentResolver(), null, null, null);
                for (CardEntity card : cards) {
                    if (packageName.equals(card.getPackageName())) {
                        card.setNotification(count > 0 ? String.valueOf(count) : "");
                        card.update(context);
                        nineCardPreferences.setDatabaseUpdatedFromService(true);
                    }
                }
            }
        } else if (action.equals("com.sonyericsson.home.action.UPDATE_BADGE")) {
            if (intent.hasExtra("com.sonyericsson.home.intent.extra.badge.PACKAGE_NAME")) {
                String packageName = intent.getStringExtra("com.sonyericsson.home.intent.extra.badge.PACKAGE_NAME");
                boolean showMessage = intent.getBooleanExtra("com.sonyericsson.home.intent.extra.badge.SHOW_MESSAGE", false);
                // Sony's badge API sends the count as a String extra.
                String message = intent.getStringExtra("com.sonyericsson.home.intent.extra.badge.MESSAGE");
                // An empty or non-digit message counts as 0, which clears the badge.
                int count = !TextUtils.isEmpty(message) && TextUtils.isDigitsOnly(message) ? Integer.parseInt(message) : 0;
                List<CardEntity> cards = CardEntity.list(context.getContentResolver(), null, null, null);
                for (CardEntity card : cards) {
                    if (packageName.equals(card.getPackageName())) {
                        // The badge is shown only when SHOW_MESSAGE is true and the count is
                        // positive. Otherwise it is cleared.
                        card.setNotification(showMessage ? (count > 0 ? String.valueOf(count) : "") : "");
                        card.update(context);
                        nineCardPreferences.setDatabaseUpdatedFromService(true);
                    }
                }
            }
        }
    }

}
