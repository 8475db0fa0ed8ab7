/*
 * Loads the device's launchable apps and its contacts on background tasks, keeps them in memory,
 * keeps a locally stored copy of the user's config, and builds launcher collections from that
 * data. LoadAppsTasks attaches cached store categories to each app. Packages still without a
 * category are sent to a remote service in loadCategories, whose reply is stored and ends in
 * finishCategories; that method broadcasts the outcome and answers waiting listeners.
 * LoadContactsTasks fills the contact list and answers one pending listener. The collection
 * builders read the cached apps, so the app load must have finished first, and they hand
 * collections to LauncherManager.
 */
package com.fortysevendeg.ninecardslauncher.utils;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.text.TextUtils;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.fortysevendeg.ninecardslauncher.R;
import com.fortysevendeg.ninecardslauncher.api.UserAuthenticatedCallback;
import com.fortysevendeg.ninecardslauncher.interfaces.Callback;
import com.fortysevendeg.ninecardslauncher.models.GooglePlaySimplePackage;
import com.fortysevendeg.ninecardslauncher.models.GooglePlaySimplePackages;
import com.fortysevendeg.ninecardslauncher.models.MomentConfig;
import com.fortysevendeg.ninecardslauncher.models.PreferredMomentsConfig;
import com.fortysevendeg.ninecardslauncher.models.UserConfig;
import com.fortysevendeg.ninecardslauncher.models.UserConfigCollection;
import com.fortysevendeg.ninecardslauncher.models.UserConfigCollectionItem;
import com.fortysevendeg.ninecardslauncher.models.UserConfigLocal;
import com.fortysevendeg.ninecardslauncher.providers.CacheCategoryEntity;
import com.fortysevendeg.ninecardslauncher.services.CacheService;
import com.fortysevendeg.ninecardslauncher.services.PersistenceNineCardServiceImpl;
import com.fortysevendeg.ninecardslauncher.utils.objects.Collection;
import com.fortysevendeg.ninecardslauncher.utils.objects.ContactLauncherItem;
import com.fortysevendeg.ninecardslauncher.utils.objects.LauncherItem;
import com.fortysevendeg.ninecardslauncher.utils.types.CardType;
import com.fortysevendeg.ninecardslauncher.utils.types.CollectionType;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;

import ly.apps.android.rest.client.Response;
import ly.apps.android.rest.utils.ExecutionUtils;
import ly.apps.api.services.UserService;
import ly.apps.api.services.persistence.PersistenceService;
import ly.apps.api.utils.FileUtils;

@Singleton
public class PreloadManager {

    /**
     * Preferences key holding the epoch-millisecond time of the last local user config check, read
     * by loadUserConfig to decide whether the stored copy is stale.
     */
    private static final String KEY_LAST_USER_LOCAL_SYNCHRONIZE = "__synchronize_last_user_local__";

    /**
     * Name of the file under the app's files directory where the serialized UserConfigLocal is
     * read and written.
     */
    public static final String FILENAME_USER_CONFIG_LOCAL = "__user_config_local__";

    /**
     * Upper bound on items for moment, category and favourite-contact collections; the builders
     * below stop adding once a list reaches it.
     */
    private static final int MAX_MOMENTS_ITEMS = 9;

    /**
     * Holds the application context rather than the one passed in, so a shorter-lived context is
     * not kept by this singleton.
     */
    private Context context;

    LauncherManager launcherManager;

    PersistenceService persistenceService;

    FileUtils fileUtils;

    private UserService userService;

    CacheService cacheService;

    private SharedPreferences preferences;

    private PackageManager packageManager;

    /**
     * Null until LoadAppsTasks delivers its first result; readers such as getApp and
     * getAppsByCategory expect it to be loaded.
     */
    private List<LauncherItem> apps;

    /**
     * Set when an app load starts and cleared by finishCategories or by a failed task, so loadApps
     * and reloadApps don't start a second load while one runs.
     */
    private boolean loadingApps;

    /**
     * Null until LoadContactsTasks finishes; sorted case-insensitively by display name.
     */
    private List<ContactLauncherItem> contacts;

    /**
     * Guards loadContacts against starting a second contact load; reset in
     * LoadContactsTasks.onPostExecute.
     */
    private boolean loadingContacts;

    // Every caller that asks while the apps are loading is answered when they are loaded
    private List<PreloadAppsListener> preloadAppsListeners = new ArrayList<PreloadAppsListener>();

    /**
     * The one caller waiting on reloadApps; a later reloadApps call replaces it, and
     * finishCategories clears it after notifying.
     */
    private PreloadAppsListener preloadReloadAppsListener;

    /**
     * Only one caller can wait for contacts; a second getContacts call before loading finishes
     * replaces the first listener.
     */
    private PreloadContactsListener preloadContactsListener;

    private UserConfigLocal userConfigLocal;

    /**
     * Moment settings read once at construction; getAppsForMoment and addMomentCollection take
     * their preferred packages and categories from it.
     */
    private PreferredMomentsConfig preferredMomentsConfig;

    @Inject
    public PreloadManager(Context context, LauncherManager launcherManager, PersistenceService persistenceService,
                          UserService userService, FileUtils fileUtils, CacheService cacheService) {
        // Keeps the application context so this singleton does not hold on to an Activity.
        this.context = context.getApplicationContext();
        this.launcherManager = launcherManager;
        this.persistenceService = persistenceService;
        this.fileUtils = fileUtils;
        this.userService = userService;
        this.cacheService = cacheService;

        this.preferences = context.getSharedPreferences("__nine_card_preferences__", Context
                .MODE_PRIVATE);
        this.packageManager = context.getPackageManager();
        // Read once here, so later changes to the moments config are not seen by this instance.
        this.preferredMomentsConfig = AppUtils.getPreferredMomentsConfig(context);

        // Preloading only starts when a user entity exists; otherwise a caller must later run
        // preload or firstPreload.
        if (userService.getUserEntity() != null) {
            preload();
        }
    }

    /**
     * Starts the app and contact loads, then defers the user config check to a later message on
     * this thread's Looper. The Handler is built with no Looper, so this must run on a thread that
     * has one, such as the main thread.
     */
    public void preload() {
        loadApps();
        loadContacts();
        // Posting makes the disk read and possible network request in loadUserConfig run after the
        // current message, for example after the constructor has returned.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                loadUserConfig(null);
            }
        });
    }

    /**
     * Runs an app load directly; unlike loadApps it neither checks nor sets loadingApps before
     * starting, though finishCategories still clears the flag when it ends.
     */
    public void firstPreload() {
        new LoadAppsTasks().execute();
    }

    /* User config local */

    private void loadUserConfig(final Callback callback) {
        // Reads the stored UserConfigLocal from disk and refreshes it from the server when there
        // is no stored copy or the last check is more than four hours old. The callback gets the
        // config either right away, when the stored copy is used, or after a successful refresh.
        File file = new File(context.getFilesDir(), FILENAME_USER_CONFIG_LOCAL);
        userConfigLocal = (UserConfigLocal) this.fileUtils.loadSerializableObjectFromDisk(file);

        // A missing file (null result) always forces a refresh.
        boolean saveUserLocal = userConfigLocal == null;

        if (!saveUserLocal) {
            Calendar last = Calendar.getInstance();
            // Worked example: last check at 08:00, now 13:00, so now minus four hours is 09:00;
            // 08:00 is before 09:00, so the copy is stale and is refreshed. With no stored time
            // the default is the current time, which is never before now minus four hours.
            last.setTimeInMillis(getLastSynchronizeUserLocal());
            Calendar now = Calendar.getInstance();
            now.add(Calendar.HOUR, -4);

            if (last.before(now)) {
                saveUserLocal = true;
            }
        }

        // The check time is written before the request is sent, so the next four-hour window
        // starts now whether or not the refresh succeeds.
        setLastSynchronizeUserLocal(Calendar.getInstance().getTimeInMillis());
        if (saveUserLocal) {
            saveUserConfigLocal(callback);
        } else if (callback != null) callback.onCallback(userConfigLocal);
    }


    /**
     * Asks the server for the user config through the persistence service, which must be a
     * PersistenceNineCardServiceImpl because of the cast. Only a 200 status with a non-null result
     * replaces the local copy and calls the callback; any other response leaves the stored copy
     * unchanged and does not call the callback.
     */
    public void saveUserConfigLocal(final Callback callback) {
        ((PersistenceNineCardServiceImpl) this.persistenceService).userConfig(new
                                                                                      UserAuthenticatedCallback<UserConfig>(context) {

                                                                                          @Override
                                                                                          public void onResponse(Response<UserConfig> response) {
                                                                                              // The superclass handling runs first, before the
                                                                                              // status is checked.
                                                                                              super.onResponse(response);
                                                                                              if (response.getStatusCode() == 200 && response.getResult() != null) {
                                                                                                  UserConfig userConfig = response.getResult();
                                                                                                  saveUserConfigLocal(userConfig);
                                                                                                  if (callback != null)
                                                                                                      callback.onCallback(userConfigLocal);
                                                                                              }
                                                                                          }
                                                                                      }
        );
    }

    /**
     * Returns the in-memory copy without loading it; null until loadUserConfig or
     * saveUserConfigLocal has filled it.
     */
    public UserConfigLocal getUserConfigLocal() {
        return userConfigLocal;
    }

    /**
     * When a config is cached the callback is called at once, so it must not be null then;
     * otherwise loading goes through loadUserConfig, which may call it later or not at all.
     */
    public void getUserConfigLocal(final Callback callback) {
        if (userConfigLocal == null) loadUserConfig(callback);
        else {
            callback.onCallback(userConfigLocal);
        }
    }

    /**
     * Copies id, email, email-campaign flag, Plus profile and status into a new UserConfigLocal,
     * then replaces both the in-memory copy and the file on disk. A null config changes nothing.
     */
    public void saveUserConfigLocal(UserConfig userConfig) {
        if (userConfig != null) {
            this.userConfigLocal = new UserConfigLocal();
            this.userConfigLocal.setId(userConfig.getId());
            this.userConfigLocal.setEmail(userConfig.getEmail());
            this.userConfigLocal.setEmailCampaigns(userConfig.isEmailCampaigns());
            this.userConfigLocal.setPlusProfile(userConfig.getPlusProfile());
            this.userConfigLocal.setStatus(userConfig.getStatus());

            File file = new File(context.getFilesDir(), FILENAME_USER_CONFIG_LOCAL);
            this.fileUtils.saveSerializableObjectToDisk(userConfigLocal, file);
        }
    }

    public void setLastSynchronizeUserLocal(long last) {
        SharedPreferences.Editor editor = this.preferences.edit();

        editor.putLong(KEY_LAST_USER_LOCAL_SYNCHRONIZE, last);

        // commit writes the preferences synchronously, so the new time is stored before
        // loadUserConfig goes on.
        editor.commit();
    }

    /**
     * Falls back to the current time when nothing is stored yet, which makes loadUserConfig treat
     * the stored copy as fresh.
     */
    public long getLastSynchronizeUserLocal() {
        return this.preferences.getLong(KEY_LAST_USER_LOCAL_SYNCHRONIZE, Calendar.getInstance()
                .getTimeInMillis());
    }

    /* Apps */

    private void loadApps() {
        // Starts a load only when no apps are cached and none is running, so repeated calls share
        // one load.
        if (apps == null && !loadingApps) {
            loadingApps = true;
            ExecutionUtils.execute(new LoadAppsTasks());
        }
    }

    /**
     * Reloads even when apps are already cached. If a load is already running, the listener is
     * still stored and is answered when that load ends in finishCategories.
     */
    public void reloadApps(PreloadAppsListener preloadAppsListener) {
        preloadReloadAppsListener = preloadAppsListener;
        if (!loadingApps) {
            loadingApps = true;
            ExecutionUtils.execute(new LoadAppsTasks());
        }
    }

    /* Contacts */

    public void loadContacts() {
        // Loads contacts only once: nothing happens when a list is cached or a load is in
        // progress.
        if (contacts == null && !loadingContacts) {
            loadingContacts = true;
            ExecutionUtils.execute(new LoadContactsTasks());
        }
    }

    public List<LauncherItem> getApps() {
        return apps;
    }

    /**
     * Case-insensitive substring match on titles; search must not be null. Before apps are loaded
     * the result is an empty list.
     */
    public List<LauncherItem> getApps(String search) {
        List<LauncherItem> items = new ArrayList<LauncherItem>();
        search = search.toLowerCase();
        if (apps != null) {
            for (LauncherItem app : apps) {
                if (app.getTitle().toLowerCase().contains(search)) items.add(app);
            }
        }
        return items;
    }

    /**
     * Answers at once with success true when apps are cached; otherwise queues the listener, which
     * finishCategories answers and removes once the load ends.
     */
    public void getApps(PreloadAppsListener preloadAppsListener) {
        if (apps != null) {
            preloadAppsListener.onTaskFinished(getApps(), true);
        } else {
            this.preloadAppsListeners.add(preloadAppsListener);
        }
    }

    /**
     * Answers at once when contacts are cached; otherwise stores the listener in the single slot
     * that LoadContactsTasks notifies and then clears.
     */
    public void getContacts(PreloadContactsListener preloadContactsListener) {
        if (contacts != null) {
            preloadContactsListener.onTaskFinished(contacts);
        } else {
            this.preloadContactsListener = preloadContactsListener;
        }
    }

    /**
     * Returns the starred contacts in the cached order; empty before contacts are loaded.
     */
    public List<ContactLauncherItem> getFavoriteContacts() {
        List<ContactLauncherItem> contactLauncherItems = new ArrayList<ContactLauncherItem>();
        if (contacts != null) {
            for (int i = 0, j = this.contacts.size(); i < j; i++) {
                if (this.contacts.get(i).isFavorite()) {
                    contactLauncherItems.add(this.contacts.get(i));
                }
            }
        }
        return contactLauncherItems;
    }


    /**
     * Returns the first cached app with an exact package name match, or null when none matches;
     * apps must already be loaded.
     */
    public LauncherItem getApp(String packageName) {
        LauncherItem app = null;
        for (int i = 0, j = this.apps.size(); i < j; i++) {
            if (this.apps.get(i).getPackageName().equals(packageName)) {
                app = this.apps.get(i);
                break;
            }
        }
        return app;
    }

    /**
     * True when the FLAG_SYSTEM bit is set; FLAG_SYSTEM is the lowest bit, so masking gives 1
     * exactly in that case.
     */
    private boolean isSystemPackage(ApplicationInfo applicationInfo) {
        return ((applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 1) ? true : false;
    }

    /**
     * True only when the package has a launch intent and the application is enabled.
     */
    private boolean hasIntentLauncher(ApplicationInfo content) {
        return packageManager.getLaunchIntentForPackage(content.packageName) != null && content
                .enabled;
    }

    /**
     * Sends the packages that have no category to the remote store lookup and, on reply, stores
     * each result in the category cache and on the matching in-memory app. It needs a user entity;
     * without one only the failure broadcast is sent and finishCategories is not called.
     */
    private void loadCategories(List<String> packageNames) {
        context.sendBroadcast(new Intent("com.fortysevendeg.ninecardslauncher.preload_load_categories"));
        Log.d("PreloadManager", "Search Google Play Packages. Searching " + packageNames.size()
                + " apps");
        // The lookup needs an authenticated user, so both the user service and its entity are
        // checked before the request.
        if ((userService != null && userService.getUserEntity() != null)) {
            ((PersistenceNineCardServiceImpl) persistenceService).googlePlaySimplePackages
                    (packageNames, new UserAuthenticatedCallback<GooglePlaySimplePackages>
                            (context) {
                        @Override
                        public void onResponse(Response<GooglePlaySimplePackages> response) {
                            super.onResponse(response);
                            Date start = new Date();
                            if (response.getStatusCode() == 200) {
                                GooglePlaySimplePackages packages = response.getResult();
                                if (packages != null && packages.getItems() != null) {
                                    Log.d("PreloadManager", "Packages Found: " + response.getResult()
                                            .getItems().size());
                                    for (int i = 0, j = packages.getItems().size(); i < j; i++) {
                                        GooglePlaySimplePackage googlePlayPackage = packages
                                                .getItems().get(i);
                                        // Category choice: an app type of GAME always gives GAME;
                                        // otherwise a non-empty store category is used; otherwise
                                        // MISC. For example type APPLICATION with an empty
                                        // category is stored as MISC.
                                        String category = "MISC";
                                        if (googlePlayPackage.getAppType().equals("GAME")) {
                                            category = "GAME";
                                        } else if (!TextUtils.isEmpty(googlePlayPackage
                                                .getAppCategory())) {
                                            category = googlePlayPackage.getAppCategory();
                                        }
                                        int ratingsCount = googlePlayPackage.getRatingCount();
                                        int commentCount = googlePlayPackage.getCommentCount();

                                        // A star rating of exactly 0 is stored as 2, so unrated
                                        // apps don't rank as the worst.
                                        double starRating = googlePlayPackage.getStarRating() != 0 ?
                                                googlePlayPackage.getStarRating() : 2;
                                        saveCategory(googlePlayPackage.getPackageName(), category,
                                                googlePlayPackage.getNumDownloads(), starRating,
                                                ratingsCount, commentCount);
                                    }
                                    // Packages the service reports as errors are stored in the
                                    // cache service, so onPostExecute skips them on later loads
                                    // instead of asking again.
                                    if ((packages.getErrors() != null)) {
                                        for (String packageError : packages.getErrors()) {
                                            cacheService.putErrorPackageName(packageError);
                                        }
                                    }
                                }
                            }
                            // Runs for every server response, including non-200 ones, so waiting
                            // listeners are always answered once the request returns; success is
                            // true only for status 200.
                            finishCategories(response.getStatusCode() == 200);
                            Date end = new Date();
                            Log.d("PreloadManager", "END (Categorizing apps) -> " + (end.getTime()
                                    - start.getTime()) + "ms");
                        }
                    }
                    );
        } else {
            this.context.sendBroadcast(new Intent("com.fortysevendeg.ninecardslauncher.preload_failed"));
        }
    }

    /**
     * Picks a colour index for a new collection from the current collection count, wrapping so it
     * stays within 0 to 8. For example 4 collections give 4, 9 give 0 and 11 give 2.
     */
    public int nextPositionCollection() {
        int nextPosition = launcherManager.getCollectionsCount();
        if (nextPosition >= 9) {
            nextPosition = launcherManager.getCollectionsCount() % 9;
        }
        return nextPosition;
    }

    /**
     * Inserts the category data into the cache and updates the first in-memory app with that
     * package. Only category, downloads and star rating are copied to the app; ratings and comment
     * counts go only to the cache.
     */
    private void saveCategory(String packageName, String category, String numDownloads, double
            starRating, int ratingsCount, int commentCount) {
        CacheCategoryEntity cacheCategoryEntity = new CacheCategoryEntity();
        cacheCategoryEntity.setPackageName(packageName);
        cacheCategoryEntity.setCategory(category);
        cacheCategoryEntity.setNumDownloads(numDownloads);
        cacheCategoryEntity.setStarRating(starRating);
        cacheCategoryEntity.setRatingCount(ratingsCount);
        cacheCategoryEntity.setCommentCount(commentCount);
        cacheCategoryEntity.insert(context);
        for (LauncherItem app : apps) {
            if (app.getPackageName().equals(packageName)) {
                app.setCategory(category);
                app.setNumDownloads(numDownloads);
                app.setStarRating(starRating);
                break;
            }
        }
    }

    /**
     * Ends an app load: broadcasts the apps-loaded action with the success flag, answers and
     * removes every queued listener, answers the one reload listener, and only then clears
     * loadingApps.
     */
    private void finishCategories(boolean successful) {
        Intent intent = new Intent("com.fortysevendeg.ninecardslauncher.preload_apps_loaded");
        intent.putExtra("successful", successful);
        context.sendBroadcast(intent);
        // Iterates over a copy because each listener is removed from the original list inside the
        // loop, which would otherwise fail on the next step of the iteration.
        for (PreloadAppsListener preloadAppsListener : new ArrayList<PreloadAppsListener>(preloadAppsListeners)) {
            preloadAppsListeners.remove(preloadAppsListener);
            preloadAppsListener.onTaskFinished(getApps(), successful);
        }
        if (preloadReloadAppsListener != null) {
            preloadReloadAppsListener.onTaskFinished(getApps(), successful);
            preloadReloadAppsListener = null;
        }
        // Cleared last, so any loadApps or reloadApps call made from a listener above still sees
        // the load as running.
        loadingApps = false;
    }

    /**
     * Returns at most cardsLeft of the category's apps, highest MF index first. For example 5
     * matches with cardsLeft 3 give the top 3; a cardsLeft of 0 or less gives an empty list.
     */
    public List<LauncherItem> getAppsByCategory(String category, int cardsLeft) {
        List<LauncherItem> newCardsItems = new ArrayList<LauncherItem>();
        List<LauncherItem> cardsItems = getAppsByCategory(category);
        for (int i = 0; i < cardsItems.size() && i < cardsLeft; i++) {
            newCardsItems.add(cardsItems.get(i));
        }
        return newCardsItems;
    }

    /**
     * Collects the apps whose category equals the given one and sorts them by MF index, highest
     * first. Apps must be loaded; apps with a null category never match because the comparison
     * starts from category.
     */
    public List<LauncherItem> getAppsByCategory(String category) {
        List<LauncherItem> items = new ArrayList<LauncherItem>();

        for (LauncherItem item : getApps()) {
            if (category.equals(item.getCategory())) {
                items.add(item);
            }
        }

        Collections.sort(items, new SortItemByMFIndex());

        return items;
    }

    /**
     * Orders by MF index descending because o2 is compared to o1; for example indices 0.3 and 0.8
     * sort as 0.8, 0.3.
     */
    class SortItemByMFIndex implements Comparator<LauncherItem> {
        @Override
        public int compare(LauncherItem o1, LauncherItem o2) {
            return Double.compare(o2.getMFIndex(), o1.getMFIndex());
        }
    }

    /**
     * False when apps are not loaded yet or no app has exactly this category.
     */
    public boolean categoryContainsApps(String category) {
        boolean contains = false;
        if (apps != null) {
            for (LauncherItem app : apps) {
                if (app.getCategory() != null && app.getCategory().equals(category)) {
                    contains = true;
                    break;
                }
            }
        }
        return contains;
    }

    /**
     * Rebuilds one collection from a stored user config, turning each item that has intent
     * metadata into a LauncherItem, and registers it with LauncherManager. App and promoted cards
     * that can't be matched to an installed app get a placeholder whose package name is added to
     * the returned list, so the caller can fetch those icons.
     */
    public List<String> addCollection(UserConfigCollection userConfigCollection) {
        List<String> packagesWithoutIcon = new ArrayList<String>();
        Collection collection = new Collection();
        collection.setAppsCategory(userConfigCollection.getCategory());
        collection.setName(userConfigCollection.getName());
        collection.setThemedColorIndex(userConfigCollection.getThemedColorIndex());
        collection.setIcon(userConfigCollection.getIcon());
        collection.setType(CollectionType.convert(userConfigCollection.getCollectionType()));
        collection.setSharedCollectionId(userConfigCollection.getSharedCollectionId());
        collection.setOriginalSharedCollectionId(userConfigCollection.getOriginalSharedCollectionId());
        // A null item list is treated as empty, so the collection is still registered with no
        // cards.
        int size = userConfigCollection.getItems() != null ? userConfigCollection.getItems().size() : 0;
        // The phone and email cursors are opened on first need and shared by every later item of
        // the same kind; both are closed after the loop.
        Cursor cPhone = null;
        Cursor cMail = null;
        for (int j = 0; j < size; j++) {
            UserConfigCollectionItem item = userConfigCollection.getItems().get(j);
            NineCardIntent nineCardIntent = item.getMetadata();
            // Items without metadata are skipped and add nothing to the collection.
            if (nineCardIntent != null) {
                LauncherItem launcherItemAux = null;
                String packageName = null;
                CardType type = CardType.convert(item.getItemType());

                if (type.equals(CardType.APP) || type.equals(CardType.RECOMMENDED_APP)) {
                    if (nineCardIntent.getIntentExtras() != null && nineCardIntent.getIntentExtras()
                            .containsKey("package_name"))
                        packageName = (String) nineCardIntent.getIntentExtras().get("package_name");

                    // An app card counts as installed only when its intent resolves to an activity
                    // and createApp reports it as a plain APP; otherwise the fallback below turns
                    // it into a recommended app.
                    Intent intent = NineCardIntent.getAppNineCardIntent(context, nineCardIntent);
                    if (intent != null) {
                        ResolveInfo resolveInfo = packageManager.resolveActivity(intent, 0);
                        if (resolveInfo != null) {
                            LauncherItem aux = launcherManager.createApp(resolveInfo);
                            if (aux.getType().equals(CardType.APP)) launcherItemAux = aux;
                        }
                    }
                } else if (type.equals(CardType.PROMOTED_APP)) {
                    if (nineCardIntent.getIntentExtras() != null && nineCardIntent.getIntentExtras()
                            .containsKey("package_name"))
                        packageName = (String) nineCardIntent.getIntentExtras().get("package_name");
                } else if (type.equals(CardType.PHONE) || type.equals(CardType.SMS)) {
                    if (cPhone == null) cPhone = context.getContentResolver().query(Phone
                            .CONTENT_URI, new String[]{Phone.CONTACT_ID, Phone.NUMBER, Phone
                                    .DISPLAY_NAME}, null, null, null);
                    if (nineCardIntent.getIntentExtras() != null && nineCardIntent.getIntentExtras()
                            .containsKey("tel")) {
                        String phoneNumber = (String) nineCardIntent.getIntentExtras().get("tel");
                        if (cPhone != null && phoneNumber != null) {
                            // Rewind so the first row is checked too
                            cPhone.moveToPosition(-1);
                            while (cPhone.moveToNext()) {
                                String auxPhoneNumber = cPhone.getString(cPhone
                                        .getColumnIndex(Phone.NUMBER));
                                // Phone numbers must match exactly as stored, with no
                                // normalisation, so a number saved with different spacing or
                                // prefix is not found and the fallback card is used instead.
                                if (phoneNumber.equals(auxPhoneNumber)) {
                                    if (type.equals(CardType.PHONE)) {
                                        launcherItemAux = launcherManager.createPhone(cPhone);
                                    } else if (type.equals(CardType.SMS)) {
                                        launcherItemAux = launcherManager.createSMS(cPhone);
                                    }
                                    break;
                                }
                            }
                        }
                    }
                } else if (type.equals(CardType.EMAIL)) {
                    if (cMail == null) cMail = context.getContentResolver().query(Email
                            .CONTENT_URI, new String[]{Email.CONTACT_ID, Email.ADDRESS, Email
                                    .DISPLAY_NAME}, null, null, null);
                    String mail = null;
                    if (nineCardIntent.getIntentExtras() != null && nineCardIntent.getIntentExtras()
                            .containsKey("email"))
                        mail = (String) nineCardIntent.getIntentExtras().get("email");
                    if (cMail != null && mail != null) {
                        // Rewind so the first row is checked too
                        cMail.moveToPosition(-1);
                        while (cMail.moveToNext()) {
                            String auxMailAddress = cMail.getString(cMail.getColumnIndex(Email
                                    .ADDRESS));
                            // Email addresses are compared ignoring case, unlike phone numbers.
                            if (mail.equalsIgnoreCase(auxMailAddress)) {
                                launcherItemAux = launcherManager.createEmail(cMail);
                                break;
                            }
                        }
                    }
                } else if (type.equals(CardType.SHORTCUT)) {
                    launcherItemAux = new LauncherItem();
                    launcherItemAux.setTitle(item.getTitle());
                    launcherItemAux.setPackageName(packageName);
                    launcherItemAux.setIntent(nineCardIntent.toJson());
                    launcherItemAux.setType(type);
                    // The package and class used for the icon are read from extras of a copy made
                    // through a JSON round trip of the stored intent.
                    NineCardIntent ninecardIntent = NineCardIntent.fromJson(nineCardIntent.toJson());
                    String packageNameIntent = null;
                    String className = null;
                    if (ninecardIntent.getIntentExtras() != null) {
                        for (String key : ninecardIntent.getIntentExtras().keySet()) {
                            if ("package_name".equals(key))
                                packageNameIntent = (String) ninecardIntent.getIntentExtras().get(key);
                            if ("class_name".equals(key))
                                className = (String) ninecardIntent.getIntentExtras().get(key);
                        }
                    }
                    Bitmap bitmap = null;
                    if (packageNameIntent != null && className != null) {
                        try {
                            ComponentName componentName = new ComponentName(packageNameIntent, className);
                            Drawable drawable = packageManager.getActivityIcon(componentName);
                            if (drawable != null) {
                                // Draws the activity icon into a new ARGB_8888 bitmap the size of
                                // the drawable's intrinsic width and height; the bounds are set
                                // first so the whole icon fills the canvas.
                                bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth
                                        (), drawable.getIntrinsicHeight(), Bitmap
                                        .Config
                                        .ARGB_8888);
                                Canvas canvas = new Canvas(bitmap);
                                drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
                                drawable.draw(canvas);
                            }
                        } catch (PackageManager.NameNotFoundException e) {
                            // A missing package is logged and the bitmap stays null, and
                            // createBitmap is still called below with the title and that null
                            // bitmap.
                            Crashlytics.logException(e);
                        }
                    }
                    launcherItemAux.setImagePath(launcherManager.createBitmap(item.getTitle(), bitmap));
                }

                // Fallback for any card not built above. App and recommended cards become
                // RECOMMENDED_APP with the open-recommended action; promoted cards keep their
                // type. Both take an icon path from the package name and are reported as missing
                // an icon. Every other type gets a default image made from the title.
                if (launcherItemAux == null) {
                    launcherItemAux = new LauncherItem();
                    launcherItemAux.setTitle(item.getTitle());
                    launcherItemAux.setPackageName(packageName);
                    launcherItemAux.setIntent(nineCardIntent.toJson());
                    if (type.equals(CardType.APP) || type.equals(CardType.RECOMMENDED_APP)) {
                        launcherItemAux.setType(CardType.RECOMMENDED_APP);
                        nineCardIntent.setAction(NineCardIntent.OPEN_RECOMMENDED_APP);
                        launcherItemAux.setIntent(nineCardIntent.toJson());
                        launcherItemAux.setImagePath(launcherManager.getPath(packageName));
                        packagesWithoutIcon.add(packageName);
                    } else if (type.equals(CardType.PROMOTED_APP)) {
                        launcherItemAux.setType(CardType.PROMOTED_APP);
                        launcherItemAux.setImagePath(launcherManager.getPath(packageName));
                        packagesWithoutIcon.add(packageName);
                    } else {
                        launcherItemAux.setType(type);
                        launcherItemAux.setImagePath(launcherManager.createDefaultImage(item.getTitle()));
                    }
                }

                collection.add(launcherItemAux);

            }
        }

        if (cPhone != null) cPhone.close();

        if (cMail != null) cMail.close();

        // The collection is registered here, while the cursors are already closed.
        launcherManager.addCollection(collection);

        return packagesWithoutIcon;
    }

    /**
     * Looks up a string resource by name and returns its text; when no such resource exists
     * (identifier 0) the name itself is returned. For example "social" gives the localized text of
     * a string resource named social if there is one, otherwise "social".
     */
    public String getStringResource(String name) {
        String value = null;
        int idRes = context.getResources().getIdentifier(name, "string", context.getPackageName());
        if (idRes > 0) {
            value = context.getString(idRes);
        }
        return value != null ? value : name;
    }

    /* Collections generators */

    public Collection addCollection(String appCategoryName, int minApps) {
        Collection collection = new Collection();
        List<LauncherItem> items = getAppsByCategory(appCategoryName);
        if (items.size() >= minApps) {
            collection.setAppsCategory(appCategoryName);
            // The lower-cased category names both the string resource used as the title and the
            // icon.
            collection.setName(getStringResource(appCategoryName.toLowerCase()));
            collection.setThemedColorIndex(nextPositionCollection());
            collection.setIcon(appCategoryName.toLowerCase());
            collection.setType(CollectionType.APPS);
            for (int i = 0, j = items.size(); i < j && i < MAX_MOMENTS_ITEMS; i++) {
                collection.add(items.get(i));
            }
        }
        return collection;
    }

    /**
     * Builds a contacts collection from starred contacts that have a phone number, using the first
     * phone row of each, up to nine. It is registered only when it reaches minContacts; otherwise
     * it is dropped.
     */
    public void addFavoritesContactsCollection(int minContacts) {
        Collection collection = new Collection();
        collection.setName(context.getString(R.string.contacts));
        collection.setThemedColorIndex(nextPositionCollection());
        collection.setIcon("contacts");
        collection.setType(CollectionType.CONTACTS);

        Cursor phones = context.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI,
                null, null, null, null);

        // Stops as soon as nine contacts are in the collection, so later rows are never read.
        while (phones != null && collection.size() < MAX_MOMENTS_ITEMS && phones.moveToNext()) {

            String name = phones.getString(phones.getColumnIndex(ContactsContract.Contacts
                    .DISPLAY_NAME));
            String id = phones.getString(phones.getColumnIndex(ContactsContract.Contacts._ID));

            if (name != null) {

                String hasPhone = phones.getString(phones.getColumnIndex(ContactsContract
                        .Contacts.HAS_PHONE_NUMBER));
                String isFav = phones.getString(phones.getColumnIndex(ContactsContract.Contacts
                        .STARRED));
                // HAS_PHONE_NUMBER and STARRED are read as strings and must equal "1" for a
                // contact to be taken.
                if (hasPhone.equals("1") && isFav.equals("1")) {
                    // You know it has a number so now query it like this
                    Cursor phoneCursor = context.getContentResolver().query(Phone.CONTENT_URI,
                            null, Phone.CONTACT_ID + " = " + id, null, null);
                    if (phoneCursor != null && phoneCursor.moveToNext()) {
                        collection.add(launcherManager.createPhone(phoneCursor));
                    }
                    phoneCursor.close();
                }
            }
        }

        if (collection.size() >= minContacts) {
            launcherManager.addCollection(collection);
        }

        if (phones != null) phones.close();

    }

    /**
     * Registers an empty FREE collection with the given name and icon and the next colour index.
     */
    public void addFreeCollection(String name, String icon) {
        Collection collection = new Collection();
        collection.setType(CollectionType.FREE);
        collection.setName(name);
        collection.setThemedColorIndex(nextPositionCollection());
        collection.setIcon(icon);

        launcherManager.addCollection(collection);
    }

    /**
     * Linear scan for an exact package name match; false for an empty list.
     */
    private boolean isPackageInCollection(List<LauncherItem> items, String packageName) {
        boolean result = false;
        for (LauncherItem launcherItem : items) {
            if (launcherItem.getPackageName().equals(packageName)) {
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * Adds the moment's preferred packages in config order, skipping those not installed (getApp
     * returns null) and those already present, until nine items are reached. getApp needs the apps
     * to be loaded.
     */
    private void addMomentPreferredPackages(List<LauncherItem> items, MomentConfig moment) {
        if (items.size() < MAX_MOMENTS_ITEMS && moment != null && moment.getPreferred() != null
                && moment.getPreferred().size() > 0) {
            for (String app : moment.getPreferred()) {
                LauncherItem launcherItem = getApp(app);
                if (launcherItem != null && items.size() < MAX_MOMENTS_ITEMS &&
                        !isPackageInCollection(items, launcherItem.getPackageName())) {
                    items.add(launcherItem);
                }
            }
        }
    }

    /**
     * For each category in the moment config, takes that category's top N apps by MF index, N
     * being the entry's value, and adds those not already present until nine items are reached.
     * Categories are visited in the map's iteration order.
     */
    private void addMomentCategories(List<LauncherItem> items, MomentConfig moment) {
        if (items.size() < MAX_MOMENTS_ITEMS && moment != null && moment.getCategories() != null) {
            for (Map.Entry<String, Integer> category : moment.getCategories().entrySet()) {
                List<LauncherItem> cacheCategory = getAppsByCategory(category.getKey(), category.getValue());
                for (LauncherItem launcherItem : cacheCategory) {
                    if (!isPackageInCollection(items, launcherItem.getPackageName())
                            && items.size() < MAX_MOMENTS_ITEMS) {
                        items.add(launcherItem);
                    }
                }
            }
        }
    }

    /**
     * Returns only the preferred packages for the three known moments, without the category fill
     * done by addMomentCollection. Any other collection type gives an empty list.
     */
    public List<LauncherItem> getAppsForMoment(CollectionType moment) {
        List<LauncherItem> items = new ArrayList<LauncherItem>();
        MomentConfig momentConfig = null;

        if (moment.equals(CollectionType.HOME_MORNING)) {
            momentConfig = preferredMomentsConfig.getHomeMorning();
        } else if (moment.equals(CollectionType.WORK)) {
            momentConfig =  preferredMomentsConfig.getWork();
        } else if (moment.equals(CollectionType.HOME_NIGHT)) {
            momentConfig = preferredMomentsConfig.getHomeNight();
        }

        if (momentConfig != null) {
            addMomentPreferredPackages(items, momentConfig);
        }

        return items;
    }

    /**
     * Builds and registers a moment collection: preferred packages first, then category apps, up
     * to nine in total. Any type other than the three moments still gets registered, with no name,
     * icon or items.
     */
    public void addMomentCollection(CollectionType moment) {
        Collection collection = new Collection();
        collection.setType(moment);
        collection.setThemedColorIndex(nextPositionCollection());

        List<LauncherItem> items = new ArrayList<LauncherItem>();
        MomentConfig momentConfig = null;

        if (moment.equals(CollectionType.HOME_MORNING)) {
            collection.setName(context.getString(R.string.homeMorning));
            collection.setIcon("home");
            momentConfig = preferredMomentsConfig.getHomeMorning();
        } else if (moment.equals(CollectionType.WORK)) {
            collection.setName(context.getString(R.string.work));
            collection.setIcon("work");
            momentConfig =  preferredMomentsConfig.getWork();
        } else if (moment.equals(CollectionType.HOME_NIGHT)) {
            collection.setName(context.getString(R.string.homeNight));
            collection.setIcon("night");
            momentConfig = preferredMomentsConfig.getHomeNight();
        }

        if (momentConfig != null) {
            addMomentPreferredPackages(items, momentConfig);
            addMomentCategories(items, momentConfig);
        }

        // The final sort by MF index means the preferred-first order only decides which apps get
        // in, not the order they are shown in.
        Collections.sort(items, new SortItemByMFIndex());

        collection.setItems(items);

        launcherManager.addCollection(collection);
    }

    /**
     * Background load of every activity that answers the main launcher intent, each turned into a
     * LauncherItem with any cached category data attached. The result is handled on the main
     * thread in onPostExecute, which either fetches missing categories or ends the load right
     * away.
     */
    private class LoadAppsTasks extends SafeAsyncTask<Void, Void, List<LauncherItem>> {

        @Override
        protected List<LauncherItem> safeDoInBackground(Void... params) {
            List<LauncherItem> launcherItems = new ArrayList<LauncherItem>();
            if (packageManager == null) {
                packageManager = context.getPackageManager();
            }
            Date start = new Date();
            // Package names from the category cache, used to skip the inner search for packages
            // that have no cached entry.
            List<String> packagesCache = new ArrayList<String>();
            List<CacheCategoryEntity> cacheCategoryEntityList = CacheCategoryEntity.list(context
                    .getContentResolver(), null, null);
            for (int i = 0, j = cacheCategoryEntityList.size(); i < j; i++) {
                packagesCache.add(cacheCategoryEntityList.get(i).getPackageName());
            }

            Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
            mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);

            List<ResolveInfo> apps = packageManager.queryIntentActivities(mainIntent, 0);
            for (int i = 0, length = apps.size(); i < length; i++) {
                // An error on one activity is logged and that app is left out, so a single bad
                // entry doesn't stop the whole load.
                try {
                    ResolveInfo info = apps.get(i);
                    LauncherItem launcherItem = launcherManager.createApp(info);
                    String packageName = info.activityInfo.applicationInfo.packageName;
                    // Both contains and the inner loop scan the cache linearly, so the cost grows
                    // with apps times cached entries.
                    if (packagesCache.contains(packageName)) {
                        CacheCategoryEntity cacheCategoryEntity = null;
                        for (int j = 0, k = cacheCategoryEntityList.size(); j < k; j++) {
                            if (cacheCategoryEntityList.get(j).getPackageName().equals(packageName)) {
                                cacheCategoryEntity = cacheCategoryEntityList.get(j);
                                break;
                            }
                        }
                        if (cacheCategoryEntity != null) {
                            launcherItem.setCategory(cacheCategoryEntity.getCategory());
                            launcherItem.setNumDownloads(cacheCategoryEntity.getNumDownloads());
                            launcherItem.setStarRating(cacheCategoryEntity.getStarRating());
                            launcherItem.setRatingsCount(cacheCategoryEntity.getRatingCount());
                            launcherItem.setCommentCount(cacheCategoryEntity.getCommentCount());
                        }
                    }
                    launcherItems.add(launcherItem);
                } catch (Exception e) {
                    Crashlytics.logException(e);
                }
            }
            Date end = new Date();
            Log.d("PreloadManager", "END (Searching Apps) -> " + (end.getTime() - start.getTime()
            ) + "ms");
            return launcherItems;
        }

        @Override
        protected void onPostExecute(SafeAsyncTaskResult<List<LauncherItem>,
                Exception> result) {
            if (result.ok()) {
                Log.d("CreateCollectionService", "Result OK");
                // The list is published before categories are fetched, so getApps already returns
                // it while loadCategories runs.
                apps = result.getResult();

                List<String> packageNames = new ArrayList<String>();
                for (LauncherItem app : apps) {
                    // Only apps with no category that the service has not flagged as errors are
                    // sent to the lookup.
                    if (TextUtils.isEmpty(app.getCategory()) && !cacheService.hasErrorPackageName
                            (app.getPackageName())) {
                        packageNames.add(app.getPackageName());
                    }
                }
                if (packageNames.size() > 0) {
                    loadCategories(packageNames);
                } else {
                    // When every app already has a category or is flagged, no request is made and
                    // the load ends at once as successful.
                    finishCategories(true);
                }
            } else {
                // On failure the flag is reset and a failure broadcast is sent, but queued
                // listeners are not answered here.
                loadingApps = false;
                Log.d("CreateCollectionService", "Result Fail");
                context.sendBroadcast(new Intent("com.fortysevendeg.ninecardslauncher.preload_failed"));
            }
        }
    }

    /**
     * Background load of contacts that have a display name and either a phone number or at least
     * one email row, sorted by name. The result is stored on the main thread and given to the
     * single pending listener.
     */
    private class LoadContactsTasks extends AsyncTask<Void, Void, List<ContactLauncherItem>> {

        @Override
        protected List<ContactLauncherItem> doInBackground(Void... params) {
            long start = System.currentTimeMillis();
            List<ContactLauncherItem> contacts = new ArrayList<ContactLauncherItem>();
            Cursor cContacts = context.getContentResolver().query(Contacts.CONTENT_URI, new
                    String[]{Contacts.DISPLAY_NAME, ContactsContract.Contacts._ID, ContactsContract
                            .Contacts.HAS_PHONE_NUMBER, ContactsContract.Contacts.STARRED},
                    null, null, Contacts.DISPLAY_NAME);
            // Only contact ids are read from email rows, because the scan below just needs to know
            // whether a contact has any email.
            Cursor cMail = context.getContentResolver().query(Email.CONTENT_URI, new String[]{Email.CONTACT_ID}, null, null, null);

            while (cContacts != null && cContacts.moveToNext()) {
                String name = cContacts.getString(cContacts.getColumnIndex(Contacts.DISPLAY_NAME));
                // The Contact ID to match against the email rows
                long id = cContacts.getLong(cContacts.getColumnIndex(Contacts._ID));
                // Contacts with an empty or null display name are skipped.
                if (!TextUtils.isEmpty(name)) {
                    ContactLauncherItem contactLauncherItem = new ContactLauncherItem();
                    contactLauncherItem.setContactId(id);
                    contactLauncherItem.setTerm(name);
                    contactLauncherItem.setUriPhoto(launcherManager.getUriPhotoContact(name, id));
                    boolean created = false;

                    String hasPhone = cContacts.getString(cContacts.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER));
                    String isFav = cContacts.getString(cContacts.getColumnIndex(ContactsContract.Contacts.STARRED));
                    // STARRED must equal "1" for the contact to be marked favourite.
                    contactLauncherItem.setFavorite(isFav.equals("1"));

                    if (!"1".equals(hasPhone)) {
                        // Contacts without a phone scan the email cursor from the start, so this
                        // is one full pass per such contact.
                        while (cMail != null && cMail.moveToNext()) {
                            long idMail = cMail.getLong(cMail.getColumnIndex(Email.CONTACT_ID));
                            if (id == idMail) {
                                contactLauncherItem.setHasEmail(true);
                                created = true;
                                break;
                            }
                        }
                        // Rewind before the first row for the next contact
                        if (cMail != null) cMail.moveToPosition(-1);
                    } else {
                        contactLauncherItem.setHasPhone(true);
                        created = true;
                    }
                    // A contact with neither a phone number nor a matching email row is not added.
                    if (created) {
                        contacts.add(contactLauncherItem);
                    }
                }
            }
            if (cMail != null) cMail.close();

            if (cContacts != null) cContacts.close();
            Log.d("LoadContactTask", "BEFORE SORT: " + (System.currentTimeMillis() - start) +
                    "ms");
            // Sorted after both cursors are closed; see SortContactLauncherItem for the order.
            Collections.sort(contacts, new SortContactLauncherItem());
            Log.d("LoadContactTask", "END: " + (System.currentTimeMillis() - start) + "ms");
            return contacts;
        }

        @Override
        protected void onPostExecute(List<ContactLauncherItem> contacts) {
            // Runs on the main thread, so the list and the listener slot are set on the same
            // thread that getContacts reads them from.
            PreloadManager.this.contacts = contacts;
            if (preloadContactsListener != null) {
                preloadContactsListener.onTaskFinished(PreloadManager.this.contacts);
                preloadContactsListener = null;
            }
            loadingContacts = false;
        }
    }

    /**
     * Compares lower-cased names, so "bob" and "Alice" sort as Alice, bob.
     */
    class SortContactLauncherItem implements Comparator<ContactLauncherItem> {
        @Override
        public int compare(ContactLauncherItem o1, ContactLauncherItem o2) {
            return o1.getTerm().toLowerCase().compareTo(o2.getTerm().toLowerCase());
        }
    }

    /**
     * Called once with the loaded contact list, either right away or when a load ends.
     */
    public interface PreloadContactsListener {
        public void onTaskFinished(List<ContactLauncherItem> contacts);
    }

    /**
     * Called with the cached apps and whether the category lookup succeeded; success is true when
     * no lookup was needed.
     */
    public interface PreloadAppsListener {
        public void onTaskFinished(List<LauncherItem> apps, boolean success);
    }
}
