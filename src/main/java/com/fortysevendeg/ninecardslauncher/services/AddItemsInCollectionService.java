/*
 * Adds a list of Play Store packages as cards to one collection, running as a foreground service
 * with a progress notification. onStartCommand reads the collection id and packages from the
 * intent extras, finds the collection's index in the position-ordered collection list, posts the
 * notification and asks PreloadManager for the installed apps. In that callback each package
 * becomes a card: installed apps reuse their preloaded item, others are built as recommendation
 * cards whose icons are then created by CreateBitmapsForPackages. Only after that does successful
 * broadcast a reload, remove the notification and stop with the start id. collectionId and
 * googlePlayPackages are fields, so a start without extras reuses the values of an earlier start.
 */
package com.fortysevendeg.ninecardslauncher.services;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat.Builder;

import com.fortysevendeg.ninecardslauncher.R;
import com.fortysevendeg.ninecardslauncher.activities.NineCardsLauncherActivity;
import com.fortysevendeg.ninecardslauncher.async.CreateBitmapsForPackages;
import com.fortysevendeg.ninecardslauncher.interfaces.Callback;
import com.fortysevendeg.ninecardslauncher.models.GooglePlayApp;
import com.fortysevendeg.ninecardslauncher.models.GooglePlayPackage;
import com.fortysevendeg.ninecardslauncher.models.GooglePlayPackages;
import com.fortysevendeg.ninecardslauncher.providers.CollectionEntity;
import com.fortysevendeg.ninecardslauncher.utils.AppUtils;
import com.fortysevendeg.ninecardslauncher.utils.LauncherManager;
import com.fortysevendeg.ninecardslauncher.utils.NineCardIntent;
import com.fortysevendeg.ninecardslauncher.utils.PreloadManager;
import com.fortysevendeg.ninecardslauncher.utils.objects.LauncherItem;
import com.fortysevendeg.ninecardslauncher.utils.types.CardType;

import java.util.ArrayList;
import java.util.List;

import ly.apps.android.rest.utils.ExecutionUtils;
import ly.apps.api.services.ContextUtils;
import ly.apps.api.services.persistence.PersistenceService;

import roboguice.RoboGuice;

public class AddItemsInCollectionService
        extends Service {

    /**
     * Intent extra keys: the collection id is read as an int and the packages as a serializable
     * GooglePlayPackages; both keys must be present or neither is read.
     */
    public static String KEY_COLLECTION_ID = "__key_collection__";
    public static String KEY_PACKAGES = "__key_packages__";

    /**
     * The same id is used by startForeground, so stopForeground(true) in successful removes this
     * notification.
     */
    private static int NOTIFICATION_ID = 1110;

    private Builder builder;

    private NotificationManager notifyManager;

    ContextUtils contextUtils;

    PreloadManager preloadManager;

    LauncherManager launcherManager;

    PersistenceService persistenceService;

    /**
     * -1 means no collection was ever given; the value is not cleared between starts.
     */
    private int collectionId = -1;

    private GooglePlayPackages googlePlayPackages;

    /**
     * Index of the collection in the list sorted by position, not its database id; this index is
     * what launcherManager.add receives.
     */
    private int collectionPosition = -1;

    @Override
    public IBinder onBind(Intent intent) {
        // Started service only; returning null means clients cannot bind.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Dependencies are looked up from the application's injector once per service instance.
        contextUtils = RoboGuice.getInjector(getApplicationContext()).getInstance(ContextUtils.class);
        preloadManager = RoboGuice.getInjector(getApplicationContext()).getInstance(PreloadManager.class);
        launcherManager = RoboGuice.getInjector(getApplicationContext()).getInstance(LauncherManager.class);
        persistenceService = RoboGuice.getInjector(getApplicationContext()).getInstance(PersistenceService.class);
        notifyManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        // The system may pass a null intent when it restarts the service, so extras are read
        // defensively.
        Bundle extras = intent != null ? intent.getExtras() : null;
        if (extras != null && extras.containsKey(KEY_COLLECTION_ID) && extras.containsKey(KEY_PACKAGES)) {
            collectionId = extras.getInt(KEY_COLLECTION_ID);
            googlePlayPackages = (GooglePlayPackages) extras.getSerializable(KEY_PACKAGES);
        }
        // Example: a first start with id 3 and a second start with no extras both run for
        // collection 3; the service stops only if no start has ever supplied both values.
        if (collectionId < 0 || googlePlayPackages == null) {
            stopSelf();
            return super.onStartCommand(intent, flags, startId);
        }

        CollectionEntity collectionEntity = CollectionEntity.get(getContentResolver(), collectionId);

        // Example: collections with ids 7, 3 and 9 sorted by position give collectionPosition 1
        // when collectionId is 3.
        List<CollectionEntity> collectionEntities = CollectionEntity.list(getContentResolver(), "", "position asc");
        int countCollections = collectionEntities.size();
        // Reset, so a start whose id is not found never reuses the position of an earlier start.
        collectionPosition = -1;
        for (int i = 0; i < countCollections; i++) {
            if (collectionEntities.get(i).getId() == collectionId) {
                collectionPosition = i;
                break;
            }
        }
        // An id missing from the list means there is no collection to add to, so no notification
        // is shown.
        if (collectionPosition < 0) {
            stopSelf();
            return super.onStartCommand(intent, flags, startId);
        }

        builder = new Builder(this);

        Intent notificationIntent = new Intent(this, NineCardsLauncherActivity.class);

        String title = getString(R.string.notificationCreateCollectionRecommendationTitle, collectionEntity.getName());
        builder.setContentTitle(title)
                .setTicker(title)
                .setContentText(getString(R.string.notificationCreateCollectionRecommendationMessage))
                .setSmallIcon(R.drawable.icon_notification_working)
                .setContentIntent(PendingIntent.getActivity(this, AppUtils.getUniqueId(), notificationIntent, 0));
        // Running in the foreground keeps the service alive while the app lookup and icon creation
        // run asynchronously.
        startForeground(NOTIFICATION_ID, builder.build());

        // A later start overwrites the fields, so this start's packages and position are kept here.
        final GooglePlayPackages packages = googlePlayPackages;
        final int position = collectionPosition;
        // The listener's launcherItems and cached arguments are not read; each package is looked
        // up with preloadManager.getApp instead.
        preloadManager.getApps(new PreloadManager.PreloadAppsListener() {
            @Override
            public void onTaskFinished(List<LauncherItem> launcherItems, boolean cached) {
                List<GooglePlayApp> packagesWithoutIcons = new ArrayList<GooglePlayApp>();
                // Packages are added one by one in list order, all at the same collection
                // position.
                for (GooglePlayPackage googlePlayPackage : packages.getItems()) {
                    LauncherItem launcherItem = preloadManager.getApp(googlePlayPackage.getApp().getPackageName());
                    // Apps not installed are added as recommendation cards; their icons are downloaded afterwards
                    if (launcherItem == null) {
                        String packageName = googlePlayPackage.getApp().getPackageName();
                        packagesWithoutIcons.add(googlePlayPackage.getApp());
                        launcherItem = new LauncherItem();
                        launcherItem.setPackageName(packageName);
                        launcherItem.setTitle(googlePlayPackage.getApp().getTitle());
                        launcherItem.setStarRating(googlePlayPackage.getApp().getAggregateRating().getStarRating());
                        // Only the first category listed in the app details is kept.
                        launcherItem.setCategory(googlePlayPackage.getApp().getDetails().getAppDetails().getAppCategory().get(0));
                        launcherItem.setType(CardType.RECOMMENDED_APP);
                        launcherItem.setNumDownloads(googlePlayPackage.getApp().getDetails().getAppDetails().getNumDownloads());
                        // The image path is set before the icon exists; the bitmaps for these
                        // packages are created after all cards are added.
                        launcherItem.setImagePath(launcherManager.getPath(packageName));
                        NineCardIntent nineCardIntent = new NineCardIntent();
                        // Tapping a recommendation card sends this action with the package name,
                        // serialized to JSON in the item.
                        nineCardIntent.setAction("com.fortysevendeg.ninecardslauncher.OPEN_RECOMMENDED_APP");
                        nineCardIntent.put("package_name", googlePlayPackage.getApp().getPackageName());
                        launcherItem.setIntent(nineCardIntent.toJson());
                    }
                    launcherManager.add(launcherItem, position);
                }
                
                // With no missing icons the start finishes at once; otherwise it finishes only
                // when the bitmap task calls back.
                if (packagesWithoutIcons.size() > 0) {
                    ExecutionUtils.execute(new CreateBitmapsForPackages(launcherManager, packagesWithoutIcons, new Callback() {
                        @Override
                        public void onCallback(Object extra) {
                            // startId is the id of the start that launched this work, captured as
                            // a final parameter.
                            successful(startId);
                        }
                    }), new Void[0]);
                } else {
                    successful(startId);
                }
            }
        });

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * The broadcast is sent before the service stops so listeners reload the cards that were just
     * added; stopForeground(true) also removes the notification. The service stops only when no
     * later start is still working.
     */
    private void successful(int startId) {
        sendBroadcast(new Intent("com.fortysevendeg.ninecardslauncher.reload_cards"));
        stopForeground(true);
        stopSelf(startId);
    }
    
    @Override
    public void onDestroy() {
        // Nothing is released here; an unfinished preload or bitmap task keeps running after the
        // service is destroyed.
        super.onDestroy();

    }
}
