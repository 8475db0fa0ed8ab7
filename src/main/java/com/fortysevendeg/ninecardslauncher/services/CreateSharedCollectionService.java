/*
 * Installs a shared collection, identified by the id in the start intent, as a local collection
 * and reports progress through one notification. After going foreground, the service waits in turn
 * for the installed apps, the user config (cached or loaded through a callback) and the shared
 * collection from the server. WorkingAsync then builds cards: an installed app is used as is, and
 * any other package gets a placeholder recommended card. Placeholders may get icons and titles
 * from Play package data through loadImages and CreateBitmapsForPackages. The flow then continues
 * through subscribe() and successful(), which saves the collection and posts a notification that
 * opens it. The steps share state through the fields sharedCollectionId, sharedCollection,
 * userConfigLocal and collection, each written by one step and read by a later one, so this order
 * of calls must hold.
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

import com.fortysevendeg.ninecardslauncher.R;
import com.fortysevendeg.ninecardslauncher.activities.MainActivity;
import com.fortysevendeg.ninecardslauncher.activities.NineCardsLauncherActivity;
import com.fortysevendeg.ninecardslauncher.api.UserAuthenticatedCallback;
import com.fortysevendeg.ninecardslauncher.interfaces.Callback;
import com.fortysevendeg.ninecardslauncher.models.GooglePlayPackage;
import com.fortysevendeg.ninecardslauncher.models.GooglePlayPackages;
import com.fortysevendeg.ninecardslauncher.models.SharedCollection;
import com.fortysevendeg.ninecardslauncher.models.SharedCollectionSubscription;
import com.fortysevendeg.ninecardslauncher.models.UserConfigLocal;
import com.fortysevendeg.ninecardslauncher.utils.AppUtils;
import com.fortysevendeg.ninecardslauncher.utils.LauncherManager;
import com.fortysevendeg.ninecardslauncher.utils.NineCardIntent;
import com.fortysevendeg.ninecardslauncher.utils.PreloadManager;
import com.fortysevendeg.ninecardslauncher.utils.SafeAsyncTask;
import com.fortysevendeg.ninecardslauncher.utils.SafeAsyncTaskResult;
import com.fortysevendeg.ninecardslauncher.utils.objects.Collection;
import com.fortysevendeg.ninecardslauncher.utils.objects.LauncherItem;
import com.fortysevendeg.ninecardslauncher.utils.types.CardType;
import com.fortysevendeg.ninecardslauncher.utils.types.CollectionType;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import ly.apps.android.rest.client.Response;
import ly.apps.android.rest.utils.ExecutionUtils;
import ly.apps.api.services.ContextUtils;

import roboguice.RoboGuice;

public class CreateSharedCollectionService extends Service {

    /**
     * Extra key holding the shared collection id, read with getString.
     */
    public static String KEY_SHARED_COLLECTION_ID = "__key_shared_collection_id__";

    ContextUtils contextUtils;

    PreloadManager preloadManager;

    LauncherManager launcherManager;

    PersistenceNineCardServiceImpl persistenceService;

    /**
     * The working, error and success notifications share this id, so each one replaces the one
     * before it.
     */
    private static int NOTIFICATION_ID = 1107;

    private NotificationCompat.Builder builder;

    /**
     * Kept across start commands, so a start without the extra reuses the previous id rather than
     * stopping.
     */
    private String sharedCollectionId;

    private SharedCollection sharedCollection;

    /**
     * Created by WorkingAsync, given images and titles by CreateBitmapsForPackages, and saved only
     * in successful().
     */
    private Collection collection;

    private NotificationManager notifyManager;

    /**
     * Decides ownership in WorkingAsync; it stays null if the callback delivers null.
     */
    private UserConfigLocal userConfigLocal;

    @Override
    public void onCreate() {
        super.onCreate();
        contextUtils = RoboGuice.getInjector(getApplicationContext()).getInstance(ContextUtils.class);
        preloadManager = RoboGuice.getInjector(getApplicationContext()).getInstance(PreloadManager.class);
        launcherManager = RoboGuice.getInjector(getApplicationContext()).getInstance(LauncherManager.class);
        persistenceService = RoboGuice.getInjector(getApplicationContext())
                .getInstance(PersistenceNineCardServiceImpl.class);
        notifyManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && intent.getExtras() != null && intent.getExtras().containsKey(KEY_SHARED_COLLECTION_ID)) {
            sharedCollectionId = intent.getExtras().getString(KEY_SHARED_COLLECTION_ID);
        }
        if (sharedCollectionId == null) {
            stopSelf();
            return super.onStartCommand(intent, flags, startId);
        }
        builder = new NotificationCompat.Builder(this);
        Intent notificationIntent = new Intent(this, NineCardsLauncherActivity.class);
        String title = getString(R.string.notificationCreateCollectionTitle);
        builder.setContentTitle(title)
                .setTicker(title)
                .setContentText(getString(R.string.notificationCreateCollectionMessage))
                .setSmallIcon(R.drawable.icon_notification_working)
                .setContentIntent(PendingIntent.getActivity(this, AppUtils.getUniqueId(), notificationIntent, 0));
        startForeground(NOTIFICATION_ID, builder.build());
        preloadManager.getApps(new PreloadManager.PreloadAppsListener() {
            @Override
            public void onTaskFinished(List<LauncherItem> apps, boolean result) {
                notifyManager.notify(NOTIFICATION_ID, builder.build());
                // Uses the cached config when present, otherwise loads it asynchronously; both
                // paths end in searchShareCollection.
                userConfigLocal = preloadManager.getUserConfigLocal();
                if (userConfigLocal != null) {
                    searchShareCollection();
                } else {
                    preloadManager.getUserConfigLocal(new Callback() {
                        @Override
                        public void onCallback(Object result) {
                            userConfigLocal = (UserConfigLocal) result;
                            searchShareCollection();
                        }
                    });
                }
            }
        });
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Fetches the shared collection by id. A 200 response with at least one package starts
     * WorkingAsync; a null or empty package list, or any other status, ends in error().
     */
    private void searchShareCollection() {
        persistenceService.getSharedCollection(sharedCollectionId, new UserAuthenticatedCallback<SharedCollection>(getApplicationContext()) {
            @Override
            public void onResponse(Response<SharedCollection> response) {
                super.onResponse(response);
                if (response.getStatusCode() == HttpURLConnection.HTTP_OK) {
                    sharedCollection = response.getResult();
                    if (sharedCollection.getPackages() != null && sharedCollection.getPackages().size() > 0) {
                        ExecutionUtils.execute(new WorkingAsync());
                    } else {
                        error();
                    }
                } else {
                    error();
                }
            }
        });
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
     * Builds the collection off the main thread, then decides on the main thread whether images
     * must be loaded before subscribing.
     */
    private class WorkingAsync extends SafeAsyncTask<Void, Void, Void> {

        @Override
        protected Void safeDoInBackground(Void... params) {
            collection = new Collection();
            collection.setType(CollectionType.FREE);
            collection.setName(sharedCollection.getName());
            collection.setThemedColorIndex(preloadManager.nextPositionCollection());
            collection.setIcon(sharedCollection.getIcon());
            // Own collections keep the shared id; others only reference the original
            if (userConfigLocal != null && sharedCollection.getUserConfigId().equals(userConfigLocal.getId())) {
                collection.setSharedCollectionId(sharedCollection.getSharedCollectionId());
            } else {
                collection.setOriginalSharedCollectionId(sharedCollection.getSharedCollectionId());
            }
            // Every package is added, with no limit on the number of cards.
            int total = sharedCollection.getPackages().size();
            for (int i = 0; i < total; i++) {
                String packageName = sharedCollection.getPackages().get(i);
                // A package preloadManager knows is used as that app's card. An unknown package
                // gets a placeholder titled with the package name, with no image and a
                // recommended-app intent.
                LauncherItem launcherItem = preloadManager.getApp(packageName);
                if (launcherItem == null) {
                    launcherItem = new LauncherItem();
                    launcherItem.setPackageName(packageName);
                    launcherItem.setTitle(packageName);
                    launcherItem.setType(CardType.RECOMMENDED_APP);
                    NineCardIntent intent = new NineCardIntent();
                    intent.setAction("com.fortysevendeg.ninecardslauncher.OPEN_RECOMMENDED_APP");
                    intent.put("package_name", packageName);
                    launcherItem.setIntent(intent.toJson());
                }
                collection.add(launcherItem);
            }
            return null;
        }

        @Override
        protected void onPostExecute(SafeAsyncTaskResult<Void, Exception> result) {
            super.onPostExecute(result);
            if (result.ok()) {
                // Collects the packages of all RECOMMENDED_APP cards. For example, with five
                // packages of which two are unknown, loadImages receives those two; with none, the
                // flow goes straight to subscribe().
                List<String> packages = new ArrayList<String>();
                for (LauncherItem launcherItem : collection.getItems()) {
                    if (CardType.RECOMMENDED_APP.equals(launcherItem.getType())) {
                        packages.add(launcherItem.getPackageName());
                    }
                }
                if (packages.size() > 0) {
                    loadImages(packages);
                } else {
                    subscribe();
                }
            } else {
                error();
            }
        }
    }

    /**
     * Leaves foreground, which removes the working notification, then posts an auto-cancelling
     * error notice under the same id and stops the service.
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

    /**
     * successful() runs whatever status the subscription call returns, so the collection is
     * installed even if subscribing fails.
     */
    private void subscribe() {
        persistenceService.subscribeCollection(sharedCollection.getSharedCollectionId(), new UserAuthenticatedCallback<SharedCollectionSubscription>(getBaseContext()) {
            @Override
            public void onResponse(Response<SharedCollectionSubscription> response) {
                super.onResponse(response);
                successful();
            }
        });
    }

    /**
     * Reports the install and, in the callback and regardless of its status, saves the collection,
     * broadcasts, and replaces the working notification with a success one.
     */
    private void successful() {
        persistenceService.notifyInstallCollections(sharedCollectionId, new UserAuthenticatedCallback<SharedCollection>(getBaseContext()) {
            @Override
            public void onResponse(Response<SharedCollection> response) {
                super.onResponse(response);
                launcherManager.addCollection(collection);
                sendBroadcast(new Intent("com.fortysevendeg.ninecardslauncher.create_collection_recommendation"));
                stopForeground(true);
                Intent notificationIntent = new Intent(getApplicationContext(), MainActivity.class);
                // Passes the collection count minus one, the last index, so tapping the
                // notification opens MainActivity at that position.
                notificationIntent.putExtra("__start_collection__",
                        launcherManager.getCollectionsCount() - 1);
                PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), AppUtils.getUniqueId(),
                        notificationIntent, 0);
                // This local builder shadows the field; the success notification auto-cancels and
                // stops nothing else.
                NotificationCompat.Builder builder = new NotificationCompat.Builder(getBaseContext());
                String title = getString(R.string.notificationCollectionAddedTitle, collection.getName());
                builder.setContentTitle(title)
                        .setContentText(getString(R.string.notificationCollectionAddedMessage))
                        .setTicker(title)
                        .setContentIntent(pendingIntent)
                        .setSmallIcon(R.drawable.icon_notification_default)
                        .setAutoCancel(true);
                notifyManager.notify(NOTIFICATION_ID, builder.build());
                stopSelf();
            }
        });
    }

    /**
     * Looks up Play data for the placeholder packages. On a non-200 status the images are skipped
     * and the placeholders keep their package-name titles.
     */
    private void loadImages(List<String> packagesWithoutCategory) {
        persistenceService.googlePlayPackages(packagesWithoutCategory, new UserAuthenticatedCallback<GooglePlayPackages>(getApplicationContext()) {
            @Override
            public void onResponse(Response<GooglePlayPackages> response) {
                super.onResponse(response);
                if (response.getStatusCode() == HttpURLConnection.HTTP_OK) {
                    ExecutionUtils.execute(new CreateBitmapsForPackages(response.getResult().getItems()));
                } else {
                    subscribe();
                }
            }
        });
    }

    /**
     * For each returned app, finds the first card with the same package, saves its icon to a file
     * and replaces the placeholder title; cards with no returned app stay as they were.
     */
    private class CreateBitmapsForPackages extends AsyncTask<Void, Void, Void> {

        private List<GooglePlayPackage> apps;

        public CreateBitmapsForPackages(List<GooglePlayPackage> apps) {
            this.apps = apps;
        }

        @Override
        protected Void doInBackground(Void... params) {
            for (GooglePlayPackage app : apps) {
                for (LauncherItem launcherItem : collection.getItems()) {
                    if (app.getApp().getPackageName().equals(launcherItem.getPackageName())) {
                        launcherItem.setImagePath(launcherManager.saveUrlToBitmap(app.getApp().getPackageName(), app.getApp().getIcon()));
                        launcherItem.setTitle(app.getApp().getTitle());
                        break;
                    }
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Continues with subscribe() on the main thread once every icon has been saved.
            subscribe();
        }
    }

}
