/*
 * Posts a notification about a newly installed package when it fits one of the user's collections.
 * Each start records the package name and, when a Google account is connected, asks the
 * persistence service for the app's Play Store data. The app's first category is cached if no
 * cache row exists for the package. A notification is posted only when some collection already
 * uses that category, and tapping it opens MainActivity with the category, package and
 * notification tag as extras. Every other outcome stops the service.
 */
package com.fortysevendeg.ninecardslauncher.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;

import com.fortysevendeg.ninecardslauncher.R;
import com.fortysevendeg.ninecardslauncher.activities.MainActivity;
import com.fortysevendeg.ninecardslauncher.api.UserAuthenticatedCallback;
import com.fortysevendeg.ninecardslauncher.models.GooglePlayApp;
import com.fortysevendeg.ninecardslauncher.models.GooglePlayPackage;
import com.fortysevendeg.ninecardslauncher.providers.CacheCategoryEntity;
import com.fortysevendeg.ninecardslauncher.providers.CollectionEntity;
import com.fortysevendeg.ninecardslauncher.utils.AppUtils;
import com.fortysevendeg.ninecardslauncher.utils.LauncherManager;
import com.fortysevendeg.ninecardslauncher.utils.PreloadManager;

import java.util.List;
import java.util.UUID;

import ly.apps.android.rest.client.Response;
import ly.apps.android.rest.utils.ExecutionUtils;
import ly.apps.api.services.AuthServices;
import ly.apps.api.services.UserService;
import ly.apps.api.utils.BitmapUtils;

import roboguice.RoboGuice;

public class NewAppInstalledService
    extends Service {

    /**
     * Intent extra key carrying the installed package name.
     */
    public static final String KEY_PACKAGE_NAME = "__key_package_name__";

    /**
     * Shared by all install notifications; each one gets its own random tag, and since notify keys
     * on tag and id together, several can show at once.
     */
    public static final int NOTIFICATION_ID = 1105;

    UserService userService;

    PersistenceNineCardServiceImpl persistenceService;

    BitmapUtils bitmapUtils;

    LauncherManager launcherManager;

    PreloadManager preloadManager;

    /**
     * Package name from the latest start, copied into a local before the async lookup.
     */
    private String packageName;

    public void onCreate() {
        super.onCreate();
        userService = RoboGuice.getInjector(getApplicationContext()).getInstance(UserService.class);
        preloadManager = RoboGuice.getInjector(getApplicationContext()).getInstance(PreloadManager.class);
        launcherManager = RoboGuice.getInjector(getApplicationContext()).getInstance(LauncherManager.class);
        persistenceService = RoboGuice.getInjector(getApplicationContext())
            .getInstance(PersistenceNineCardServiceImpl.class);
        bitmapUtils = RoboGuice.getInjector(getApplicationContext()).getInstance(BitmapUtils.class);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d("9Cards", "New app service launched");
        // Reset on every start so a start without the extra does not reuse the previous package.
        packageName = null;
        if (intent != null && intent.hasExtra(KEY_PACKAGE_NAME)) {
            packageName = intent.getStringExtra(KEY_PACKAGE_NAME);
        }
        Log.d("9Cards", "packageName: " + packageName);
        prepareNotification();
        return super.onStartCommand(intent, flags, startId);
    }

    private void prepareNotification() {
        // Kept for this start's callback, since a later start overwrites the field meanwhile.
        final String packageName = this.packageName;
        // Without a connected Google account or a package name there is nothing to look up, so the
        // service stops.
        if (!userService.isConnected(AuthServices.GOOGLE) || TextUtils.isEmpty(packageName)) {
            stopSelf();
        } else {
            Log.d("9Cards", "Preparing notification");
            persistenceService.googlePlayPackage(packageName, new UserAuthenticatedCallback<GooglePlayPackage>(getBaseContext()) {
                @Override
                public void onResponse(Response<GooglePlayPackage> googlePlayPackageResponse) {
                    super.onResponse(googlePlayPackageResponse);
                    GooglePlayApp googlePlayApp = null;
                    // Only a 200 with a body holding an app can lead to a notification; any other
                    // response falls through with googlePlayApp null.
                    if (googlePlayPackageResponse.getStatusCode() == 200 &&
                        googlePlayPackageResponse.getResult() != null) {
                        googlePlayApp = googlePlayPackageResponse.getResult().getApp();
                        if (googlePlayApp != null) {
                            // A cache row that already exists is left as it is; a new one is
                            // filled from the app details and rating and inserted.
                            CacheCategoryEntity cacheCategoryEntity = CacheCategoryEntity.getByPackage(
                                getContentResolver(), packageName);
                            if (cacheCategoryEntity == null) {
                                cacheCategoryEntity = new CacheCategoryEntity();
                                cacheCategoryEntity.setPackageName(packageName);
                                // Only the first listed category is used, here and when matching
                                // collections below.
                                cacheCategoryEntity.setCategory(googlePlayApp.getDetails().getAppDetails().getAppCategory().get(0));
                                cacheCategoryEntity.setNumDownloads(googlePlayApp.getDetails().getAppDetails().getNumDownloads());
                                cacheCategoryEntity.setStarRating(googlePlayApp.getAggregateRating().getStarRating());
                                cacheCategoryEntity.setRatingCount(googlePlayApp.getAggregateRating().getRatingsCount());
                                cacheCategoryEntity.setCommentCount(googlePlayApp.getAggregateRating().getCommentCount());
                                cacheCategoryEntity.insert(getBaseContext());
                            }
                            String currentCategory = googlePlayApp.getDetails().getAppDetails().getAppCategory().get(0);
                            // Searches the collections for one whose apps category equals the
                            // app's; for example an app whose first category is X is only
                            // announced if some collection has category X, otherwise googlePlayApp
                            // is cleared and the service stops.
                            List<CollectionEntity> collectionEntities = CollectionEntity.list(getContentResolver(), "", "");
                            boolean existCurrentCategory = false;
                            for (CollectionEntity collectionEntity : collectionEntities) {
                                if (currentCategory.equals(collectionEntity.getAppsCategory())) {
                                    existCurrentCategory = true;
                                    break;
                                }
                            }
                            if (!existCurrentCategory) {
                                googlePlayApp = null;
                            }
                        }
                    }
                    if (googlePlayApp != null) {
                        sendNotification(googlePlayApp);
                    } else {
                        stopSelf();
                    }
                }
            });
        }
    }

    /**
     * Builds and posts the notification on a background thread because the icon is fetched over
     * the network, then stops the service from onPostExecute once it is posted.
     */
    private void sendNotification(final GooglePlayApp googlePlayApp) {
        ExecutionUtils.execute(new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                String tagNotification = UUID.randomUUID().toString();

                BitmapUtils bitmapUtils = RoboGuice.getInjector(getApplicationContext()).getInstance(BitmapUtils.class);
                Bitmap bitmap = null;
                // A missing or failed icon download leaves bitmap null, and the notification then
                // has no large icon.
                if (!TextUtils.isEmpty(googlePlayApp.getIcon())) {
                    Bitmap bitmapAux = bitmapUtils.getBitmapFromURL(googlePlayApp.getIcon());
                    if (bitmapAux != null) {
                        bitmap = bitmapUtils.resizeBitmapToLargeIconNotification(bitmapAux);
                    }
                }
                Intent notificationIntent = new Intent(getBaseContext(), MainActivity.class);

                // These extras hand the category, package and notification tag to MainActivity
                // when the notification is tapped.
                notificationIntent.putExtra("__key_install_category__", googlePlayApp.getDetails().getAppDetails().getAppCategory().get(0));
                notificationIntent.putExtra("__key_install_package__", googlePlayApp.getPackageName());
                notificationIntent.putExtra("__key_install_tag_notify__", tagNotification);

                // A unique request code from AppUtils keeps each pending intent separate, so one
                // notification's extras do not replace another's.
                PendingIntent contentIntent = PendingIntent
                    .getActivity(NewAppInstalledService.this, AppUtils.getUniqueId(), notificationIntent, 0);
                NotificationManager notifyManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

                NotificationCompat.Builder builder = new NotificationCompat.Builder(getBaseContext());
                String title = getString(R.string.notificationInstalledAppTitle, googlePlayApp.getTitle());

                builder
                    .setContentTitle(title)
                    .setContentText(getString(R.string.notificationInstalledAppMessage))
                    .setTicker(title)
                    .setContentIntent(contentIntent)
                    .setSmallIcon(R.drawable.icon_notification_default)
                    .setAutoCancel(true);
                if (bitmap != null) {
                    builder.setLargeIcon(bitmap);
                }

                // The big text style shows the same message in the expanded view as in the
                // collapsed one.
                Notification notification = new NotificationCompat.BigTextStyle(builder)
                    .bigText(getString(R.string.notificationInstalledAppMessage)).build();

                notifyManager.notify(tagNotification, NOTIFICATION_ID, notification);

                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                stopSelf();
            }
        });
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
