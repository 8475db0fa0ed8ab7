/*
 * Syncs the device with the server and refreshes the promoted-app cards. Each start records the
 * sync time and, unless told not to, calls saveDevice. When automatic promoted cards are enabled,
 * it requests one recommendation per category collection, excluding apps that are already
 * promoted. For each useful reply, it replaces that collection's promoted card with the first
 * eligible app, creating missing icons in the background, and broadcasts reload_cards.
 * pendingRequests counts the start command itself plus every outstanding request. requestFinished
 * decrements it, and the service stops itself when the count reaches zero.
 */
package com.fortysevendeg.ninecardslauncher.services;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import com.fortysevendeg.ninecardslauncher.api.UserAuthenticatedCallback;
import com.fortysevendeg.ninecardslauncher.async.CreateBitmapsForPackages;
import com.fortysevendeg.ninecardslauncher.interfaces.Callback;
import com.fortysevendeg.ninecardslauncher.models.GooglePlayApp;
import com.fortysevendeg.ninecardslauncher.models.GooglePlayRecommendation;
import com.fortysevendeg.ninecardslauncher.models.GooglePlayRecommendationItems;
import com.fortysevendeg.ninecardslauncher.models.UserConfig;
import com.fortysevendeg.ninecardslauncher.providers.CardEntity;
import com.fortysevendeg.ninecardslauncher.providers.NineContentProvider;
import com.fortysevendeg.ninecardslauncher.utils.AlarmPreferences;
import com.fortysevendeg.ninecardslauncher.utils.DBUtils;
import com.fortysevendeg.ninecardslauncher.utils.GooglePlayUtils;
import com.fortysevendeg.ninecardslauncher.utils.LauncherManager;
import com.fortysevendeg.ninecardslauncher.utils.NineCardIntent;
import com.fortysevendeg.ninecardslauncher.utils.NineCardPreferences;
import com.fortysevendeg.ninecardslauncher.utils.objects.PromotedPackages;
import com.fortysevendeg.ninecardslauncher.utils.types.CardType;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import ly.apps.android.rest.client.Response;
import ly.apps.android.rest.utils.ExecutionUtils;
import ly.apps.api.services.persistence.PersistenceService;

import roboguice.RoboGuice;

public class SynchronizeService extends Service {

    /**
     * A missing key or a true value means saveDevice runs. Only an explicit false skips it.
     */
    public static final String KEY_SYNCHRONIZE = "__key_synchronize__";

    PersistenceNineCardServiceImpl persistenceNineCardService;

    LauncherManager launcherManager;

    NineCardPreferences nineCardPreferences;

    // Start commands and requests still running; the service stops when the last one has finished.
    private int pendingRequests = 0;

    @Override
    public void onCreate() {
        super.onCreate();
        // The PersistenceService binding is cast to the concrete class, so it must resolve to
        // PersistenceNineCardServiceImpl or this throws ClassCastException.
        persistenceNineCardService = (PersistenceNineCardServiceImpl) RoboGuice.getInjector(getApplicationContext()).getInstance(PersistenceService.class);
        launcherManager = RoboGuice.getInjector(getApplicationContext()).getInstance(LauncherManager.class);
        nineCardPreferences = RoboGuice.getInjector(getApplicationContext()).getInstance(NineCardPreferences.class);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This count for the start command is released by requestFinished at the end of the
        // method. It keeps the counter above zero while the requests below are queued, so the
        // service cannot stop before all of them are counted.
        pendingRequests++;
        AlarmPreferences alarmPreferences = new AlarmPreferences(getBaseContext());
        // The sync time is recorded at start, before any request has succeeded.
        alarmPreferences.setLastSynchronize(Calendar.getInstance().getTimeInMillis());
        Bundle extras = intent != null ? intent.getExtras() : null;
        boolean synchronize = true;
        if (extras != null && extras.containsKey(KEY_SYNCHRONIZE)) {
            synchronize = extras.getBoolean(KEY_SYNCHRONIZE, true);
        }
        if(synchronize){
            pendingRequests++;
            // The saveDevice result is not inspected. Its callback only releases its count.
            persistenceNineCardService.saveDevice(new UserAuthenticatedCallback<UserConfig>(getBaseContext()) {

                @Override
                public void onResponse(Response<UserConfig> userConfigResponse) {
                    super.onResponse(userConfigResponse);
                    requestFinished();
                }
            });
        }
        if (nineCardPreferences.getAutomaticCardsPromoted()) {
            List<PromotedPackages> categoriesCollections = DBUtils.getCategoriesCollections(getContentResolver());
            final List<String> excludeCurrentPromotedApps = new ArrayList<>();
            // Package names of every existing promoted card, across all collections, are sent as
            // exclusions with each recommendation request.
            List<CardEntity> promotedApps = CardEntity.list(getContentResolver(), "type = ?", new String[]{CardType.PROMOTED_APP.name()}, "");
            for (CardEntity cardEntity : promotedApps) {
                excludeCurrentPromotedApps.add(cardEntity.getPackageName());
            }
            for (final PromotedPackages promotedPackages : categoriesCollections) {
                // Example: with sync on and 3 collections, the counter goes 1, 2, 5, and the final
                // requestFinished of this method leaves 4. The fourth callback to finish brings it
                // to zero and stops the service.
                pendingRequests++;
                persistenceNineCardService.promotionApp(promotedPackages.getCategory(), excludeCurrentPromotedApps, new UserAuthenticatedCallback<GooglePlayRecommendation>(getBaseContext()) {
                    @Override
                    public void onResponse(Response<GooglePlayRecommendation> response) {
                        super.onResponse(response);
                        if (response.getStatusCode() == 200) {
                            if (response.getResult() != null && response.getResult().getItems() != null && response.getResult().getItems().size() > 0) {
                                // The collection's old promoted cards are deleted as soon as the
                                // reply has items, even if none of them passes the checks below.
                                getContentResolver().delete(NineContentProvider.CONTENT_URI_CARD, "type = '" + CardType.PROMOTED_APP.name() + "' AND collection_id = " + promotedPackages.getCollectionDatabaseId(), null);
                                // Records that this service changed the card database.
                                nineCardPreferences.setDatabaseUpdatedFromService(true);
                                List<GooglePlayApp> appsWithoutIcon = new ArrayList<>();
                                // Only the first valid recommendation is stored as a promoted card
                                for (GooglePlayRecommendationItems googlePlayRecommendationItems : response.getResult().getItems()) {
                                    // An item qualifies only if it has an app that is not
                                    // blacklisted, has an ad, and is not already a package in this
                                    // collection.
                                    if (googlePlayRecommendationItems.getApp() != null &&
                                            !googlePlayRecommendationItems.getApp().isBlackList() &&
                                            googlePlayRecommendationItems.getAd() != null &&
                                            !promotedPackages.containsPackage(googlePlayRecommendationItems.getApp().getPackageName())) {
                                        String packageName = googlePlayRecommendationItems.getApp().getPackageName();
                                        String numDownloads = googlePlayRecommendationItems.getApp().getDetails().getAppDetails().getNumDownloads();
                                        CardEntity cardEntity = new CardEntity();
                                        cardEntity.setPackageName(packageName);
                                        cardEntity.setType(CardType.PROMOTED_APP.name());
                                        cardEntity.setTerm(googlePlayRecommendationItems.getApp().getTitle());
                                        cardEntity.setNumDownloads(numDownloads);
                                        cardEntity.setStarRating(googlePlayRecommendationItems.getApp().getAggregateRating().getStarRating());
                                        cardEntity.setCollectionId(promotedPackages.getCollectionDatabaseId());
                                        // The new card takes the collection's next free position.
                                        cardEntity.setPosition(promotedPackages.getNextPosition());
                                        // The price in micros is taken from the first offer, cast
                                        // to int, and is 0 when there is no offer.
                                        cardEntity.setMicros(googlePlayRecommendationItems.getApp().getOffer() != null &&
                                                googlePlayRecommendationItems.getApp().getOffer().size() > 0 ? (int) googlePlayRecommendationItems.getApp().getOffer().get(0).getMicros() : 0);
                                        cardEntity.setNotification(GooglePlayUtils.getNumDownloadsReduced(numDownloads));
                                        String path = launcherManager.getPath(packageName);
                                        cardEntity.setImagePath(path);
                                        // If no icon file exists at the app's path, the app is
                                        // queued so its bitmap can be generated.
                                        if (!new File(path).exists()) {
                                            appsWithoutIcon.add(googlePlayRecommendationItems.getApp());
                                        }
                                        // The card's intent uses a custom action carrying the
                                        // package name and the ad's click-proxy URL, and it is
                                        // stored as JSON.
                                        NineCardIntent nineCardIntent = new NineCardIntent();
                                        nineCardIntent.setAction("com.fortysevendeg.ninecardslauncher.OPEN_RECOMMENDED_APP");
                                        nineCardIntent.put("package_name", googlePlayRecommendationItems.getApp().getPackageName());
                                        nineCardIntent.put("url_ad", googlePlayRecommendationItems.getAd().getClickProxyURL());
                                        cardEntity.setIntent(nineCardIntent.toJson());
                                        cardEntity.insert(getBaseContext());
                                        break;
                                    }
                                }
                                // When icons are missing, the broadcast and the count release wait
                                // for CreateBitmapsForPackages to call back. The return keeps the
                                // requestFinished below from releasing this request twice.
                                if (appsWithoutIcon.size() > 0) {
                                    Callback callback = new Callback() {
                                        @Override
                                        public void onCallback(Object extra) {
                                            sendBroadcast(new Intent("com.fortysevendeg.ninecardslauncher.reload_cards"));
                                            requestFinished();
                                        }
                                    };
                                    ExecutionUtils.execute(new CreateBitmapsForPackages(launcherManager, appsWithoutIcon, callback));
                                    return;
                                }
                                // With all icons present, the cards are reloaded at once.
                                sendBroadcast(new Intent("com.fortysevendeg.ninecardslauncher.reload_cards"));
                            }
                        }
                        // Every other path releases this request's count exactly once: a non-200
                        // status, an empty reply, or a finished insert with icons already present.
                        requestFinished();
                    }
                });
            }
        }
        requestFinished();
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Stops the service when the last count is released. A start command arriving before then
     * raises the counter again and keeps the service alive.
     */
    private void requestFinished() {
        if (--pendingRequests == 0) {
            stopSelf();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
