/*
 * Turns server push messages into system notifications, choosing the path by the action string.
 * For "joined", it refreshes the stored user config, downloads the image named in the extras on a
 * background thread and then posts a notification that opens the launcher. For
 * "collectionChanged", it finds the local collection copied from the shared one, fetches that
 * shared collection, takes its delta against the local packages, looks those packages up on Google
 * Play and posts an inbox notification offering to add them. Each step runs inside the callback of
 * the one before, so the requests are strictly sequential. Any other action produces nothing.
 */
package com.fortysevendeg.ninecardslauncher.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.fortysevendeg.ninecardslauncher.R;
import com.fortysevendeg.ninecardslauncher.activities.AddItemsInCollectionReceiverActivity;
import com.fortysevendeg.ninecardslauncher.activities.NineCardsLauncherActivity;
import com.fortysevendeg.ninecardslauncher.api.UserAuthenticatedCallback;
import com.fortysevendeg.ninecardslauncher.models.GooglePlayPackage;
import com.fortysevendeg.ninecardslauncher.models.GooglePlayPackages;
import com.fortysevendeg.ninecardslauncher.models.SharedCollection;
import com.fortysevendeg.ninecardslauncher.models.UserConfig;
import com.fortysevendeg.ninecardslauncher.providers.CollectionEntity;
import com.fortysevendeg.ninecardslauncher.utils.AppUtils;
import com.fortysevendeg.ninecardslauncher.utils.PreloadManager;
import com.google.inject.Inject;

import java.util.List;

import ly.apps.android.rest.client.Response;
import ly.apps.android.rest.utils.ExecutionUtils;
import ly.apps.api.context.Operation;
import ly.apps.api.response.PushResponse;
import ly.apps.api.services.ContextUtils;
import ly.apps.api.services.modules.RequestContext;
import ly.apps.api.utils.BitmapUtils;

import roboguice.inject.ContextSingleton;

/**
 * RoboGuice keeps one instance per Android context, so the injected helpers below are shared by
 * every push handled through that context.
 */
@ContextSingleton
public class PushEvents {

    /**
     * Both notification kinds are posted under this one id, so a new push notification replaces
     * the one currently shown instead of stacking.
     */
    public static final int NOTIFICATION_ID = 1108;

    @Inject
    PersistenceNineCardServiceImpl persistenceNineCardService;

    @Inject
    PreloadManager preloadManager;

    @Inject
    ContextUtils contextUtils;

    @Inject
    BitmapUtils bitmapUtils;

    /**
     * Actions other than "joined" and "collectionChanged" fall through both branches and post no
     * notification.
     */
    public void onPushResponse(final PushResponse pushResponse, @Operation RequestContext requestContext) {
        if (pushResponse.getAction().equals("joined")) {
            // The notification is sent whatever this request returns. Only the local copy of the
            // config depends on the response.
            persistenceNineCardService.userConfig(new UserAuthenticatedCallback<UserConfig>(contextUtils.getContext()) {
                @Override
                public void onResponse(Response<UserConfig> response) {
                    super.onResponse(response);
                    // A non-200 status or an empty body leaves the previously saved local config
                    // in place, but the flow below still runs.
                    if (response.getStatusCode() == 200 && response.getResult() != null) {
                        preloadManager.saveUserConfigLocal(response.getResult());
                    }
                    // The extras are cast to String, so a value of another type here would throw
                    // ClassCastException inside the callback.
                    final String image = (String) pushResponse.getExtras().get("image");
                    final String name = (String) pushResponse.getExtras().get("name");
                    // The download runs in doInBackground off the main thread. onPostExecute then
                    // builds the notification back on the main thread.
                    ExecutionUtils.execute(new AsyncTask<Void, Void, Bitmap>() {
                        @Override
                        protected Bitmap doInBackground(Void... params) {
                            return bitmapUtils.getBitmapFromURL(image);
                        }

                        @Override
                        protected void onPostExecute(Bitmap bitmap) {
                            super.onPostExecute(bitmap);
                            String title = contextUtils.getContext().getString(R.string.joined9CardsTitle, name);
                            String message = contextUtils.getContext().getString(R.string.joined9CardsMessage);
                            // A failed download (null bitmap) still posts the notification, just
                            // without a large icon. Otherwise the bitmap is first resized to the
                            // large-icon size.
                            sendDefaultPush(title, message, bitmap != null ? bitmapUtils.resizeBitmapToLargeIconNotification(bitmap) : null);
                        }
                    });
                }
            });
        } else if (pushResponse.getAction().equals("collectionChanged")) {
            // The "id" extra is the server-side shared collection id. It is matched against the
            // original shared id stored on local collections.
            final String sharedCollectionId = (String) pushResponse.getExtras().get("id");
            final CollectionEntity collectionEntity = CollectionEntity.getByOriginalSharedCollectionId(contextUtils.getContext().getContentResolver(), sharedCollectionId);
            // If no local collection came from this shared collection, the push is dropped without
            // any request.
            if (collectionEntity != null) {
                persistenceNineCardService.getSharedCollection(sharedCollectionId, new UserAuthenticatedCallback<SharedCollection>(contextUtils.getContext()) {

                    @Override
                    public void onResponse(Response<SharedCollection> response) {
                        super.onResponse(response);
                        if (response.getStatusCode() == 200) {
                            if (response.getResult() != null) {
                                SharedCollection sharedCollection = response.getResult();
                                // The packages currently in the local collection are passed to
                                // delta, and its result is taken as the list of packages to offer.
                                List<String> newPackages = sharedCollection.delta(collectionEntity.getPackages(contextUtils.getContext().getContentResolver()));
                                // A null or empty delta ends the flow, so no Google Play lookup
                                // and no notification happen.
                                if (newPackages != null && newPackages.size() > 0) {
                                    persistenceNineCardService.googlePlayPackages(newPackages, new UserAuthenticatedCallback<GooglePlayPackages>(contextUtils.getContext()) {
                                        @Override
                                        public void onResponse(Response<GooglePlayPackages> response) {
                                            super.onResponse(response);
                                            if (response.getStatusCode() == 200) {
                                                if (response.getResult() != null) {
                                                    String title = contextUtils.getContext().getString(R.string.collectionChangedTitle, collectionEntity.getName());
                                                    // The count shown is the number of items Google Play
                                                    // returned, which can differ from the size of the
                                                    // delta requested.
                                                    String message = contextUtils.getContext().getString(R.string.collectionChangedMessage, response.getResult().getItems().size());
                                                    // The local database id of the collection goes with
                                                    // the notification so the receiving activity knows
                                                    // where to add the packages.
                                                    sendCollectionChangedPush(title, message, response.getResult(), collectionEntity.getId());
                                                }
                                            }
                                        }
                                    });
                                }
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * Tapping this notification opens AddItemsInCollectionReceiverActivity with the collection id
     * and the full package list, under the keys AddItemsInCollectionService defines.
     */
    public void sendCollectionChangedPush(String title, String message, GooglePlayPackages googlePlayPackages, int collectionId) {
        Intent notificationIntent = new Intent(contextUtils.getContext(), AddItemsInCollectionReceiverActivity.class);
        notificationIntent.putExtra(AddItemsInCollectionService.KEY_COLLECTION_ID, collectionId);
        notificationIntent.putExtra(AddItemsInCollectionService.KEY_PACKAGES, googlePlayPackages);
        // PendingIntents that differ only in their extras match an existing one, whose old extras
        // would be kept. A separate request code from AppUtils.getUniqueId keeps them apart.
        PendingIntent contentIntent = PendingIntent.getActivity(contextUtils.getContext(), AppUtils.getUniqueId(), notificationIntent, 0);
        NotificationManager notifyManager = (NotificationManager) contextUtils.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(contextUtils.getContext());
        builder.setContentTitle(title)
                .setContentText(message)
                .setTicker(title)
                .setContentIntent(contentIntent)
                .setSmallIcon(R.drawable.icon_notification_default)
                .setAutoCancel(true)
                .setDefaults(Notification.DEFAULT_ALL);
        // The expandable inbox style needs Jelly Bean or later. Older versions get the plain
        // notification with only the title and message.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            NotificationCompat.InboxStyle inboxBuilder = new NotificationCompat.InboxStyle(builder)
                    .setBigContentTitle(title)
                    .setSummaryText(message);
            // Each returned app adds its title as one line of the expanded view.
            for (GooglePlayPackage googlePlayPackage : googlePlayPackages.getItems()) {
                inboxBuilder.addLine(googlePlayPackage.getApp().getTitle());
            }
            notifyManager.notify(NOTIFICATION_ID, inboxBuilder.build());
        } else {
            notifyManager.notify(NOTIFICATION_ID, builder.build());
        }
    }

    /**
     * Posts a notification that opens NineCardsLauncherActivity when tapped, with an optional
     * large icon.
     */
    public void sendDefaultPush(String title, String message, Bitmap bitmap) {
        Intent notificationIntent = new Intent(contextUtils.getContext(), NineCardsLauncherActivity.class);
        PendingIntent contentIntent = PendingIntent.getActivity(contextUtils.getContext(), AppUtils.getUniqueId(), notificationIntent, 0);
        NotificationManager notifyManager = (NotificationManager) contextUtils.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(contextUtils.getContext());
        builder.setContentTitle(title)
                .setContentText(message)
                .setTicker(title)
                .setContentIntent(contentIntent)
                .setSmallIcon(R.drawable.icon_notification_default)
                .setAutoCancel(true);
        // With a null bitmap the notification keeps the default large icon.
        if (bitmap != null) {
            builder.setLargeIcon(bitmap);
        }
        builder.setDefaults(Notification.DEFAULT_ALL);
        notifyManager.notify(NOTIFICATION_ID, builder.build());
    }

}
