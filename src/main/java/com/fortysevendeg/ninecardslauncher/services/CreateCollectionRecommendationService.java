/*
 * Builds a launcher collection from a recommendation passed in the start intent and reports
 * progress through one notification. onStartCommand reads the recommendation, goes foreground with
 * a "working" notification, loads the installed apps and then asks the persistence service for
 * recommended apps. A successful response with at least nine items starts WorkingAsync, which
 * turns the first nine into cards, saves the collection, broadcasts and stops the service. Every
 * other outcome goes to error(), which swaps the progress notification for an error one under the
 * same id and stops the service.
 */
package com.fortysevendeg.ninecardslauncher.services;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.fortysevendeg.ninecardslauncher.R;
import com.fortysevendeg.ninecardslauncher.activities.NineCardsLauncherActivity;
import com.fortysevendeg.ninecardslauncher.api.UserAuthenticatedCallback;
import com.fortysevendeg.ninecardslauncher.models.CollectionRecommendation;
import com.fortysevendeg.ninecardslauncher.models.GooglePlayApp;
import com.fortysevendeg.ninecardslauncher.models.GooglePlayRecommendation;
import com.fortysevendeg.ninecardslauncher.models.GooglePlayRecommendationItems;
import com.fortysevendeg.ninecardslauncher.utils.AppUtils;
import com.fortysevendeg.ninecardslauncher.utils.LauncherManager;
import com.fortysevendeg.ninecardslauncher.utils.NineCardIntent;
import com.fortysevendeg.ninecardslauncher.utils.PreloadManager;
import com.fortysevendeg.ninecardslauncher.utils.objects.Collection;
import com.fortysevendeg.ninecardslauncher.utils.objects.LauncherItem;
import com.fortysevendeg.ninecardslauncher.utils.types.CardType;
import com.fortysevendeg.ninecardslauncher.utils.types.CollectionType;
import com.fortysevendeg.ninecardslauncher.utils.types.Icons;

import java.net.HttpURLConnection;
import java.util.List;

import ly.apps.android.rest.client.Response;
import ly.apps.android.rest.utils.ExecutionUtils;
import ly.apps.api.services.ContextUtils;
import ly.apps.api.services.persistence.PersistenceService;

import roboguice.RoboGuice;

public class CreateCollectionRecommendationService extends Service {

    /**
     * Extra key for the recommendation; its value is read with get() and cast, so it must hold a
     * CollectionRecommendation object.
     */
    public static String KEY_COLLECTION_RECOMMENDATION = "__key_collection_recommendation__";

    ContextUtils contextUtils;

    PreloadManager preloadManager;

    LauncherManager launcherManager;

    PersistenceService persistenceService;

    /**
     * The working, re-posted and error notifications all use this id, so each one replaces the
     * previous one in the tray.
     */
    private static int NOTIFICATION_ID = 1102;

    private NotificationCompat.Builder builder;

    /**
     * Kept across start commands: a later start without the extra reuses the last recommendation
     * instead of stopping.
     */
    private CollectionRecommendation collectionRecommendation;

    private NotificationManager notifyManager;

    @Override
    public void onCreate() {
        super.onCreate();
        contextUtils = RoboGuice.getInjector(getApplicationContext()).getInstance(ContextUtils.class);
        preloadManager = RoboGuice.getInjector(getApplicationContext()).getInstance(PreloadManager.class);
        launcherManager = RoboGuice.getInjector(getApplicationContext()).getInstance(LauncherManager.class);
        persistenceService = RoboGuice.getInjector(getApplicationContext()).getInstance(PersistenceService.class);
        notifyManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && intent.getExtras() != null && intent.getExtras().containsKey(KEY_COLLECTION_RECOMMENDATION)) {
            collectionRecommendation = (CollectionRecommendation) intent.getExtras().get(KEY_COLLECTION_RECOMMENDATION);
        }
        // Neither this start nor an earlier one supplied a recommendation, so there is nothing to
        // build.
        if (collectionRecommendation == null) {
            stopSelf();
            return super.onStartCommand(intent, flags, startId);
        }
        // Final copy for the anonymous callbacks, so they keep the recommendation read here even
        // if a later start replaces the field.
        final CollectionRecommendation recommendation = collectionRecommendation;
        builder = new NotificationCompat.Builder(this);
        Intent notificationIntent = new Intent(this, NineCardsLauncherActivity.class);
        String title = getString(R.string.notificationCreateCollectionRecommendationTitle, collectionRecommendation.getName());
        builder.setContentTitle(title)
                .setTicker(title)
                .setContentText(getString(R.string.notificationCreateCollectionRecommendationMessage))
                .setSmallIcon(R.drawable.icon_notification_working)
                .setContentIntent(PendingIntent.getActivity(this, AppUtils.getUniqueId(), notificationIntent, 0));
        // Foreground status covers the two asynchronous lookups and the background build that
        // follow.
        startForeground(NOTIFICATION_ID, builder.build());
        preloadManager.getApps(new PreloadManager.PreloadAppsListener() {
            @Override
            public void onTaskFinished(final List<LauncherItem> apps, boolean result) {
                // Re-posts the working notification once the installed-app list arrives; the list
                // is used whatever the result flag says.
                notifyManager.notify(NOTIFICATION_ID, builder.build());
                ((PersistenceNineCardServiceImpl)persistenceService).recommendationCollectionsApps(recommendation, new UserAuthenticatedCallback<GooglePlayRecommendation>(getApplicationContext()) {
                    @Override
                    public void onResponse(Response<GooglePlayRecommendation> response) {
                        super.onResponse(response);
                        // A non-200 status, a null item list or fewer than nine items all end in
                        // error(), and no collection is created.
                        if (response.getStatusCode() == HttpURLConnection.HTTP_OK) {
                            GooglePlayRecommendation googlePlayRecommendation = response.getResult();
                            // A full collection needs at least nine recommended apps
                            if (googlePlayRecommendation.getItems() != null && googlePlayRecommendation.getItems().size() >= 9) {
                                ExecutionUtils.execute(new WorkingAsync(recommendation, googlePlayRecommendation, apps));
                            } else {
                                error();
                            }
                        } else {
                            error();
                        }
                    }
                });
            }
        });
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Runs off the main thread and builds the collection from up to nine recommendation items,
     * marking each as installed or recommended against the list captured at start.
     */
    private class WorkingAsync extends AsyncTask<Void, Void, Void> {

        private final CollectionRecommendation collectionRecommendation;

        private final GooglePlayRecommendation googlePlayRecommendation;

        private final List<LauncherItem> installedApps;

        WorkingAsync(CollectionRecommendation collectionRecommendation, GooglePlayRecommendation googlePlayRecommendation, List<LauncherItem> installedApps) {
            this.collectionRecommendation = collectionRecommendation;
            this.googlePlayRecommendation = googlePlayRecommendation;
            this.installedApps = installedApps;
        }

        @Override
        protected Void doInBackground(Void... params) {
            Collection c = new Collection();
            c.setType(CollectionType.FREE);
            c.setName(collectionRecommendation.getName());
            // Takes the theme colour index from preloadManager, so each created collection asks
            // for the next position.
            c.setThemedColorIndex(preloadManager.nextPositionCollection());
            c.setIcon(Icons.FREE);

            int total = googlePlayRecommendation.getItems().size();
            // Caps the loop at nine. For 12 items only indices 0 to 8 are used, and the earlier
            // check guarantees at least nine, so the collection always gets exactly nine cards.
            for (int i = 0; i < total && i < 9; i++) {
                GooglePlayRecommendationItems item = googlePlayRecommendation.getItems().get(i);
                LauncherItem launcherItem = new LauncherItem();
                GooglePlayApp app = item.getApp();
                String packageName = app.getPackageName();
                int totalInstall = installedApps.size();
                boolean isInstalled = false;
                // Linear search by package name through the installed list; the first match marks
                // the app as installed.
                for (int j = 0; j < totalInstall; j++) {
                    LauncherItem launcherItem1 = installedApps.get(j);
                    if (launcherItem1.getPackageName().equals(packageName)) {
                        isInstalled = true;
                        break;
                    }
                }
                NineCardIntent intent = new NineCardIntent();
                intent.put("package_name", app.getPackageName());
                // An installed app becomes an APP card that opens it. Any other app becomes a
                // RECOMMENDED_APP card, which also carries the ad click URL when one is present
                // and non-empty.
                if (isInstalled) {
                    launcherItem.setType(CardType.APP);
                    intent.setAction("com.fortysevendeg.ninecardslauncher.OPEN_APP");
                } else {
                    intent.setAction("com.fortysevendeg.ninecardslauncher.OPEN_RECOMMENDED_APP");
                    if (item.getAd() != null && !TextUtils.isEmpty(item.getAd().getClickProxyURL())) {
                        intent.put("url_ad", item.getAd().getClickProxyURL());
                    }
                    launcherItem.setType(CardType.RECOMMENDED_APP);
                }
                // The card stores its launch intent as a JSON string.
                launcherItem.setIntent(intent.toJson());
                launcherItem.setPackageName(packageName);
                launcherItem.setTitle(app.getTitle());
                launcherItem.setImagePath(launcherManager.saveUrlToBitmap(app.getPackageName(), app.getIcon()));
                // These chains expect every recommended app to carry a rating and details object;
                // if either is missing, a NullPointerException ends the task.
                launcherItem.setCommentCount(app.getAggregateRating().getCommentCount());
                launcherItem.setRatingsCount(app.getAggregateRating().getRatingsCount());
                launcherItem.setStarRating(app.getAggregateRating().getStarRating());
                launcherItem.setNumDownloads(app.getDetails().getAppDetails().getNumDownloads());
                c.add(launcherItem);
            }
            // After the save and broadcast, stopForeground(true) removes the working notification
            // and stopSelf ends the service, so success leaves no notification behind.
            launcherManager.addCollection(c);
            sendBroadcast(new Intent("com.fortysevendeg.ninecardslauncher.create_collection_recommendation"));
            stopForeground(true);
            stopSelf();
            return null;
        }
    }

    /**
     * Leaves foreground, which removes the working notification, then posts an auto-cancelling
     * error notice with no content intent under the same id and stops the service.
     */
    private void error() {
        stopForeground(true);
        builder = new NotificationCompat.Builder(this);
        String title = getString(R.string.notificationErrorTitle);
        builder.setContentTitle(title)
                .setTicker(title)
                .setContentText(getString(R.string.notificationErrorMessage))
                .setSmallIcon(R.drawable.icon_notification_default)
                .setAutoCancel(true);
        notifyManager.notify(NOTIFICATION_ID, builder.build());
        stopSelf();
    }

}
