/*
 * Installs a shared theme by id and makes it the current launcher theme, reporting progress and
 * outcome through notifications. onStartCommand reads the id and rejects it if a theme row with
 * that id already exists. Otherwise it goes foreground and asks the persistence service whether
 * the app is the latest version, and only then downloads the theme. applyTheme first makes sure
 * the wallpaper is a local file, downloading it in the background and calling itself again, then
 * stores the theme if it is not yet installed, and apply copies it into the current theme row.
 * Each path that reaches an outcome ends in stopSelf, through an error notification or after the
 * server is told of the install.
 */
package com.fortysevendeg.ninecardslauncher.services;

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

import com.fortysevendeg.ninecardslauncher.R;
import com.fortysevendeg.ninecardslauncher.activities.NineCardsLauncherActivity;
import com.fortysevendeg.ninecardslauncher.api.UserAuthenticatedCallback;
import com.fortysevendeg.ninecardslauncher.interfaces.Callback;
import com.fortysevendeg.ninecardslauncher.models.UserConfig;
import com.fortysevendeg.ninecardslauncher.models.UserConfigTheme;
import com.fortysevendeg.ninecardslauncher.providers.ThemeEntity;
import com.fortysevendeg.ninecardslauncher.utils.Analytics;
import com.fortysevendeg.ninecardslauncher.utils.AppUtils;
import com.fortysevendeg.ninecardslauncher.utils.LauncherManager;

import java.util.List;

import ly.apps.android.rest.client.Response;
import ly.apps.android.rest.utils.ExecutionUtils;
import ly.apps.api.analytics.AnalyticService;
import ly.apps.api.services.ContextUtils;
import ly.apps.api.utils.BitmapUtils;

import roboguice.RoboGuice;

public class CreateSharedThemeService
    extends Service {

    /**
     * Intent extra key holding the id of the shared theme to install.
     */
    public static String KEY_SHARED_THEME_ID = "__key_shared_theme_id__";

    /**
     * One id for the progress, error and success notifications, so each one replaces the one
     * before it.
     */
    private static int NOTIFICATION_ID = 1109;

    ContextUtils contextUtils;

    LauncherManager launcherManager;

    PersistenceNineCardServiceImpl persistenceService;

    AnalyticService analyticService;

    BitmapUtils bitmapUtils;

    /**
     * Only overwritten when a start carries the extra, and read again by successful() after the
     * async calls return.
     */
    private String sharedThemeId;

    /**
     * Set when the download succeeds and read by applyTheme and apply; the background wallpaper
     * task also writes its local wallpaper path.
     */
    private UserConfigTheme userConfigTheme;

    private NotificationManager notifyManager;

    private NotificationCompat.Builder builder;

    /**
     * Looks up each collaborator from the RoboGuice injector of the application context; all of
     * them must be set before onStartCommand uses them.
     */
    public void onCreate() {
        super.onCreate();
        contextUtils = RoboGuice.getInjector(getApplicationContext()).getInstance(ContextUtils.class);
        launcherManager = RoboGuice.getInjector(getApplicationContext()).getInstance(LauncherManager.class);
        persistenceService = RoboGuice.getInjector(getApplicationContext())
            .getInstance(PersistenceNineCardServiceImpl.class);
        analyticService = RoboGuice.getInjector(getApplicationContext()).getInstance(AnalyticService.class);
        bitmapUtils = RoboGuice.getInjector(getApplicationContext()).getInstance(BitmapUtils.class);
        notifyManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && intent.getExtras() != null && intent.getExtras().containsKey(KEY_SHARED_THEME_ID)) {
            sharedThemeId = intent.getExtras().getString(KEY_SHARED_THEME_ID);
        }
        // With no id from this or an earlier start there is nothing to install, so the service
        // stops at once.
        if (sharedThemeId == null) {
            stopSelf();
            return super.onStartCommand(intent, flags, startId);
        }
        // A stored theme row under this id means the theme is installed; the user gets an error
        // notification and no download starts.
        ThemeEntity themeEntityAux = ThemeEntity.getByThemeId(getContentResolver(), sharedThemeId);
        if (themeEntityAux != null) {
            errorThemeExits();
            return super.onStartCommand(intent, flags, startId);
        }
        builder = new NotificationCompat.Builder(this);
        Intent notificationIntent = new Intent(this, NineCardsLauncherActivity.class);
        String title = getString(R.string.notificationCreateThemeTitle);
        builder.setContentTitle(title)
            .setTicker(title)
            .setContentText(getString(R.string.notificationCreateThemeMessage))
            .setSmallIcon(R.drawable.icon_notification_working)
            .setContentIntent(PendingIntent.getActivity(this, AppUtils.getUniqueId(), notificationIntent, 0));
        // Going foreground before the network calls keeps the service running while they are in
        // flight, and shows the progress notification under NOTIFICATION_ID.
        startForeground(NOTIFICATION_ID, builder.build());
        persistenceService.isLastVersion(new Callback() {
            @Override
            public void onCallback(Object obj) {
                // The callback value is unboxed as a Boolean; false posts the notification asking
                // the user to update the app, and no download starts.
                boolean result = (Boolean) obj;
                if (result) {
                    persistenceService.getTheme(sharedThemeId, new UserAuthenticatedCallback<UserConfigTheme>(getBaseContext()) {
                        @Override
                        public void onResponse(Response<UserConfigTheme> userConfigThemeResponse) {
                            super.onResponse(userConfigThemeResponse);
                            // Anything but a 200 with a body counts as a failed download.
                            if (userConfigThemeResponse.getStatusCode() != 200 ||
                                userConfigThemeResponse.getResult() == null) {
                                errorDownloadingTheme();
                            } else {
                                userConfigTheme = userConfigThemeResponse.getResult();
                                userConfigTheme.setLocalWallpaper(userConfigTheme.getWallpaper());
                                Analytics.Themes.Events.Apply.track(analyticService, userConfigTheme.getName());
                                applyTheme();
                            }
                        }
                    });
                } else {
                    errorNoLastVersion();
                }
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

    public void applyTheme() {
        if (TextUtils.isEmpty(userConfigTheme.getLocalWallpaper()) ||
            userConfigTheme.getLocalWallpaper().startsWith("http://") ||
            userConfigTheme.getLocalWallpaper().startsWith("https://")) {
            // Downloading runs off the main thread; on success the saved file's path replaces the
            // URL, so the second applyTheme call from onPostExecute takes the else branch, and on
            // failure the error notification ends the service.
            ExecutionUtils.execute(new AsyncTask<UserConfigTheme, Void, Boolean>() {
                @Override
                protected Boolean doInBackground(UserConfigTheme... params) {
                    boolean result = false;
                    Bitmap bitmap = bitmapUtils.getBitmapFromURL(userConfigTheme.getWallpaper());
                    if (bitmap != null) {
                        String filename = launcherManager.saveWallpaper(bitmap);
                        String localWallpaper = launcherManager.getWallpaperPath(filename);
                        userConfigTheme.setLocalWallpaper(localWallpaper);
                        result = true;
                    }
                    return result;
                }

                @Override
                protected void onPostExecute(Boolean result) {
                    super.onPostExecute(result);
                    if (result) {
                        applyTheme();
                    } else {
                        errorDownloadingTheme();
                    }
                }
            });
        } else {
            boolean installed = false;
            // Rows of type 'current' are left out of the search, and the loop stops at the first
            // stored row whose theme id matches.
            List<ThemeEntity> list = ThemeEntity.list(getContentResolver(), "type is not 'current'", "");
            for (ThemeEntity theme : list) {
                if (userConfigTheme.getThemeId().equals(theme.getThemeId())) {
                    installed = true;
                    break;
                }
            }
            if (!installed) {
                // A theme not yet stored is saved through the persistence service, then inserted
                // as a new local row and applied once the response arrives; the response body is
                // not read.
                persistenceService.saveTheme(userConfigTheme, new UserAuthenticatedCallback<UserConfig>(getBaseContext()) {
                    @Override
                    public void onResponse(Response<UserConfig> userConfigResponse) {
                        super.onResponse(userConfigResponse);
                        ThemeEntity themeEntityNew = new ThemeEntity(userConfigTheme);
                        themeEntityNew.insert(getBaseContext());
                        apply();
                    }
                });
            } else {
                apply();
            }
        }
    }

    /**
     * Copies the downloaded theme into the existing current-theme row and updates it, reloads the
     * launcher theme and recolours the collections, then reports success.
     */
    private void apply() {
        ThemeEntity themeEntity = ThemeEntity.getCurrentTheme(getContentResolver());
        themeEntity.setThemeId(userConfigTheme.getThemeId());
        themeEntity.setAlpha(userConfigTheme.getAlpha());
        int collectionAlpha = userConfigTheme.getCollectionsAlpha();
        // Collection alpha is raised to at least 51: a theme with 20 ends up with 51, while 120 is
        // kept as it is.
        if (collectionAlpha < 51) {
            collectionAlpha = 51;
        }
        themeEntity.setCollectionsAlpha(collectionAlpha);
        themeEntity.setName(userConfigTheme.getName());
        themeEntity.setDescription(userConfigTheme.getDescription());
        themeEntity.setWallpaper(userConfigTheme.getWallpaper());
        themeEntity.setLocalWallpaper(userConfigTheme.getLocalWallpaper());
        themeEntity.setColorBase1(userConfigTheme.getBaseColor().getPrimary());
        themeEntity.setColorBase2(userConfigTheme.getBaseColor().getSecondary());
        themeEntity.setColorBase3(userConfigTheme.getBaseColor().getTertiary());
        themeEntity.setUserConfigThemeColors(userConfigTheme.getColors());
        themeEntity.update(getBaseContext());

        // Runs only after the current row has been written by update.
        launcherManager.reloadTheme();
        launcherManager.reindexColorsCollections();
        successful();
    }

    /**
     * Drops the foreground progress notification, posts a dismissible error under the same id and
     * stops the service; the two helpers below follow the same steps with a different message.
     */
    private void errorDownloadingTheme() {
        stopForeground(true);
        builder = new NotificationCompat.Builder(this);
        String title = getString(R.string.opps);
        builder.setContentTitle(title)
            .setTicker(title)
            .setContentText(getString(R.string.errorDownloadingTheme))
            .setSmallIcon(R.drawable.icon_notification_default)
            .setAutoCancel(true);
        notifyManager.notify(NOTIFICATION_ID, builder.build());
        stopSelf();
    }

    private void errorNoLastVersion() {
        stopForeground(true);
        builder = new NotificationCompat.Builder(this);
        String title = getString(R.string.opps);
        builder.setContentTitle(title)
            .setTicker(title)
            .setContentText(getString(R.string.downloadLastVersionGooglePlay))
            .setSmallIcon(R.drawable.icon_notification_default)
            .setAutoCancel(true);
        notifyManager.notify(NOTIFICATION_ID, builder.build());
        stopSelf();
    }

    private void errorThemeExits() {
        stopForeground(true);
        builder = new NotificationCompat.Builder(this);
        String title = getString(R.string.opps);
        builder.setContentTitle(title)
            .setTicker(title)
            .setContentText(getString(R.string.themeExist))
            .setSmallIcon(R.drawable.icon_notification_default)
            .setAutoCancel(true);
        notifyManager.notify(NOTIFICATION_ID, builder.build());
        stopSelf();
    }

    /**
     * Tells the server the shared theme was installed, and once it answers leaves the foreground,
     * broadcasts a theme reload and replaces the progress notification with a tappable success one
     * before stopping.
     */
    private void successful() {
        persistenceService.notifyInstallTheme(sharedThemeId, new UserAuthenticatedCallback<UserConfigTheme>(getBaseContext()) {
            @Override
            public void onResponse(Response<UserConfigTheme> userConfigThemeResponse) {
                super.onResponse(userConfigThemeResponse);
                stopForeground(true);

                // Refresh
                sendBroadcast(new Intent("com.fortysevendeg.ninecardslauncher.reload_themes"));

                Intent notificationIntent = new Intent(getApplicationContext(), NineCardsLauncherActivity.class);
                PendingIntent contentIntent = PendingIntent
                    .getActivity(getApplicationContext(), AppUtils.getUniqueId(), notificationIntent, 0);
                NotificationCompat.Builder builder = new NotificationCompat.Builder(getBaseContext());
                String title = getString(R.string.themeAddedSuccessful);
                builder.setContentTitle(title)
                    .setTicker(title)
                    .setContentIntent(contentIntent)
                    .setSmallIcon(R.drawable.icon_notification_default)
                    .setAutoCancel(true);
                notifyManager.notify(NOTIFICATION_ID, builder.build());
                stopSelf();
            }
        });
    }
}
