package com.fortysevendeg.ninecardslauncher.receivers;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.fortysevendeg.ninecardslauncher.providers.CardEntity;
import com.fortysevendeg.ninecardslauncher.providers.NineContentProvider;
import com.fortysevendeg.ninecardslauncher.services.CreateCollectionsService;
import com.fortysevendeg.ninecardslauncher.services.NewAppInstalledService;
import com.fortysevendeg.ninecardslauncher.utils.NineCardIntent;
import com.fortysevendeg.ninecardslauncher.utils.types.CardType;

import java.util.List;

import roboguice.receiver.RoboBroadcastReceiver;

/**
 * On install, turns matching installable cards into app cards. On uninstall, deletes the app and
 * recommended-app cards of that package.
 */
public class AppBroadcastReceiver
        extends RoboBroadcastReceiver {

    @Override
    public void handleReceive(final Context context, final Intent intent) {

        String action = intent.getAction();
        boolean replacing = intent.getBooleanExtra(Intent.EXTRA_REPLACING, false);

        // ADDED and REMOVED that carry EXTRA_REPLACING are one half of an app update, so they are
        // ignored and an update never deletes cards. Every other action passes regardless of the
        // extra.
        if ((!action.equals(Intent.ACTION_PACKAGE_ADDED) && !action.equals(Intent.ACTION_PACKAGE_REMOVED))
                || !replacing) {

            final String packageName;
            if (intent.getData() != null) {
                // The data is a "package:" URI. For example, "package:com.example.app" becomes
                // "com.example.app".
                packageName = intent.getData().toString().replace("package:", "");
            } else {
                packageName = null;
            }

            if (!TextUtils.isEmpty(packageName)) {

                // The launcher's own package is reset to the stopped collection-creation status
                // instead of having its cards touched.
                if (packageName.equals(context.getPackageName())) {

                    CreateCollectionsService.updateStatus(context, "__status_stopped__");

                } else {

                    final SharedPreferences preferences = PreferenceManager
                            .getDefaultSharedPreferences(context);

                    if (action.equals(Intent.ACTION_PACKAGE_ADDED)) {
                        boolean updateDB = false;

                        List<CardEntity> cards = CardEntity.list(context.getContentResolver(), null, null, null);
                        // All cards are scanned, so every card of the package is converted, not
                        // just the first.
                        for (CardEntity card : cards) {

                            if (packageName.equals(card.getPackageName())) {
                                CardType cardType = CardType.convert(card.getType());
                                if (cardType.isInstallable()) {
                                    // The card now launches the app through the OPEN_APP action
                                    // and loses any badge text.
                                    card.setType(CardType.APP.name());
                                    NineCardIntent nineCardIntent = NineCardIntent.fromJson(card.getIntent());
                                    nineCardIntent.setAction("com.fortysevendeg.ninecardslauncher.OPEN_APP");
                                    card.setIntent(nineCardIntent.toJson());
                                    card.setNotification("");
                                    card.update(context);
                                    updateDB = true;
                                }
                            }
                        }

                        // A converted card means a recommended app was installed, so listeners are
                        // told. Otherwise a new-app notification is offered, on by default when
                        // the preference is unset.
                        if (updateDB) {
                            Intent intentRecommendedAppInstalled = new Intent("com.fortysevendeg.ninecardslauncher.recommended_app_installed");
                            intentRecommendedAppInstalled.putExtra("__package_name__", packageName);
                            context.sendBroadcast(intentRecommendedAppInstalled);
                        } else if (preferences.getBoolean("notificationsNewApp", true)) {
                            Intent service = new Intent(context, NewAppInstalledService.class);
                            service.putExtra("__key_package_name__", packageName);
                            context.startService(service);
                        }

                    } else if (action.equals(Intent.ACTION_PACKAGE_REMOVED)) {
                        boolean updateDB = false;

                        List<CardEntity> cards = CardEntity.list(context.getContentResolver(), null, null, null);
                        for (CardEntity card : cards) {

                            if (packageName.equals(card.getPackageName())) {
                                // Other card types that reference the package are kept.
                                if (CardType.RECOMMENDED_APP.name().equals(card.getType()) || CardType.APP.name().equals(card.getType())) {
                                    context.getContentResolver()
                                            .delete(
                                                    Uri.withAppendedPath(NineContentProvider.CONTENT_URI_CARD,
                                                            String.valueOf(card.getId())), null, null);
                                    updateDB = true;
                                }
                            }
                        }

                        if (updateDB) {
                            Intent intentRecommendedAppRemoved = new Intent("com.fortysevendeg.ninecardslauncher.app_removed");
                            intentRecommendedAppRemoved.putExtra("__package_name__", packageName);
                            context.sendBroadcast(intentRecommendedAppRemoved);
                        }

                    } else if (action.equals(Intent.ACTION_PACKAGE_REPLACED)) {

                    } else if (action.equals(Intent.ACTION_PACKAGE_CHANGED)) {

                    }
                }
            }
        }
    }
}
