/*
 * Saves the current theme on the server as a foreground service and, if asked, also shares and
 * publishes it, then reports the outcome as a notification. onStartCommand reads the title and
 * description, plus the optional publish flag, author and user config id, from the extras. It then
 * shows an ongoing "uploading" notification and calls saveCurrentTheme with a freshly generated
 * UUID. The response callback syncs the themes locally, finds the theme carrying that UUID and
 * hands it to publishIfIsNecessary. That method either finishes or chains saveTheme and
 * publishTheme. Every outcome method drops the foreground notification, posts a result under the
 * same id and stops the service.
 */
package com.fortysevendeg.ninecardslauncher.services;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import com.fortysevendeg.ninecardslauncher.R;
import com.fortysevendeg.ninecardslauncher.activities.ThemeGalleryActivity;
import com.fortysevendeg.ninecardslauncher.api.UserAuthenticatedCallback;
import com.fortysevendeg.ninecardslauncher.models.UserConfig;
import com.fortysevendeg.ninecardslauncher.models.UserConfigTheme;
import com.fortysevendeg.ninecardslauncher.utils.AppUtils;
import com.fortysevendeg.ninecardslauncher.utils.LauncherManager;

import java.util.ArrayList;
import java.util.UUID;

import ly.apps.android.rest.client.Response;
import ly.apps.api.services.ContextUtils;
import ly.apps.api.services.persistence.PersistenceCallback;

import roboguice.RoboGuice;

public class SaveThemeService extends Service {

    /**
     * These collaborators are looked up from the application's RoboGuice injector in onCreate and
     * stay null until then.
     */
    ContextUtils contextUtils;

    PersistenceNineCardServiceImpl persistenceService;

    LauncherManager launcherManager;

    private NotificationManager notifyManager;

    /**
     * Replaced on each start command and again by sendNotification, so it always holds the most
     * recently built notification.
     */
    private NotificationCompat.Builder builder;

    /**
     * The progress and result notifications share this id. The result is posted after
     * stopForeground has removed the progress one.
     */
    private static final int NOTIFICATION_ID = 1103;

    /**
     * KEY_TITLE and KEY_DESCRIPTION are required. The other keys are optional and only matter when
     * publishing.
     */
    public static final String KEY_TITLE = "__key_title__";

    public static final String KEY_DESCRIPTION = "__key_description__";

    public static final String KEY_PUBLISH = "__key_publish__";

    public static final String KEY_AUTHOR_NAME = "__key_author_name__";

    public static final String KEY_USER_CONFIG_ID = "__key_user_config_id__";

    /**
     * This flag, together with the author and user config id, is reset on every start command so
     * values from an earlier start never leak into a later save.
     */
    private boolean publish = false;

    private String title;

    private String description;

    private String authorName;

    private String userConfigId;

    @Override
    public void onCreate() {
        super.onCreate();
        contextUtils = RoboGuice.getInjector(getApplicationContext()).getInstance(ContextUtils.class);
        launcherManager = RoboGuice.getInjector(getApplicationContext()).getInstance(LauncherManager.class);
        persistenceService = RoboGuice.getInjector(getApplicationContext()).getInstance(PersistenceNineCardServiceImpl.class);
        notifyManager = (NotificationManager)
                getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, as on a restart, is treated like one with no extras.
        Bundle extras = intent != null ? intent.getExtras() : null;
        // Without both required keys, the service stops at once with no notification and asks not
        // to be restarted.
        if (extras == null || !extras.containsKey(KEY_TITLE) || !extras.containsKey(KEY_DESCRIPTION)) {
            stopSelf();
            return START_NOT_STICKY;
        } else {
            title = extras.getString(KEY_TITLE);
            description = extras.getString(KEY_DESCRIPTION);
            publish = false;
            authorName = null;
            userConfigId = null;
            // Publishing requires the flag to be present and true. The author and config id are
            // read only when KEY_USER_CONFIG_ID is present, so otherwise they stay null and are
            // sent as null on publish.
            if (extras.containsKey(KEY_PUBLISH) && extras.getBoolean(KEY_PUBLISH)) {
                publish = true;
                if (extras.containsKey(KEY_USER_CONFIG_ID)) {
                    userConfigId = extras.getString(KEY_USER_CONFIG_ID);
                    authorName = extras.getString(KEY_AUTHOR_NAME);
                }
            }
        }
        builder = new NotificationCompat.Builder(this);
        String titleNotification = getString(R.string.uploadingTheme);
        builder.setContentTitle(titleNotification)
                .setTicker(titleNotification)
                .setContentText(getString(R.string.uploadingThemeMessage, title))
                .setSmallIcon(R.drawable.icon_notification_working);
        // Keeps the service in the foreground with the working icon until one of the outcome
        // methods calls stopForeground.
        startForeground(NOTIFICATION_ID, builder.build());
        // This random id is the only link between the request and the theme found in the server's
        // reply.
        final String themeId = UUID.randomUUID().toString();
        // Two callbacks are passed. The first handles the server response, while the second only
        // turns an error into the save-failed notification and ignores results.
        persistenceService.saveCurrentTheme(
                themeId,
                title,
                description,
                null,
                new ArrayList<>(),
                new UserAuthenticatedCallback<UserConfig>(getBaseContext()) {

                    @Override
                    public void onResponse(Response<UserConfig> response) {
                        super.onResponse(response);
                        if (response.getStatusCode() == 200) {
                            // The local theme list is updated from the returned config before the
                            // new theme is looked up in it.
                            launcherManager.synchronizeThemes(response.getResult(), null);
                            // Only the theme with the id generated above is passed on. If none
                            // matches, the save is reported as failed.
                            for (final UserConfigTheme t : response.getResult().getThemes()) {
                                if (t.getThemeId().equals(themeId)) {
                                    publishIfIsNecessary(t);
                                    return;
                                }
                            }
                            error();
                        } else {
                            // Any status other than 200 reports the save as failed.
                            error();
                        }
                    }
                },
                new PersistenceCallback() {
                    @Override
                    public void onResults(Object o) {
                    }

                    @Override
                    public void onError(Throwable throwable) {
                        // A persistence failure ends the same way as a rejected save.
                        error();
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
     * Without publishing, the saved theme is the final result. With publishing, the theme is
     * marked shared and saved, the local themes are synced, and then the theme is published with
     * the author and config id. A non-200 status or an empty body at either step ends in
     * errorPublishing, even though the theme itself was already saved.
     */
    private void publishIfIsNecessary(final UserConfigTheme userConfigTheme) {
        if (publish) {
            // The theme is flagged as shared before saveTheme, so the stored copy on the server is
            // the shared one.
            userConfigTheme.setShared(true);
            persistenceService.saveTheme(userConfigTheme, new UserAuthenticatedCallback<UserConfig>(this) {
                @Override
                public void onResponse(Response<UserConfig> userConfigrResponse) {
                    super.onResponse(userConfigrResponse);
                    if (userConfigrResponse.getStatusCode() == 200) {
                        if (userConfigrResponse.getResult() != null) {
                            launcherManager.synchronizeThemes(userConfigrResponse.getResult(), null);
                            // Author and config id are set only after saveTheme has succeeded, so
                            // they reach the server through the publish request.
                            userConfigTheme.setAuthor(authorName);
                            userConfigTheme.setUserConfigId(userConfigId);
                            persistenceService.publishTheme(userConfigTheme, new UserAuthenticatedCallback<UserConfigTheme>(SaveThemeService.this) {
                                @Override
                                public void onResponse(Response<UserConfigTheme> userConfigThemeResponse) {
                                    super.onResponse(userConfigThemeResponse);
                                    if (userConfigThemeResponse.getStatusCode() == 200) {
                                        successfulPublished();
                                    } else {
                                        errorPublishing();
                                    }
                                }
                            });
                        } else {
                            errorPublishing();
                        }
                    } else {
                        errorPublishing();
                    }
                }
            });
        } else {
            successful();
        }
    }

    /**
     * Each outcome method follows the same order: remove the foreground notification (true removes
     * it), post the result under the same id, then stop the service.
     */
    private void successful() {
        stopForeground(true);
        sendNotification(getString(R.string.saveThemeSuccessful), getString(R.string.saveThemeSuccessfulMessage));
        stopSelf();
    }

    private void successfulPublished() {
        stopForeground(true);
        sendNotification(getString(R.string.themePublishedSuccessful), getString(R.string.themePublishedSuccessful));
        stopSelf();
    }

    private void errorPublishing() {
        stopForeground(true);
        sendNotification(getString(R.string.saveThemeError), getString(R.string.themePublishError));
        stopSelf();
    }

    private void error() {
        stopForeground(true);
        sendNotification(getString(R.string.saveThemeError), getString(R.string.saveThemeErrorMessage));
        stopSelf();
    }

    /**
     * The result notification opens ThemeGalleryActivity and dismisses itself when tapped.
     */
    public void sendNotification(String title, String message) {
        Intent notificationIntent = new Intent(this, ThemeGalleryActivity.class);
        PendingIntent contentIntent = PendingIntent.getActivity(this, AppUtils.getUniqueId(), notificationIntent, 0);
        builder = new NotificationCompat.Builder(this);
        builder.setContentTitle(title)
                .setContentIntent(contentIntent)
                .setTicker(title)
                .setContentText(message)
                .setSmallIcon(R.drawable.icon_notification_default)
                .setAutoCancel(true);
        notifyManager.notify(NOTIFICATION_ID, builder.build());
    }

}
