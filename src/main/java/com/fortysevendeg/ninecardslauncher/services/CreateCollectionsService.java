/*
 * Builds the launcher's first set of collections as a foreground service: it either groups this
 * device's installed apps by category or restores the collections of a saved device from the
 * user's remote config. onStartCommand registers a broadcast receiver, arms a five-minute timeout,
 * marks the status as running, shows a progress notification and calls
 * preloadManager.firstPreload(). The preload's result arrives as a broadcast; on success
 * createConfiguration fetches the user config, syncs geo info and themes, then starts one of two
 * async tasks. The device-restore task can chain into CreateBitmapsForPackages. Every successful
 * path ends in checkReferrer and then closeService, and errors end in processFailed; along the way
 * the shared steps list, notification builder and synchronize flag carry state between the stages.
 */
package com.fortysevendeg.ninecardslauncher.services;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.fortysevendeg.ninecardslauncher.R;
import com.fortysevendeg.ninecardslauncher.activities.HelpActivity;
import com.fortysevendeg.ninecardslauncher.activities.WizardActivity;
import com.fortysevendeg.ninecardslauncher.api.UserAuthenticatedCallback;
import com.fortysevendeg.ninecardslauncher.models.GooglePlayPackage;
import com.fortysevendeg.ninecardslauncher.models.GooglePlayPackages;
import com.fortysevendeg.ninecardslauncher.models.UserConfig;
import com.fortysevendeg.ninecardslauncher.models.UserConfigCollection;
import com.fortysevendeg.ninecardslauncher.models.UserConfigDevice;
import com.fortysevendeg.ninecardslauncher.models.UserConfigTimeSlot;
import com.fortysevendeg.ninecardslauncher.models.UserConfigUserLocation;
import com.fortysevendeg.ninecardslauncher.providers.GeoInfoEntity;
import com.fortysevendeg.ninecardslauncher.providers.NineContentProvider;
import com.fortysevendeg.ninecardslauncher.utils.AppUtils;
import com.fortysevendeg.ninecardslauncher.utils.DBUtils;
import com.fortysevendeg.ninecardslauncher.utils.LauncherManager;
import com.fortysevendeg.ninecardslauncher.utils.PreloadManager;
import com.fortysevendeg.ninecardslauncher.utils.SafeAsyncTask;
import com.fortysevendeg.ninecardslauncher.utils.SafeAsyncTaskResult;
import com.fortysevendeg.ninecardslauncher.utils.objects.Collection;
import com.fortysevendeg.ninecardslauncher.utils.types.CollectionType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import ly.apps.android.rest.client.Response;
import ly.apps.android.rest.utils.ExecutionUtils;
import ly.apps.api.utils.BitmapUtils;

import roboguice.RoboGuice;

public class CreateCollectionsService extends Service {

    /**
     * Intent extra holding the id of the saved device to restore. When it is missing or empty,
     * createConfiguration takes the path that groups this device's own apps.
     */
    public static final String KEY_DEVICE = "__key_device__";

    /**
     * Name of the private SharedPreferences file that stores the service status under KEY_STATUS,
     * read by isStatus and written by updateStatus.
     */
    public static final String KEY_PREFERENCE = "__create_collections_service__";

    /**
     * Default value that isStatus compares against when no status has been stored yet.
     */
    public static final String STATUS_STOPPED = "__status_stopped__";

    public static final String STATUS_RUNNING = "__status_running__";

    public static final String STATUS_FINISHED = "__status_finished__";

    public static final String STATUS_FAILED = "__status_failed__";

    /**
     * Broadcast action that makes the receiver call processQuit, which tears everything down
     * without a crash report or failure notification.
     */
    public static final String INTENT_FILTER_QUIT_PROCESS = "com.fortysevendeg.ninecardslauncher.quit_process";

    /**
     * The working notification uses this id. It is removed by stopForeground(true), so the failure
     * notification needs its own id (NOTIFICATION_ERROR_ID) to stay visible after the service
     * stops.
     */
    private static final int NOTIFICATION_ID = 1101;

    private static final int NOTIFICATION_ERROR_ID = 1111;

    public static final String KEY_STATUS = "__status__";

    /**
     * Base of the real progress maximum. The my-device path adds the collection count and
     * DIFERENCE_LAST_ACTIONS_PROGRESS, giving 6 + 27 + 5 = 38; the restore path adds only its
     * collection count.
     */
    private static final int MAX_PROGRESS = 6;

    /**
     * Slots reserved at the end of the my-device progress bar for the contacts step and the three
     * moment steps.
     */
    private static final int DIFERENCE_LAST_ACTIONS_PROGRESS = 5;

    /**
     * Maximum used for the early progress ticks (2, 3 and 4) before the number of collections is
     * known.
     */
    private static final int ESTIMATE_MAX_PROGRESS = 15;

    /**
     * Only the first eight collections, after sorting by item count, are candidates for the
     * launcher.
     */
    private static final int MAX_CATEGORIES = 8;

    private static final int MIN_APPS = 1;

    private NotificationManager notifyManager;

    private NotificationCompat.Builder builder;

    /**
     * Set on my-device success, or when the restored device is not this one. closeService reads it
     * to decide whether to start SynchronizeService.
     */
    private boolean synchronize = false;

    private String deviceId;

    /**
     * Breadcrumb trail of the stages reached. processFailed joins it with " -> " and reports it,
     * so the report shows how far the process got.
     */
    private List<String> steps = new ArrayList<String>();

    /**
     * These four collaborators are looked up from the RoboGuice injector in onCreate, not injected
     * into fields.
     */
    PreloadManager preloadManager;

    LauncherManager launcherManager;

    PersistenceNineCardServiceImpl persistenceService;

    BitmapUtils bitmapUtils;

    /**
     * Synchronized because the background tasks append to the list as well as main-thread
     * callbacks.
     */
    private synchronized void addStep(String label) {
        steps.add(label);
    }


    /**
     * Orders collections by descending item count: sizes 3, 10 and 0 sort to 10, 3, 0. The
     * reversed compareTo (i2 against i1) is what makes the order descending.
     */
    private static class AppFilledFirst implements Comparator<Collection>
    {
        @Override
        public int compare(Collection o1, Collection o2)
        {
            Integer i1 = o1.getItems().size();
            Integer i2 = o2.getItems().size();

            return i2.compareTo(i1);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        preloadManager = RoboGuice.getInjector(getApplicationContext()).getInstance(PreloadManager.class);
        launcherManager = RoboGuice.getInjector(getApplicationContext()).getInstance(LauncherManager.class);
        persistenceService = RoboGuice.getInjector(getApplicationContext()).getInstance(PersistenceNineCardServiceImpl.class);
        bitmapUtils = RoboGuice.getInjector(getApplicationContext()).getInstance(BitmapUtils.class);

        // The manager is kept for the notify calls in changeTitles, the tasks and
        // failNotification.
        notifyManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    }

    /**
     * The Handler is created while the service is being constructed, so it is bound to that
     * thread's looper and the timeout runnable runs there.
     */
    private Handler handler = new Handler();

    // Fails the whole process if it has not finished in time
    private Runnable runnable = new Runnable() {
        @Override
        public void run() {
            processFailed("Error Code 4");
        }
    };

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The receiver stays registered until one of closeService, processFailed or processQuit
        // unregisters it. Each of them catches the IllegalArgumentException thrown when it is
        // already unregistered.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.fortysevendeg.ninecardslauncher.context_is_not_activity");
        intentFilter.addAction("com.fortysevendeg.ninecardslauncher.preload_apps_loaded");
        intentFilter.addAction("com.fortysevendeg.ninecardslauncher.preload_load_categories");
        intentFilter.addAction("com.fortysevendeg.ninecardslauncher.preload_failed");
        intentFilter.addAction(INTENT_FILTER_QUIT_PROCESS);
        registerReceiver(broadcastReceiver, intentFilter);

        // 5 * 60 * 1000 = 300000 ms. Every end path removes this callback, so the timeout only
        // fires if no end path is reached first.
        handler.postDelayed(runnable, 5 * 60 * 1000);

        updateStatus(getApplicationContext(), STATUS_RUNNING);

        // A null intent, or one without the extra, leaves deviceId null and selects the my-device
        // path.
        deviceId = intent != null && intent.hasExtra(KEY_DEVICE) ? intent.getStringExtra(KEY_DEVICE) : null;
        
        // This builder is reused for every later progress update, so the working notification
        // keeps its title and tap target.
        builder = new NotificationCompat.Builder(this);
        Intent notificationIntent = new Intent(this, WizardActivity.class);
        String title = getString(R.string.workingNotificationTitle);
        // Progress starts indeterminate (0, 0, true) until the first changeTitles call sets a
        // determinate value.
        builder.setContentTitle(title)
            .setTicker(title)
            .setContentText(getString(R.string.loadingYourAppsMessage))
            .setSmallIcon(R.drawable.icon_notification_working)
            .setProgress(0, 0, true)
            .setContentIntent(PendingIntent.getActivity(this, AppUtils.getUniqueId(), notificationIntent, 0));

        // The notification must exist before startForeground can promote the service, which is why
        // it is built first.
        startForeground(NOTIFICATION_ID, builder.build());

        // Work continues asynchronously; its outcome comes back as the broadcasts registered
        // above.
        this.preloadManager.firstPreload();

        // The start mode is whatever Service's default returns.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Maps preload broadcasts to the next stage. Any action not handled here is ignored.
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("com.fortysevendeg.ninecardslauncher.context_is_not_activity")) {
                processFailed("Error Code 1");
            } else if (action.equals(INTENT_FILTER_QUIT_PROCESS)) {
                processQuit();
            } else if (action.equals("com.fortysevendeg.ninecardslauncher.preload_apps_loaded")) {
                // A preload_apps_loaded broadcast without the "successful" extra counts as
                // success.
                boolean s = true;
                if (intent.hasExtra("successful")) {
                    s = intent.getBooleanExtra("successful", true);
                }
                if (s) {
                    createConfiguration();
                } else {
                    processFailed("Error Code 2");
                }
            } else if (action.equals("com.fortysevendeg.ninecardslauncher.preload_load_categories")) {
                // Sets progress to 3 of 15.
                changeTitles(ESTIMATE_MAX_PROGRESS, 3, R.string.downloadingAppsInfoMessage);
            } else if (action.equals("com.fortysevendeg.ninecardslauncher.preload_failed")) {
                processFailed("Error Code 3");
            }
        }
    };


    /**
     * Sets progress to 2 of 15. Both branches fetch the same user config; they differ only in what
     * they check and which task they start.
     */
    private void createConfiguration() {
        changeTitles(ESTIMATE_MAX_PROGRESS, 2, R.string.loadingUserConfigMessage);

        if (TextUtils.isEmpty(deviceId)) {
            // On the my-device path the config is used only for geo info and themes. The task
            // builds collections from local categories, not from the config.
            persistenceService.userConfig(new UserAuthenticatedCallback<UserConfig>(getBaseContext()) {
                @Override
                public void onResponse(Response<UserConfig> user) {
                    super.onResponse(user);
                    if (user.getStatusCode() == 200 && user.getResult() != null) {
                        synchronizeGeoInfoAndThemes(user.getResult());
                        // The task is started only after the geo and theme sync has returned.
                        ExecutionUtils.execute(new CreateCollectionsFromMyDevice());
                    } else {
                        String error = "Error Code 5";
                        if (user.getError() != null && !TextUtils.isEmpty(user.getError().getMessage())) {
                            error += ": " + user.getError().getMessage();
                        }
                        processFailed(error);
                    }
                }
            });
        } else {
            persistenceService.userConfig(new UserAuthenticatedCallback<UserConfig>(getBaseContext()) {
                @Override
                public void onResponse(Response<UserConfig> user) {
                    super.onResponse(user);
                    // This branch also requires a non-null device list, since it searches that
                    // list.
                    if (user.getStatusCode() == 200 && user.getResult() != null && user.getResult().getDevices() != null) {
                        synchronizeGeoInfoAndThemes(user.getResult());
                        // The first device whose id equals deviceId is restored. If none matches,
                        // no task starts here, and only the five-minute timeout ends the process.
                        for (UserConfigDevice userConfigDevice : user.getResult().getDevices()) {
                            if (userConfigDevice.getDeviceId().equals(deviceId)) {
                                ExecutionUtils.execute(new CreateCollectionsFromDevice(userConfigDevice));
                                break;
                            }
                        }
                    } else {
                        String error = "Error Code 6";
                        if (user.getError() != null && !TextUtils.isEmpty(user.getError().getMessage())) {
                            error += ": " + user.getError().getMessage();
                        }
                        processFailed(error);
                    }
                }
            });
        }
    }

    /**
     * Updates three things at once: it broadcasts the title and progress, records the label as a
     * step, and refreshes the working notification. A resString of 0 leaves label null, so only
     * the progress changes; the restore task uses this for its per-collection ticks.
     */
    private void changeTitles(int max, int progress, int resString) {
        String label = null;
        if (resString > 0) {
            label = getString(resString);
        }
        Intent intent = new Intent();
        intent.setAction("com.fortysevendeg.ninecardslauncher.change_titles");
        intent.putExtra("__key_title__", label);
        intent.putExtra("__key_max_progress__", max);
        intent.putExtra("__key_progress__", progress);
        sendBroadcast(intent);
        if (!TextUtils.isEmpty(label)) {
            addStep(label);
            builder.setContentText(label);
        }
        builder.setProgress(max, progress, false);

        // SecurityException from notify is logged, not rethrown, so a progress update cannot abort
        // the calling stage.
        try {
            notifyManager.notify(NOTIFICATION_ID, builder.build());
        } catch (SecurityException se) {
            Crashlytics.logException(se);
        }
    }

    /**
     * Writes the home-morning, home-night and work locations as system "moment" rows, then syncs
     * themes. Everything sits inside one try block, so an exception at any point, such as a null
     * geo info, skips the rest, including synchronizeThemes, and is only logged.
     */
    private void synchronizeGeoInfoAndThemes(UserConfig userConfig) {
        Log.d("PreloadManager", "Synchronize GeoInfo And Themes");
        try {
            UserConfigUserLocation homeMorning = userConfig.getGeoInfo().getHomeMorning();
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
            if (homeMorning != null) {
                // Only the home-morning and work wifi names are saved to the default preferences,
                // under "home" and "work"; home-night has no preference entry.
                if (!TextUtils.isEmpty(homeMorning.getWifi())) {
                    Editor editor = sharedPreferences.edit();
                    editor.putString("home", homeMorning.getWifi());
                    editor.commit();
                }

                GeoInfoEntity geoInfoEntity = new GeoInfoEntity();

                geoInfoEntity.setConstrain("home_morning");
                geoInfoEntity.setLat(homeMorning.getLat());
                geoInfoEntity.setLng(homeMorning.getLng());
                geoInfoEntity.setWifi(homeMorning.getWifi());
                geoInfoEntity.setSystem(true);

                // Each time slot is serialized on its own and wrapped as a JSON array: two slots
                // give "[a,b]" and none gives "[]".
                List<String> ocurrenciesString = new ArrayList<String>();
                for (UserConfigTimeSlot userTimeSlot : homeMorning.getOccurrence()) {
                    ocurrenciesString.add(userTimeSlot.toJson());
                }
                geoInfoEntity.setOccurrence("[" + TextUtils.join(",", ocurrenciesString) + "]");

                // The restored row replaces the seeded one of the same moment.
                getContentResolver().delete(NineContentProvider.CONTENT_URI_MOMENT, GeoInfoEntity.CONSTRAIN + " = ?", new String[]{"home_morning"});
                geoInfoEntity.insert(getBaseContext());

            }

            // Same delete-then-insert as home_morning, keyed by "home_night".
            UserConfigUserLocation homeNight = userConfig.getGeoInfo().getHomeNight();
            if (homeNight != null) {
                GeoInfoEntity geoInfoEntity = new GeoInfoEntity();

                geoInfoEntity.setConstrain("home_night");
                geoInfoEntity.setLat(homeNight.getLat());
                geoInfoEntity.setLng(homeNight.getLng());
                geoInfoEntity.setWifi(homeNight.getWifi());
                geoInfoEntity.setSystem(true);

                List<String> ocurrenciesString = new ArrayList<String>();
                for (UserConfigTimeSlot userTimeSlot : homeNight.getOccurrence()) {
                    ocurrenciesString.add(userTimeSlot.toJson());
                }
                geoInfoEntity.setOccurrence("[" + TextUtils.join(",", ocurrenciesString) + "]");

                // Removing the existing "home_night" row first keeps one row per constraint after
                // the insert.
                getContentResolver().delete(NineContentProvider.CONTENT_URI_MOMENT, GeoInfoEntity.CONSTRAIN + " = ?", new String[]{"home_night"});
                geoInfoEntity.insert(getBaseContext());

            }

            UserConfigUserLocation work = userConfig.getGeoInfo().getWork();
            if (work != null) {
                // Saved under "work" so it sits beside the "home" wifi entry.
                if (!TextUtils.isEmpty(work.getWifi())) {
                    Editor editor = sharedPreferences.edit();
                    editor.putString("work", work.getWifi());
                    editor.commit();
                }

                GeoInfoEntity geoInfoEntity = new GeoInfoEntity();

                geoInfoEntity.setConstrain("work");
                geoInfoEntity.setLat(work.getLat());
                geoInfoEntity.setLng(work.getLng());
                geoInfoEntity.setWifi(work.getWifi());
                geoInfoEntity.setSystem(true);

                List<String> ocurrenciesString = new ArrayList<String>();
                for (UserConfigTimeSlot userTimeSlot : work.getOccurrence()) {
                    ocurrenciesString.add(userTimeSlot.toJson());
                }
                geoInfoEntity.setOccurrence("[" + TextUtils.join(",", ocurrenciesString) + "]");

                // Removing the existing "work" row first keeps one row per constraint after the
                // insert.
                getContentResolver().delete(NineContentProvider.CONTENT_URI_MOMENT, GeoInfoEntity.CONSTRAIN + " = ?", new String[]{"work"});
                geoInfoEntity.insert(getBaseContext());

            }

            // Runs last, so it only happens if all three location blocks completed without an
            // exception.
            this.launcherManager.synchronizeThemes(userConfig, null);
        } catch (Exception e) {
            Crashlytics.logException(e);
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

    /**
     * Static so other components can poll progress without a reference to the service. An unset
     * status reads as STATUS_STOPPED, so isStatus(ctx, STATUS_STOPPED) is true before the first
     * run.
     */
    public static boolean isStatus(Context context, String status) {
        SharedPreferences sharedPreference = context.getSharedPreferences(KEY_PREFERENCE, Context.MODE_PRIVATE);
        String currentStatus = sharedPreference.getString(KEY_STATUS, STATUS_STOPPED);
        return status.equals(currentStatus);
    }

    /**
     * commit() writes synchronously, so an isStatus call made right after this sees the new value.
     */
    public static void updateStatus(Context context, String status) {
        SharedPreferences sharedPreference = context.getSharedPreferences(KEY_PREFERENCE, Context.MODE_PRIVATE);
        Log.d("CreateCollectionService", "New status: " + status);
        Editor editor = sharedPreference.edit();
        editor.putString(KEY_STATUS, status);
        editor.commit();
    }

    /**
     * Builds one collection per fixed category, sorts them by fill, adds up to eight non-empty
     * ones, then adds the contacts and three moment collections. The progress bar advances through
     * each stage.
     */
    private class CreateCollectionsFromMyDevice extends SafeAsyncTask<Void, Void, Void> {

        private int maxProgress;

        @Override
        protected Void safeDoInBackground(Void... params) {
            // Sets progress to 4 of 15, the last estimated tick before the real maximum is known.
            changeTitles(ESTIMATE_MAX_PROGRESS, 4, R.string.loadingForMyDeviceMessage);
            Log.d(getClass().getName(), "START - ORGANIZING COLLECTIONS FROM MY DEVICE");
            addStep("My Device - Organizing collections");
            List<Collection> collections = new ArrayList<Collection>();
            // The order of these 27 calls matters only for ties, because the later sort is stable:
            // collections of equal size keep this order.
            collections.add(preloadManager.addCollection("GAME", 1));
            addStep("My Device - GAME added");
            collections.add(preloadManager.addCollection("BOOKS_AND_REFERENCE", 1));
            addStep("My Device - BOOKS_AND_REFERENCE added");
            collections.add(preloadManager.addCollection("BUSINESS", 1));
            addStep("My Device - BUSINESS added");
            collections.add(preloadManager.addCollection("COMICS", 1));
            addStep("My Device - COMICS added");
            collections.add(preloadManager.addCollection("COMMUNICATION", 1));
            addStep("My Device - COMMUNICATION added");
            collections.add(preloadManager.addCollection("EDUCATION", 1));
            addStep("My Device - EDUCATION added");
            collections.add(preloadManager.addCollection("ENTERTAINMENT", 1));
            addStep("My Device - ENTERTAINMENT added");
            collections.add(preloadManager.addCollection("FINANCE", 1));
            addStep("My Device - FINANCE added");
            collections.add(preloadManager.addCollection("HEALTH_AND_FITNESS", 1));
            addStep("My Device - HEALTH_AND_FITNESS added");
            collections.add(preloadManager.addCollection("LIBRARIES_AND_DEMO", 1));
            addStep("My Device - LIBRARIES_AND_DEMO added");
            collections.add(preloadManager.addCollection("LIFESTYLE", 1));
            addStep("My Device - LIFESTYLE added");
            collections.add(preloadManager.addCollection("APP_WALLPAPER", 1));
            addStep("My Device - APP_WALLPAPER added");
            collections.add(preloadManager.addCollection("MEDIA_AND_VIDEO", 1));
            addStep("My Device - MEDIA_AND_VIDEO added");
            collections.add(preloadManager.addCollection("MEDICAL", 1));
            addStep("My Device - MEDICAL added");
            collections.add(preloadManager.addCollection("MUSIC_AND_AUDIO", 1));
            addStep("My Device - MUSIC_AND_AUDIO added");
            collections.add(preloadManager.addCollection("NEWS_AND_MAGAZINES", 1));
            addStep("My Device - NEWS_AND_MAGAZINES added");
            collections.add(preloadManager.addCollection("PERSONALIZATION", 1));
            addStep("My Device - PERSONALIZATION added");
            collections.add(preloadManager.addCollection("PHOTOGRAPHY", 1));
            addStep("My Device - PHOTOGRAPHY added");
            collections.add(preloadManager.addCollection("PRODUCTIVITY", 1));
            addStep("My Device - PRODUCTIVITY added");
            collections.add(preloadManager.addCollection("SHOPPING", 1));
            addStep("My Device - SHOPPING added");
            collections.add(preloadManager.addCollection("SOCIAL", 1));
            addStep("My Device - SOCIAL added");
            collections.add(preloadManager.addCollection("SPORTS", 1));
            addStep("My Device - SPORTS added");
            collections.add(preloadManager.addCollection("TOOLS", 1));
            addStep("My Device - TOOLS added");
            collections.add(preloadManager.addCollection("TRANSPORTATION", 1));
            addStep("My Device - TRANSPORTATION added");
            collections.add(preloadManager.addCollection("TRAVEL_AND_LOCAL", 1));
            addStep("My Device - TRAVEL_AND_LOCAL added");
            collections.add(preloadManager.addCollection("WEATHER", 1));
            addStep("My Device - WEATHER added");
            collections.add(preloadManager.addCollection("APP_WIDGETS", 1));
            addStep("My Device - APP_WIDGETS added");

            int colectionsSize = collections.size();
            // With the 27 categories above: 6 + 27 + 5 = 38.
            maxProgress = MAX_PROGRESS + colectionsSize + DIFERENCE_LAST_ACTIONS_PROGRESS;

            Collections.sort(collections, new AppFilledFirst());
            addStep("My Device - Collections Created (" + colectionsSize + ")");

            int collectionsAdded = 0;
            for (int i = 0; i < colectionsSize; i++) {
                // The loop covers every index, but only indexes 0 to 7 are used. The sorted index
                // i is passed as the position unchanged, so a null or too-small entry among the
                // first eight is skipped without shifting the ones after it.
                if (i < MAX_CATEGORIES) {
                    Collection collection = collections.get(i);
                    if (collection != null && collection.size() >= MIN_APPS) {
                        launcherManager.addCollection(collection, i);
                        // Progress runs from i + 4, that is 4 to 11, on the 38-step bar.
                        builder.setProgress(maxProgress, i + 4, false);
                        notifyManager.notify(NOTIFICATION_ID, builder.build());
                        collectionsAdded++;
                    }
                }
            }
            addStep("My Device - Collections Added (" + collectionsAdded + ")");
            // Counts the trailing moment steps. Each one sets progress to maxProgress - (5 -
            // last), which gives 34, 35 and 36 after the contacts step's 33.
            int last = 0;

            preloadManager.addFavoritesContactsCollection(9);

            // 38 - 5 = 33 once the contacts collection is added.
            builder.setProgress(maxProgress, maxProgress - DIFERENCE_LAST_ACTIONS_PROGRESS, false);
            notifyManager.notify(NOTIFICATION_ID, builder.build());
            addStep("My Device - Contacts Added");

            last++;
            preloadManager.addMomentCollection(CollectionType.HOME_MORNING);

            builder.setProgress(maxProgress, maxProgress - (DIFERENCE_LAST_ACTIONS_PROGRESS - last), false);
            notifyManager.notify(NOTIFICATION_ID, builder.build());
            addStep("My Device - Home Added");

            last++;
            preloadManager.addMomentCollection(CollectionType.WORK);

            builder.setProgress(maxProgress, maxProgress - (DIFERENCE_LAST_ACTIONS_PROGRESS - last), false);
            notifyManager.notify(NOTIFICATION_ID, builder.build());
            addStep("My Device - Work Added");

            last++;
            preloadManager.addMomentCollection(CollectionType.HOME_NIGHT);

            builder.setProgress(maxProgress, maxProgress - (DIFERENCE_LAST_ACTIONS_PROGRESS - last), false);
            notifyManager.notify(NOTIFICATION_ID, builder.build());
            addStep("My Device - Night Added");

            Log.d(getClass().getName(), "END - ORGANIZING COLLECTIONS FROM MY DEVICE");

            return null;
        }

        @Override
        protected void onPostExecute(SafeAsyncTaskResult<Void, Exception> result) {
            super.onPostExecute(result);
            if (result.ok()) {
                addStep("My Device - Configuration Finished");
                synchronize = true;
                checkReferrer();
            } else {
                String error = "Error Code 7";
                if (result.getException() != null && !TextUtils.isEmpty(result.getException().getMessage())) {
                    error += ": " + result.getException().getMessage();
                }
                processFailed(error);
            }
        }

    }

    /**
     * Recreates each collection of the chosen saved device and returns the packages that came back
     * without an icon, so their icons can be fetched or drawn afterwards.
     */
    private class CreateCollectionsFromDevice extends SafeAsyncTask<Void, Void, List<String>> {

        private UserConfigDevice userConfigDevice;

        private int maxProgress;

        public CreateCollectionsFromDevice(UserConfigDevice userConfigDevice) {
            this.userConfigDevice = userConfigDevice;
        }

        @Override
        protected List<String> safeDoInBackground(Void... params) {
            changeTitles(ESTIMATE_MAX_PROGRESS, 4, R.string.loadingFromDeviceMessage);
            List<String> packageWithoutIcon = new ArrayList<String>();
            List<UserConfigCollection> collections = userConfigDevice.getCollections();
            int colectionsSize = collections.size();
            // With 5 collections, maxProgress = 6 + 5 = 11: the ticks run from 4 to 8, and the
            // bitmap stage shows 10.
            maxProgress = MAX_PROGRESS + colectionsSize;
            for (int i = 0; i < colectionsSize; i++) {
                UserConfigCollection userConfigCollection = collections.get(i);
                Date d1 = new Date();
                // Packages without icons are appended as returned, so a package reported by
                // several collections appears more than once.
                List<String> result = preloadManager.addCollection(userConfigCollection);
                packageWithoutIcon.addAll(result);
                Log.d("CreateCollectionsFromDeviceProfile", "END - ORGANIZING COLLECTIONS FROM OTHER DEVICE : category -> " + userConfigCollection.getCollectionType() + " : " + (new Date().getTime() - d1.getTime()) + " ms");
                // Passing 0 as the string resource changes only the progress, not the title or the
                // steps.
                changeTitles(maxProgress, i + 4, 0);
            }
            return packageWithoutIcon;
        }

        @Override
        protected void onPostExecute(SafeAsyncTaskResult<List<String>, Exception> result) {
            super.onPostExecute(result);
            if (result.ok()) {
                final List<String> packages = result.getResult();
                // With no missing icons, the remote lookup is skipped and the service goes
                // straight to saveAndCloseService.
                if (packages.size() > 0) {
                    changeTitles(maxProgress, maxProgress - 1, R.string.downloadingBitmapsMessage);
                    persistenceService.googlePlayPackages(packages, new UserAuthenticatedCallback<GooglePlayPackages>(getBaseContext()) {
                        @Override
                        public void onResponse(Response<GooglePlayPackages> googlePlayPackagesResponse) {
                            super.onResponse(googlePlayPackagesResponse);
                            if (googlePlayPackagesResponse.getStatusCode() == 200) {
                                // A null result or item list becomes an empty list, so every
                                // package then gets a drawn default bitmap.
                                List<GooglePlayPackage> items = googlePlayPackagesResponse.getResult() != null && googlePlayPackagesResponse.getResult().getItems() != null ?
                                        googlePlayPackagesResponse.getResult().getItems() :
                                        new ArrayList<GooglePlayPackage>();
                                ExecutionUtils.execute(new CreateBitmapsForPackages(userConfigDevice, packages, items));
                            } else {
                                String error = "Error Code 8";
                                if (googlePlayPackagesResponse.getError() != null && !TextUtils.isEmpty(googlePlayPackagesResponse.getError().getMessage())) {
                                    error += ": " + googlePlayPackagesResponse.getError().getMessage();
                                }
                                processFailed(error);
                            }
                        }
                    });
                } else {
                    saveAndCloseService(userConfigDevice);
                }
            } else {
                String error = "Error Code 9";
                if (result.getException() != null && !TextUtils.isEmpty(result.getException().getMessage())) {
                    error += ": " + result.getException().getMessage();
                }
                processFailed(error);
            }
        }
    }

    /**
     * For each package missing an icon, saves the icon URL from the lookup results or, if the
     * package is absent from them, a generated letter bitmap.
     */
    private class CreateBitmapsForPackages extends SafeAsyncTask<Void, Void, Void> {

        private UserConfigDevice userConfigDevice;

        private List<String> list;

        private List<GooglePlayPackage> apps;

        public CreateBitmapsForPackages(UserConfigDevice userConfigDevice, List<String> list, List<GooglePlayPackage> apps) {
            this.userConfigDevice = userConfigDevice;
            this.list = list;
            this.apps = apps;
        }

        @Override
        protected Void safeDoInBackground(Void... voids) {
            // Linear search of apps for each package, stopping at the first match.
            for (String packageName : list) {
                boolean found = false;
                for (GooglePlayPackage app : apps) {
                    if (packageName.equals(app.getApp().getPackageName())) {
                        found = true;
                        launcherManager.saveUrlToBitmap(packageName, app.getApp().getIcon());
                        break;
                    }
                }

                if (!found) {
                    // Uses the uppercased first character, so "com.example" gives "C"; a null or
                    // empty name falls back to "_".
                    String name = (packageName != null && packageName.length() > 0) ? packageName.substring(0, 1).toUpperCase() : "_";
                    launcherManager.saveBitmapDensity(packageName, launcherManager.createDefaultBitmap(name));
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(SafeAsyncTaskResult<Void, Exception> result) {
            super.onPostExecute(result);
            // Closes the service whether or not the background loop threw, so icon errors never
            // fail the process.
            saveAndCloseService(userConfigDevice);
        }
    }

    /**
     * Requests a sync only when the restored device is a different one. A null Android id leaves
     * the flag unchanged.
     */
    private void saveAndCloseService(UserConfigDevice userConfigDevice) {
        String idDevice = AppUtils.getAndroidId(getBaseContext());
        if (idDevice != null && !idDevice.equals(userConfigDevice.getDeviceId())) {
            synchronize = true;
        }

        checkReferrer();
    }

    /**
     * Same teardown as processFailed, but without the crash report or failure notification. The
     * status still becomes STATUS_FAILED and the failure broadcast is still sent.
     */
    private void processQuit() {
        try {
            if (handler != null && runnable != null) {
                handler.removeCallbacks(runnable);
            }
        } catch (Exception e) {
            Crashlytics.logException(e);
        }
        // Wipes the partly built data before the status changes, so a later run starts from empty
        // tables.
        DBUtils.emptyAllTables(getContentResolver());
        DBUtils.execAllVersionsDB(getBaseContext());
        launcherManager.clear();
        try {
            unregisterReceiver(broadcastReceiver);
        } catch (IllegalArgumentException iae) {
            Crashlytics.logException(iae);
        }
        updateStatus(getApplicationContext(), STATUS_FAILED);
        sendBroadcast(new Intent("com.fortysevendeg.ninecardslauncher.create_collections_failed"));
        stopForeground(true);
        stopSelf();
    }

    /**
     * Ends the process with an error. It records the message as the final step, reports the whole
     * trail, shows the failure notification, wipes the data, unregisters the receiver, marks
     * STATUS_FAILED, broadcasts the failure and stops.
     */
    private void processFailed(String msg) {
        addStep(msg);
        // For example: "label A -> My Device - GAME added -> Error Code 7: msg".
        String text = TextUtils.join(" -> ", steps);
        Crashlytics.logException(new RuntimeException(text));

        try {
            if (handler != null && runnable != null) {
                handler.removeCallbacks(runnable);
            }
        } catch (Exception e) {
            Crashlytics.logException(e);
        }
        // The notification carries the full step trail, and it is shown before the data is wiped.
        failNotification(text);
        DBUtils.emptyAllTables(getContentResolver());
        DBUtils.execAllVersionsDB(getBaseContext());
        launcherManager.clear();
        try {
            unregisterReceiver(broadcastReceiver);
        } catch (IllegalArgumentException iae) {
            Crashlytics.logException(iae);
        }
        updateStatus(getApplicationContext(), STATUS_FAILED);
        sendBroadcast(new Intent("com.fortysevendeg.ninecardslauncher.create_collections_failed"));
        stopForeground(true);
        stopSelf();
    }

    private void failNotification(String text) {
        Intent notificationIntent = new Intent(getApplicationContext(), HelpActivity.class);
        notificationIntent.putExtra("message", text);
        // A unique request code stops a new PendingIntent from reusing an earlier one whose
        // "message" extra would be out of date.
        PendingIntent contentIntent = PendingIntent.getActivity(getApplicationContext(), AppUtils.getUniqueId(), notificationIntent, 0);
        NotificationCompat.Builder taskBuilder = new NotificationCompat.Builder(getBaseContext());
        String title = getString(R.string.notificationCollectionFailedTitle);
        taskBuilder.setContentTitle(title)
            .setContentText(getString(R.string.notificationCollectionFailedMessage))
            .setTicker(title)
            .setContentIntent(contentIntent)
            .setSmallIcon(R.drawable.icon_notification_default)
            .setAutoCancel(true);
        notifyManager.notify(NOTIFICATION_ERROR_ID, taskBuilder.build());
    }

    /**
     * Handles a stored referrer before closing. If reading it throws, referrer stays null,
     * TextUtils.isEmpty treats that as empty, and the service closes straight away.
     */
    private void checkReferrer() {
        String referrer = null;
        try {
            referrer = getSharedPreferences("__nine_card_preferences__", Context.MODE_PRIVATE).getString("__google_play_referrer__", "");
        } catch (Exception e) {
            Crashlytics.logException(e);
        }
        if (TextUtils.isEmpty(referrer)) {
            closeService();
        } else {
            // The text after the two-character "f_" prefix is sent to checkpointJoinedBy. The
            // stored referrer is cleared only on a 200 response, but the service closes whatever
            // the outcome.
            if (referrer.startsWith("f_")) {
                addStep("Referrer - Searching");
                persistenceService.checkpointJoinedBy(referrer.substring(2), new UserAuthenticatedCallback<UserConfig>(getBaseContext()) {
                    @Override
                    public void onResponse(Response<UserConfig> webApiResponse) {
                        super.onResponse(webApiResponse);
                        if (webApiResponse.getStatusCode() == 200) {
                            try {
                                SharedPreferences sharedPreferences = CreateCollectionsService.this.getSharedPreferences("__nine_card_preferences__", Context.MODE_PRIVATE);
                                Editor editor = sharedPreferences.edit();
                                editor.putString("__google_play_referrer__", "");
                                editor.commit();
                            } catch (Exception e) {
                                Crashlytics.logException(e);
                            }
                        }
                        closeService();
                    }
                });
            } else {
                // A referrer without the "f_" prefix is cleared without any remote call.
                try {
                    SharedPreferences sharedPreferences = getSharedPreferences("__nine_card_preferences__", Context.MODE_PRIVATE);
                    Editor editor = sharedPreferences.edit();
                    editor.putString("__google_play_referrer__", "");
                    editor.commit();
                } catch (Exception e) {
                    Crashlytics.logException(e);
                }
                closeService();
            }
        }
    }

    /**
     * Successful end of every path. It cancels the timeout, unregisters the receiver, marks
     * STATUS_FINISHED, optionally starts SynchronizeService, broadcasts completion and stops the
     * foreground service.
     */
    private void closeService() {
        try {
            if (handler != null && runnable != null) {
                handler.removeCallbacks(runnable);
            }
        } catch (Exception e) {
            Crashlytics.logException(e);
        }
        try {
            unregisterReceiver(broadcastReceiver);
        } catch (IllegalArgumentException iae) {
            Crashlytics.logException(iae);
        }
        updateStatus(getApplicationContext(), STATUS_FINISHED);
        // Set by the my-device success path or by saveAndCloseService when the restored device id
        // differs from this device's.
        if (synchronize) {
            Intent intent = new Intent(getBaseContext(), SynchronizeService.class);
            intent.putExtra("__key_synchronize__", true);
            startService(intent);
        }
        sendBroadcast(new Intent("com.fortysevendeg.ninecardslauncher.create_collections"));
        stopForeground(true);
        stopSelf();
    }

}
