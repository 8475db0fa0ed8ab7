/*
 * Robolectric tests for the launcher's background paths: package, headset, boot, badge and push
 * broadcasts, alarms and started services, each checked by its effect on card rows, notifications,
 * alarms or started intents. setUp starts a stub backend, creates a Social collection at position
 * 0 and a Music one at position 1, then adds and signs in one account; tearDown stops the backend.
 * A test fires a broadcast or builds a service with Robolectric, lets queued work run through
 * Host.rest or waitFor, and reads the results back through the content resolver or the shadows of
 * the application and system services. startedService removes intents from the application's
 * started-service queue as it scans, so its calls must follow the order in which the services were
 * started.
 */
package com.fortysevendeg.ninecardslauncher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import com.fortysevendeg.ninecardslauncher.activities.AddItemsInCollectionReceiverActivity;
import com.fortysevendeg.ninecardslauncher.activities.MainActivity;
import com.fortysevendeg.ninecardslauncher.activities.NineCardsLauncherActivity;
import com.fortysevendeg.ninecardslauncher.api.UserAuthenticatedCallback;
import com.fortysevendeg.ninecardslauncher.models.GooglePlayApp;
import com.fortysevendeg.ninecardslauncher.models.GooglePlayPackage;
import com.fortysevendeg.ninecardslauncher.models.GooglePlayPackages;
import com.fortysevendeg.ninecardslauncher.models.SharedCollection;
import com.fortysevendeg.ninecardslauncher.models.UserConfig;
import com.fortysevendeg.ninecardslauncher.models.UserConfigCollection;
import com.fortysevendeg.ninecardslauncher.models.UserConfigDevice;
import com.fortysevendeg.ninecardslauncher.providers.CardEntity;
import com.fortysevendeg.ninecardslauncher.providers.CollectionEntity;
import com.fortysevendeg.ninecardslauncher.providers.NineContentProvider;
import com.fortysevendeg.ninecardslauncher.receivers.AppBroadcastReceiver;
import com.fortysevendeg.ninecardslauncher.services.AddItemsInCollectionService;
import com.fortysevendeg.ninecardslauncher.services.CreateCollectionRecommendationService;
import com.fortysevendeg.ninecardslauncher.services.CreateSharedCollectionService;
import com.fortysevendeg.ninecardslauncher.services.CreateSharedThemeService;
import com.fortysevendeg.ninecardslauncher.services.NewAppInstalledService;
import com.fortysevendeg.ninecardslauncher.services.PersistenceNineCardServiceImpl;
import com.fortysevendeg.ninecardslauncher.services.SaveThemeService;
import com.fortysevendeg.ninecardslauncher.services.SynchronizeService;
import com.fortysevendeg.ninecardslauncher.services.TouchDetectorService;
import com.fortysevendeg.ninecardslauncher.services.UpdateVersion49Service;
import com.fortysevendeg.ninecardslauncher.utils.NineCardIntent;
import com.fortysevendeg.ninecardslauncher.utils.PreloadManager;
import com.fortysevendeg.ninecardslauncher.utils.types.CardType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import ly.apps.android.rest.client.Response;
import ly.apps.api.analytics.AnalyticService;
import ly.apps.api.analytics.AppslyAnalyticsProvider;
import ly.apps.api.services.UserStatsService;
import roboguice.RoboGuice;
import stubs.backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BackgroundTest {

    /**
     * Stub server started fresh for each test and stopped in tearDown; the push test builds an
     * image URL on its base URL.
     */
    private BackendServer backend;

    private Context context;

    /**
     * Row id of the Music collection; the sync test takes musicId - 1 as Social's id, which holds
     * only if the two rows get consecutive ids in the order they are inserted in setUp.
     */
    private int musicId;

    @Before
    public void setUp() throws Exception {
        // Started first, so it runs for all of setUp and the test; tearDown stops it.
        backend = Host.startBackend();
        context = Host.context();
        // Social's id is not kept: the tests that need it read it back by position 0 or take it as
        // musicId - 1.
        collection(0, "Social", "SOCIAL");
        musicId = collection(1, "Music", "MUSIC_AND_AUDIO");
        Host.addGoogleAccount(Host.EMAIL);
        Host.signIn(Host.EMAIL);
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    /**
     * An installed app whose category has a collection: the notification, and opening it adds the
     * app's card to that collection. Removing the app removes its cards.
     */
    @Test
    public void installedAppJoinsItsCollection() throws Exception {
        // The app is installed under the label "Music" first, so it is already on the device when
        // the receiver handles the add.
        Host.installApp("com.example.music", "Music");
        packageBroadcast(Intent.ACTION_PACKAGE_ADDED, "com.example.music");
        Host.rest(1000);
        // getNextStartedService removes and returns the oldest queued start, so the first service
        // the receiver started must be NewAppInstalledService.
        Intent service = shadowOf((Application) context).getNextStartedService();
        assertEquals(NewAppInstalledService.class.getName(), service.getComponent().getClassName());
        // Robolectric does not run a started service by itself: the queued intent is handed to a
        // built service, and startCommand(0, 1) calls onStartCommand with no flags and start id 1.
        Robolectric.buildService(NewAppInstalledService.class, service).create().startCommand(0, 1);
        // notification() waits for the single notification; the intent it would open is read from
        // its content PendingIntent rather than by tapping it.
        Intent open = shadowOf(notification().contentIntent).getSavedIntent();
        // Opening MainActivity with that intent stands for the user tapping the notification.
        Host.start(MainActivity.class, open);
        Host.rest(1000);
        List<CardEntity> cards = CardEntity.list(context.getContentResolver(), "collection_id = ?", new String[]{String.valueOf(musicId)}, "");
        assertEquals(1, cards.size());
        assertEquals("com.example.music", cards.get(0).getPackageName());
        // Once opened, the notification must be gone from the manager.
        assertEquals(0, shadowOf(notificationManager()).getAllNotifications().size());

        packageBroadcast(Intent.ACTION_PACKAGE_REMOVED, "com.example.music");
        Host.rest(1000);
        // Removal is checked by package name over every collection, so a leftover card in any
        // collection fails the test.
        assertEquals(0, CardEntity.list(context.getContentResolver(), "packageName = ?", new String[]{"com.example.music"}, "").size());
    }

    /**
     * The sync sends the device's collections to the backend, whose user config then lists them,
     * and gives each category collection a new promoted card in place of its old one.
     */
    @Test
    public void syncSavesTheDeviceCollections() throws Exception {
        // A promoted card for com.example.music already sits in Music; the final check expects
        // only com.example.radio there, so the sync must replace this row rather than add one
        // beside it.
        CardEntity promoted = new CardEntity();
        promoted.setCollectionId(musicId);
        promoted.setType(CardType.PROMOTED_APP.name());
        promoted.setPackageName("com.example.music");
        promoted.setTerm("Tune Player");
        promoted.insert(context);
        // The process starts with the user signed in: the apps are still loading when both
        // category collections ask for their promoted apps, and the sync stops once both answered
        RoboGuice.getInjector(context).getInstance(PreloadManager.class).preload();
        // Final so the lambda below can read it; startCommand(0, 1) runs onStartCommand with start
        // id 1.
        final ServiceController<SynchronizeService> sync = Robolectric.buildService(SynchronizeService.class).create().startCommand(0, 1);
        // waitFor returns the condition's last value, so the assertion fails if the service has
        // not stopped itself within the minute.
        assertTrue(waitFor(() -> shadowOf(sync.get()).isStoppedBySelf()));
        // A list is used as a holder because the anonymous callback cannot assign a local
        // variable.
        final List<UserConfig> config = new ArrayList<UserConfig>();
        PersistenceNineCardServiceImpl persistence = RoboGuice.getInjector(context).getInstance(PersistenceNineCardServiceImpl.class);
        persistence.userConfig(new UserAuthenticatedCallback<UserConfig>(context) {
            @Override
            public void onResponse(Response<UserConfig> response) {
                // The superclass's onResponse runs first, then the result is recorded.
                super.onResponse(response);
                config.add(response.getResult());
            }
        });
        // This wait is not asserted: if it times out, config.get(0) below fails with an index
        // error instead.
        waitFor(() -> !config.isEmpty());
        List<UserConfigDevice> devices = config.get(0).getDevices();
        assertEquals(1, devices.size());
        List<String> names = new ArrayList<String>();
        for (UserConfigCollection collection : devices.get(0).getCollections()) {
            names.add(collection.getName() + ":" + collection.getCategory());
        }
        // The expected order follows the collections' positions, 0 then 1.
        assertEquals(Arrays.asList("Social:SOCIAL", "Music:MUSIC_AND_AUDIO"), names);
        List<String> promotedApps = new ArrayList<String>();
        // musicId - 1 is taken as Social's id; the outer loop's order fixes the order of the
        // expected list, Social's promoted app first.
        for (int id : new int[]{musicId - 1, musicId}) {
            for (CardEntity card : CardEntity.list(context.getContentResolver(), "type = ? AND collection_id = ?", new String[]{CardType.PROMOTED_APP.name(), "" + id}, "")) {
                promotedApps.add(card.getPackageName());
            }
        }
        assertEquals(Arrays.asList("com.example.social", "com.example.radio"), promotedApps);
    }

    /**
     * A headset plug, forwarded by the overlay service, opens the music collection when the
     * setting says "open collection".
     */
    @Test
    public void headsetOpensTheMusicCollection() throws Exception {
        // commit stores the value synchronously, before the service is created and the broadcast
        // is sent.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("headphonesConnected", "2").commit();
        Robolectric.buildService(TouchDetectorService.class).create().startCommand(0, 1);
        Intent plug = new Intent(Intent.ACTION_HEADSET_PLUG);
        // A state extra of 1 marks the headset as plugged in, as in the platform's own broadcast.
        plug.putExtra("state", 1);
        context.sendBroadcast(plug);
        Host.rest(1000);
        // The start comes from a non-activity context, so it is read from the application's queue.
        Intent open = shadowOf((Application) context).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        MainActivity main = Host.start(MainActivity.class, open);
        // MainActivity does not open the collection itself; it starts the launcher, which is read
        // from MainActivity's own queue.
        Intent launcher = shadowOf(main).getNextStartedActivity();
        assertEquals(NineCardsLauncherActivity.class.getName(), launcher.getComponent().getClassName());
        // 1 is the Music collection's position, not its row id.
        assertEquals(1, launcher.getIntExtra("__start_collection__", -1));
    }

    /**
     * Boot: the overlay service starts and the alarms are set; when the stats alarm fires, the
     * counted events are sent and cleared, and the service stops.
     */
    @Test
    public void bootSetsTheAlarmsThatSendTheStats() throws Exception {
        // One event is tracked before boot so there is a count to send; the provider keeps counts
        // keyed by event name, here 1 for "Open collection".
        AnalyticService analyticService = RoboGuice.getInjector(context).getInstance(AnalyticService.class);
        analyticService.trackEvent("Open collection");
        AppslyAnalyticsProvider counted = RoboGuice.getInjector(context).getInstance(AppslyAnalyticsProvider.class);
        assertEquals(Long.valueOf(1), counted.getEvents().get("Open collection"));
        context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        Host.rest(1000);
        // The first service the boot broadcast starts is the overlay service.
        assertEquals(TouchDetectorService.class.getName(), shadowOf((Application) context).getNextStartedService().getComponent().getClassName());
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent stats = null;
        long syncInterval = 0;
        // Each scheduled alarm is classified by the component of the service its PendingIntent
        // would start; an alarm with no operation gets an empty name and matches neither branch.
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarmManager).getScheduledAlarms()) {
            String service = alarm.operation != null ? shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName() : "";
            // Only a UserStatsService alarm repeating every four hours is taken as the stats
            // alarm, so a UserStatsService alarm with another interval is ignored; if none
            // matches, stats stays null and the test fails at send() below.
            if (service.equals(UserStatsService.class.getName()) && alarm.interval == AlarmManager.INTERVAL_HOUR * 4) {
                stats = alarm.operation;
            } else if (service.equals(SynchronizeService.class.getName())) {
                // If several sync alarms are scheduled, the interval of the last one in the list
                // is the one checked.
                syncInterval = alarm.interval;
            }
        }
        assertEquals(AlarmManager.INTERVAL_DAY, syncInterval);

        // Firing the PendingIntent only queues the service start on the shadow; the service is
        // then built by hand from that queued intent.
        stats.send();
        // startedService skips and drops any other queued starts before it.
        Intent intent = startedService(UserStatsService.class);
        final ServiceController<UserStatsService> service = Robolectric.buildService(UserStatsService.class, intent).create().startCommand(0, 1);
        assertTrue(waitFor(() -> shadowOf(service.get()).isStoppedBySelf()));
        // After a successful send the counted events are cleared.
        assertTrue(counted.getEvents().isEmpty());
        // Nothing left to send: the next run stops at once
        assertTrue(shadowOf(Robolectric.buildService(UserStatsService.class, intent).create().startCommand(0, 1).get()).isStoppedBySelf());
    }

    /**
     * An update from an older version rewrites the old app cards with the installed app's intent
     * and image, once.
     */
    @Test
    public void versionUpdateRewritesOldCardsOnce() {
        Host.installApp("com.example.mail", "Quick Mail");
        // The card's intent is in the older form: OPEN_APP with only package_name and no
        // class_name, which is what the update fills in.
        NineCardIntent old = new NineCardIntent();
        old.setAction(NineCardIntent.OPEN_APP);
        old.put("package_name", "com.example.mail");
        CardEntity mail = new CardEntity();
        mail.setCollectionId(musicId);
        mail.setTerm("Mail");
        mail.setPackageName("com.example.mail");
        mail.setType("APP");
        mail.setIntent(old.toJson());
        // insert returns the new row's id, used to read the row back after the update.
        final int mailId = mail.insert(context);
        RoboGuice.getInjector(context).getInstance(PreloadManager.class).preload();
        // Starting the launcher is what queues UpdateVersion49Service; the rest gives it time to
        // do so.
        Host.start(NineCardsLauncherActivity.class, new Intent(context, NineCardsLauncherActivity.class));
        Host.rest(2000);
        // Other starts queued before it by the launcher are skipped and dropped.
        Intent update = startedService(UpdateVersion49Service.class);
        final ServiceController<UpdateVersion49Service> service = Robolectric.buildService(UpdateVersion49Service.class, update).create().startCommand(0, 1);
        assertTrue(waitFor(() -> shadowOf(service.get()).isStoppedBySelf()));
        NineCardIntent rewritten = NineCardIntent.fromJson(CardEntity.get(context.getContentResolver(), mailId).getIntent());
        // class_name now names the installed app's activity, read back through the stored JSON.
        assertEquals("com.example.mail.MainActivity", rewritten.getExtra("class_name"));

        // The next start of the launcher
        Host.start(NineCardsLauncherActivity.class, new Intent(context, NineCardsLauncherActivity.class));
        Host.rest(2000);
        // The second start must queue no UpdateVersion49Service: startedService scans what is left
        // of the queue and returns null when it runs out.
        assertNull(startedService(UpdateVersion49Service.class));
    }

    /**
     * The next service started of this class, or null.
     */
    private Intent startedService(Class<?> type) {
        // Each call removes the intent it returns from the application's queue, so skipped intents
        // are lost to later calls too; the loop ends at the first match or when the queue returns
        // null.
        Intent intent = shadowOf((Application) context).getNextStartedService();
        while (intent != null && !type.getName().equals(intent.getComponent().getClassName())) {
            intent = shadowOf((Application) context).getNextStartedService();
        }
        return intent;
    }

    /**
     * The unread counts that apps send, in each launcher's format, reach their app's card.
     */
    @Test
    public void badgeCountsReachTheCards() {
        // The card is inserted with no notification set; each broadcast below sets its
        // notification column.
        CardEntity mail = new CardEntity();
        mail.setCollectionId(musicId);
        mail.setTerm("Mail");
        mail.setPackageName("com.example.mail");
        mail.setType("APP");
        int mailId = mail.insert(context);
        // First format: the package under PNAME and an int COUNT, stored on the card as the text
        // "3".
        Intent adw = new Intent("org.adw.launcher.counter.SEND");
        adw.putExtra("PNAME", "com.example.mail");
        adw.putExtra("COUNT", 3);
        context.sendBroadcast(adw);
        Host.rest(500);
        assertEquals("3", notificationOf(mailId));
        // Second format: the badge shows only with SHOW_MESSAGE true, and the count arrives as the
        // string "5".
        Intent sony = new Intent("com.sonyericsson.home.action.UPDATE_BADGE");
        sony.putExtra("com.sonyericsson.home.intent.extra.badge.PACKAGE_NAME", "com.example.mail");
        sony.putExtra("com.sonyericsson.home.intent.extra.badge.SHOW_MESSAGE", true);
        sony.putExtra("com.sonyericsson.home.intent.extra.badge.MESSAGE", "5");
        context.sendBroadcast(sony);
        Host.rest(500);
        assertEquals("5", notificationOf(mailId));
        // Third format: a count of 0 clears the card's notification to the empty string, not to
        // null.
        Intent badge = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
        badge.putExtra("badge_count_package_name", "com.example.mail");
        badge.putExtra("badge_count", 0);
        context.sendBroadcast(badge);
        Host.rest(500);
        assertEquals("", notificationOf(mailId));
    }

    private String notificationOf(int cardId) {
        // Reads the notification column straight from the provider by row id, without going
        // through CardEntity.
        Cursor cursor = context.getContentResolver().query(NineContentProvider.CONTENT_URI_CARD, new String[]{"notification"},
                "_id = ?", new String[]{String.valueOf(cardId)}, null);
        // The id selects a single row; the cursor is closed before the value is returned.
        cursor.moveToFirst();
        String notification = cursor.getString(0);
        cursor.close();
        return notification;
    }

    /**
     * Pushes, broadcast as the transport delivers them: "joined" shows
     * its notification; "collectionChanged" on a collection taken from a shared one shows the
     * notification that offers the new apps of that collection.
     */
    @Test
    public void pushesShowTheirNotifications() throws Exception {
        // The shared collection is published through the backend first, so the push can carry the
        // id the backend gave it.
        PersistenceNineCardServiceImpl persistence = RoboGuice.getInjector(context).getInstance(PersistenceNineCardServiceImpl.class);
        SharedCollection shared = new SharedCollection();
        shared.setName("Talk");
        shared.setCategory("COMMUNICATION");
        shared.setPackages(Arrays.asList("com.example.mail", "com.example.chat", "com.example.dialer"));
        final List<SharedCollection> published = new ArrayList<SharedCollection>();
        persistence.shareCollection(shared, new UserAuthenticatedCallback<SharedCollection>(context) {
            @Override
            public void onResponse(Response<SharedCollection> response) {
                super.onResponse(response);
                published.add(response.getResult());
            }
        });
        // Unasserted wait; published.get(0) below fails if no answer came.
        waitFor(() -> !published.isEmpty());
        CollectionEntity talk = new CollectionEntity();
        talk.setPosition(2);
        talk.setName("Talk");
        talk.setType("APPS");
        talk.setIcon("communication");
        // This link to the published collection is what lets the collectionChanged push find the
        // local collection.
        talk.setOriginalSharedCollectionId(published.get(0).getSharedCollectionId());
        int talkId = talk.insert(context);
        // Mail is already a card here, so of the shared collection's three packages only chat and
        // dialer are new: 3 - 1 = 2 in the check below.
        CardEntity mail = new CardEntity();
        mail.setCollectionId(talkId);
        mail.setTerm("Mail");
        mail.setPackageName("com.example.mail");
        mail.setType("APP");
        mail.insert(context);

        // push() wraps the payload as the transport's RECEIVE broadcast, here action
        // collectionChanged with the shared collection's id under "id".
        context.sendBroadcast(push("collectionChanged", "id", published.get(0).getSharedCollectionId()));
        Notification changed = notification();
        assertEquals("\"Talk\" has changed", changed.extras.getString(Notification.EXTRA_TITLE));
        Intent add = shadowOf(changed.contentIntent).getSavedIntent();
        assertEquals(AddItemsInCollectionReceiverActivity.class.getName(), add.getComponent().getClassName());
        // The offer targets the local collection's row id, not the shared id.
        assertEquals(talkId, add.getIntExtra(AddItemsInCollectionService.KEY_COLLECTION_ID, -1));
        assertEquals(2, ((GooglePlayPackages) add.getSerializableExtra(AddItemsInCollectionService.KEY_PACKAGES)).getItems().size());

        // Clearing first lets notification() find exactly one notification, the joined one.
        notificationManager().cancelAll();
        // The image URL points at the stub backend.
        context.sendBroadcast(push("joined", "name", "Ann").putExtra("image", backend.getBaseUrl() + "/images/profile/ann"));
        assertEquals("Ann joined through your link", notification().extras.getString(Notification.EXTRA_TITLE));
    }

    /**
     * A service that the system restarts after its process died gets no intent, and with nothing
     * left to do it stops.
     */
    @Test
    public void servicesRestartedWithoutAnIntentStop() {
        // Five services, each built and created but never given a start command by Robolectric.
        for (Class<? extends Service> type : Arrays.asList(AddItemsInCollectionService.class, CreateCollectionRecommendationService.class,
                CreateSharedCollectionService.class, CreateSharedThemeService.class, SaveThemeService.class)) {
            Service service = Robolectric.buildService(type).create().get();
            // onStartCommand is called directly with a null intent, the retry flag and start id 1.
            service.onStartCommand(null, Service.START_FLAG_RETRY, 1);
            // The assertion message names the failing service.
            assertTrue(type.getSimpleName(), shadowOf(service).isStoppedBySelf());
        }
    }

    /**
     * New apps for two collections, asked for while the apps are still loading, each go to their
     * own collection.
     */
    @Test
    public void newAppsAskedForWhileTheAppsLoadGoToTheirOwnCollections() {
        Host.installApp("com.example.chat", "Chat");
        Host.installApp("com.example.music", "Music");
        // While the injector builds PreloadManager, every AsyncTask executed is held in loading
        // instead of run; passing null afterwards restores the shadow's default executor.
        List<Runnable> loading = new ArrayList<Runnable>();
        ShadowPausedAsyncTask.overrideExecutor(loading::add);
        RoboGuice.getInjector(context).getInstance(PreloadManager.class);
        ShadowPausedAsyncTask.overrideExecutor(null);
        // Social's id is read back by its position 0.
        int socialId = CollectionEntity.getByPosition(context.getContentResolver(), 0).getId();
        Service service = Robolectric.buildService(AddItemsInCollectionService.class).create().get();
        // Both requests reach the same service instance, with start ids 1 and 2, before any
        // loading task has run.
        service.onStartCommand(newApps(socialId, "com.example.chat"), 0, 1);
        service.onStartCommand(newApps(musicId, "com.example.music"), 0, 2);
        // The held loading tasks are released only now, onto the real thread pool.
        for (Runnable task : loading) {
            AsyncTask.THREAD_POOL_EXECUTOR.execute(task);
        }
        Host.preloadApps();
        // Each collection ends with only its own app, in card position order.
        assertEquals(Arrays.asList("com.example.chat"), packages(socialId));
        assertEquals(Arrays.asList("com.example.music"), packages(musicId));
    }

    /**
     * Builds the start intent: the collection's row id and a one-item GooglePlayPackages with only
     * the package name set, passed as a Serializable extra.
     */
    private Intent newApps(int collectionId, String packageName) {
        GooglePlayApp app = new GooglePlayApp();
        app.setPackageName(packageName);
        GooglePlayPackage item = new GooglePlayPackage();
        item.setApp(app);
        GooglePlayPackages packages = new GooglePlayPackages();
        packages.setItems(Arrays.asList(item));
        return new Intent(context, AddItemsInCollectionService.class)
                .putExtra(AddItemsInCollectionService.KEY_COLLECTION_ID, collectionId)
                .putExtra(AddItemsInCollectionService.KEY_PACKAGES, packages);
    }

    private List<String> packages(int collectionId) {
        List<String> packages = new ArrayList<String>();
        // Ordered by position ascending, so the list follows the cards' order in the collection.
        for (CardEntity card : CardEntity.list(context.getContentResolver(), "collection_id = ?",
                new String[]{String.valueOf(collectionId)}, "position asc")) {
            packages.add(card.getPackageName());
        }
        return packages;
    }

    /**
     * Rests until the background work has brought the condition about, for a minute at most.
     */
    private boolean waitFor(Condition condition) {
        // The deadline is wall-clock time, 60000 ms from now; each round rests 100 ms before
        // checking again.
        long end = System.currentTimeMillis() + 60000;
        while (!condition.holds() && System.currentTimeMillis() < end) {
            Host.rest(100);
        }
        // The condition is checked once more, so one met right at the deadline still counts.
        return condition.holds();
    }

    /**
     * A single-method interface, so tests pass lambdas to waitFor.
     */
    private interface Condition {
        boolean holds();
    }

    private Intent push(String action, String key, String value) {
        // "action" names the push type and key/value carries its one argument, e.g. "id" with a
        // shared collection id.
        return new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("action", action).putExtra(key, value);
    }

    private NotificationManager notificationManager() {
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * The one notification posted, once the background work has posted it.
     */
    private Notification notification() {
        // Waits up to a minute for any notification, then requires exactly one; reading them does
        // not remove them.
        waitFor(() -> !shadowOf(notificationManager()).getAllNotifications().isEmpty());
        List<Notification> notifications = shadowOf(notificationManager()).getAllNotifications();
        assertEquals(1, notifications.size());
        return notifications.get(0);
    }

    /**
     * Robolectric registers the manifest's receivers without their data scheme, so a package
     * broadcast is handed to the receiver as the system does.
     */
    private void packageBroadcast(String action, String packageName) {
        // The data is a Uri such as package:com.example.music, the scheme the system uses for
        // package broadcasts.
        new AppBroadcastReceiver().onReceive(context, new Intent(action, Uri.parse("package:" + packageName)));
    }

    private int collection(int position, String name, String category) {
        // Every collection made here is of type APPS; the icon is the category in lower case, e.g.
        // MUSIC_AND_AUDIO gives music_and_audio.
        return Host.collection(position, name, "APPS", category, category.toLowerCase());
    }
}
