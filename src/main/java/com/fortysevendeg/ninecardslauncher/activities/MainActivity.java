/*
 * Handles a launch from a notification, then hands over to NineCardsLauncherActivity and finishes
 * itself. Extras with __start_collection__ pick a collection to open. Extras with all three
 * install keys add the newly installed package to the first collection whose apps category
 * matches, both in memory and as a stored CardEntity. Either way the chosen index goes out in a
 * broadcast and in the launcher intent's extras; with no match or no extras, the launcher starts
 * with no collection.
 */
package com.fortysevendeg.ninecardslauncher.activities;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;

import com.fortysevendeg.ninecardslauncher.providers.CardEntity;
import com.fortysevendeg.ninecardslauncher.receivers.HeadsetReceiver;
import com.fortysevendeg.ninecardslauncher.services.NewAppInstalledService;
import com.fortysevendeg.ninecardslauncher.utils.LauncherManager;
import com.fortysevendeg.ninecardslauncher.utils.objects.Collection;
import com.fortysevendeg.ninecardslauncher.utils.objects.LauncherItem;
import com.fortysevendeg.ninecardslauncher.utils.types.CardType;

import java.util.List;

import roboguice.RoboGuice;
import roboguice.activity.RoboFragmentActivity;

public class MainActivity extends RoboFragmentActivity {

    public static final String KEY_INSTALL_PACKAGE = "__key_install_package__";

    public static final String KEY_INSTALL_CATEGORY = "__key_install_category__";

    public static final String KEY_INSTALL_TAG_NOTIFY = "__key_install_tag_notify__";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getIntent().getExtras();
        // -1 means no collection was chosen; only values of 0 or more are passed on.
        int startCollection = -1;
        boolean newAppInstalled = false;
        if (bundle != null) {
            LauncherManager launcherManager = RoboGuice.getInjector(this).getInstance(LauncherManager.class);
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // Any extras mean the user came from a notification, so the headset notification is
            // cleared each time.
            notificationManager.cancel(HeadsetReceiver.NOTIFICATION_ID);
            // __start_collection__ takes priority over the install keys when both are present.
            if (bundle.containsKey("__start_collection__")) {
                startCollection = bundle.getInt("__start_collection__");
            } else if (bundle.containsKey(KEY_INSTALL_PACKAGE) && bundle.containsKey(KEY_INSTALL_CATEGORY) && bundle.containsKey(KEY_INSTALL_TAG_NOTIFY)) {
                newAppInstalled = true;
                notificationManager.cancel(bundle.getString(KEY_INSTALL_TAG_NOTIFY), NewAppInstalledService.NOTIFICATION_ID);
                String pkg = bundle.getString(KEY_INSTALL_PACKAGE);
                String category = bundle.getString(KEY_INSTALL_CATEGORY);
                Collection currentCollection = null;

                List<Collection> collections = launcherManager.getCollections();

                int count = collections.size();

                // Only the first collection with an equal category is used, and its index in the
                // list becomes startCollection.
                for (int i = 0; i < count; i++) {
                    Collection collection = collections.get(i);
                    if (category.equals(collection.getAppsCategory())) {
                        startCollection = i;
                        currentCollection = collection;
                        break;
                    }
                }

                if (currentCollection != null) {
                    // Read before the add below, so it is the new item's zero-based position: a
                    // collection holding 4 items stores the card at position 4.
                    int position = currentCollection.getItems().size();
                    Intent intentInstalled = getPackageManager().getLaunchIntentForPackage(pkg);
                    ResolveInfo defaultResolve = intentInstalled != null ? getPackageManager().resolveActivity(intentInstalled, 0) : null;
                    // If the package has no launch intent, or that intent resolves to no activity,
                    // nothing is added, but the collection is still opened.
                    if (defaultResolve != null) {
                        LauncherItem launcherItem = launcherManager.createApp(defaultResolve);
                        currentCollection.add(launcherItem);

                        CardEntity cardEntity = new CardEntity();
                        cardEntity.setCollectionId(currentCollection.getDatabaseId());
                        cardEntity.setTerm(launcherItem.getTitle());
                        cardEntity.setPackageName(pkg);
                        cardEntity.setPosition(position);
                        cardEntity.setImagePath(launcherItem.getImagePath());
                        cardEntity.setType(CardType.APP.name());

                        cardEntity.setIntent(launcherItem.getIntent().toJson());
                        cardEntity.insert(this);
                    }
                }
            }
        }
        Intent intent = new Intent(this, NineCardsLauncherActivity.class);
        // The broadcast carries the same index as the intent. A new install uses a different
        // action and also sets an extra flag on the launcher intent.
        if (startCollection >= 0) {
            if (newAppInstalled) {
                Intent intentBroadcast = new Intent("com.fortysevendeg.ninecardslauncher.app_installed");
                intentBroadcast.putExtra("__start_collection__", startCollection);
                sendBroadcast(intentBroadcast);
                intent.putExtra("__new_app_installed_in_start_collection__", true);
            } else {
                Intent intentBroadcast = new Intent("com.fortysevendeg.ninecardslauncher.go_to_collection");
                intentBroadcast.putExtra("__start_collection__", startCollection);
                sendBroadcast(intentBroadcast);
            }
            intent.putExtra("__start_collection__", startCollection);
        }
        startActivity(intent);
        finish();
    }
}
