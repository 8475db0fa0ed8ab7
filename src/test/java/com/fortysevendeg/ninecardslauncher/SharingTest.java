/*
 * Robolectric tests of the launcher's collection sharing, covering publishing a collection,
 * finding it in the community list, adding it on another account, taking links from other apps,
 * forwarding text, and adding apps from a changed-collection notification. Collections are built
 * by installing local apps and adding them through LauncherManager, and share() publishes one from
 * the share form and reads back its shared id. Services are not run when they are started, so
 * tests take the started intent from the shadow application with startedService() and run the
 * service themselves with buildService. Each test runs against its own backend, with a signed-in
 * user whose apps are preloaded before LauncherManager is obtained.
 */
package com.fortysevendeg.ninecardslauncher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.Spinner;
import android.widget.TextView;

import com.fortysevendeg.ninecardslauncher.activities.AddItemsInCollectionReceiverActivity;
import com.fortysevendeg.ninecardslauncher.activities.MainActivity;
import com.fortysevendeg.ninecardslauncher.activities.NineCardsLauncherActivity;
import com.fortysevendeg.ninecardslauncher.activities.ShareTextActivity;
import com.fortysevendeg.ninecardslauncher.activities.SharedItemsReceiverActivity;
import com.fortysevendeg.ninecardslauncher.adapters.NineCategoriesAdapter;
import com.fortysevendeg.ninecardslauncher.api.UserAuthenticatedCallback;
import com.fortysevendeg.ninecardslauncher.components.SearchNineView;
import com.fortysevendeg.ninecardslauncher.interfaces.Callback;
import com.fortysevendeg.ninecardslauncher.models.GooglePlayPackages;
import com.fortysevendeg.ninecardslauncher.providers.CollectionEntity;
import com.fortysevendeg.ninecardslauncher.services.AddItemsInCollectionService;
import com.fortysevendeg.ninecardslauncher.services.CreateSharedCollectionService;
import com.fortysevendeg.ninecardslauncher.services.PersistenceNineCardServiceImpl;
import com.fortysevendeg.ninecardslauncher.services.PushEvents;
import com.fortysevendeg.ninecardslauncher.utils.LauncherManager;
import com.fortysevendeg.ninecardslauncher.utils.PreloadManager;
import com.fortysevendeg.ninecardslauncher.utils.objects.Collection;
import com.fortysevendeg.ninecardslauncher.utils.objects.LauncherItem;
import com.fortysevendeg.ninecardslauncher.utils.types.CardType;
import com.fortysevendeg.ninecardslauncher.utils.types.CollectionType;
import com.fortysevendeg.ninecardslauncher.utils.types.NineCardsCategory;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import ly.apps.android.rest.client.Response;
import ly.apps.api.services.UserService;
import roboguice.RoboGuice;
import stubs.backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class SharingTest {

    /**
     * The backend started for this test; its base URL is used to build the expected share links.
     */
    private BackendServer backend;

    /**
     * Taken from the app's injector after the apps are preloaded; tests use it to add, read and
     * reload collections.
     */
    private LauncherManager launcherManager;

    @Before
    public void setUp() throws Exception {
        backend = Host.startBackend();
        Host.addGoogleAccount(Host.EMAIL);
        Host.signIn(Host.EMAIL);
        // as the app does when it starts with a stored user
        Host.preloadApps();
        // Obtained after the preload so that the manager works with the preloaded app data.
        launcherManager = RoboGuice.getInjector(Host.context()).getInstance(LauncherManager.class);
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    /**
     * Installs each package with the package name as its label, resolves its launch activity and
     * adds an app item for it. The collection is appended at the end of the launcher, at index
     * getCollectionsCount().
     */
    private Collection collection(String name, String... packages) {
        Collection collection = new Collection();
        collection.setName(name);
        collection.setIcon("photography");
        collection.setType(CollectionType.APPS);
        for (String pkg : packages) {
            Host.installApp(pkg, pkg);
            Intent intent = Host.context().getPackageManager().getLaunchIntentForPackage(pkg);
            ResolveInfo resolveInfo = Host.context().getPackageManager().resolveActivity(intent, 0);
            collection.add(launcherManager.createApp(resolveInfo));
        }
        // Appending at the current count means the first collection a test creates sits at
        // position 0, the second at 1, and so on, which openShareForm and share rely on.
        launcherManager.addCollection(collection, launcherManager.getCollectionsCount());
        return collection;
    }

    /**
     * Depth-first search for the first TextView whose text equals the given text exactly; returns
     * null when no view in the tree matches.
     */
    private static View withText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = withText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Drains the queue of started services until it finds the one for the given class. Services
     * started before it are discarded, and the returned intent is consumed, so a second call will
     * not see it again.
     */
    private static Intent startedService(Class<?> type) {
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (intent.getComponent().getClassName().equals(type.getName())) {
                return intent;
            }
        }
        throw new AssertionError(type.getSimpleName() + " not started");
    }

    private static View tag(Activity activity, String tag) {
        // Searches the whole window, dialogs excluded, for a view with the tag.
        return activity.getWindow().getDecorView().findViewWithTag(tag);
    }

    /**
     * The owner of the collection opens its share form from the launcher.
     */
    private NineCardsLauncherActivity openShareForm(int position) {
        // START_COLLECTION opens the launcher on the collection at that position, and the share
        // button in its top bar opens that collection's share form.
        NineCardsLauncherActivity activity = Host.start(NineCardsLauncherActivity.class,
                new Intent().putExtra(NineCardsLauncherActivity.START_COLLECTION, position));
        Host.rest(3000);
        activity.findViewById(R.id.top_bar_cards_share).performClick();
        Host.rest(3000);
        return activity;
    }

    /**
     * Publishes the open form; the share chooser offers the link and the collection keeps its id.
     */
    private String share(NineCardsLauncherActivity activity, int position, String name, String description) {
        ((EditText) tag(activity, "edit_text_name")).setText(name);
        ((EditText) tag(activity, "edit_text_description")).setText(description);
        tag(activity, "button_share").performClick();
        Host.rest(5000);
        // Publishing ends by opening a chooser whose wrapped ACTION_SEND intent carries the link.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The shared id is read from the launcher's collection at the position, so the position
        // must be the one the form was opened for.
        String sharedId = launcherManager.getCollection(position).getSharedCollectionId();
        // The message must contain the backend's base URL, then /collections/id/, then the new id.
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT), send.getStringExtra(Intent.EXTRA_TEXT).contains(backend.getBaseUrl() + "/collections/id/" + sharedId));
        return sharedId;
    }

    /**
     * Opens the launcher's add menu on the community's shared collections.
     */
    private static NineCardsLauncherActivity openCommunity() {
        // An intent with no START_COLLECTION opens the launcher on its collections.
        NineCardsLauncherActivity activity = Host.start(NineCardsLauncherActivity.class, new Intent());
        Host.rest(3000);
        activity.findViewById(R.id.top_bar_collections_add).performClick();
        Host.rest(3000);
        ((View) withText(activity.getWindow().getDecorView(), activity.getString(R.string.communityCollection)).getParent()).performClick();
        Host.rest(3000);
        return activity;
    }

    @Test
    public void sharedCollectionIsFoundByKeywordAndAddedOnAnotherDevice() throws Exception {
        // Two apps are published under a new name and description; the ids that follow tie the
        // second device's copy to this publication.
        collection("Photo tools", "com.example.photos", "com.example.camera");
        String sharedId = share(openShareForm(0), 0, "Holiday snaps", "Everything for pictures");
        assertNotNull(sharedId);

        // another user on another device, where these apps are not installed
        for (String pkg : new String[]{"com.example.photos", "com.example.camera"}) {
            // Removing the packages and reloading the app list makes the apps count as not
            // installed, as on another device.
            shadowOf(Host.context().getPackageManager()).deletePackage(pkg);
        }
        PreloadManager preloadManager = RoboGuice.getInjector(Host.context()).getInstance(PreloadManager.class);
        preloadManager.reloadApps(null);
        UserService userService = RoboGuice.getInjector(Host.context()).getInstance(UserService.class);
        // The first user is unregistered and a second account signs in, and its config is saved
        // locally before the community list is opened.
        userService.unregister();
        Host.signIn("friend@example.com");
        preloadManager.saveUserConfigLocal((Callback) null);
        Host.rest(2000);

        NineCardsLauncherActivity activity = openCommunity();
        // Opens the search field on the community list.
        tag(activity, "simple_content_search_icon").performClick();
        // a search typed and shortened again before it starts leaves the list as it was
        ((SearchNineView) tag(activity, "simple_content_search")).getEditText().setText("sn");
        ((SearchNineView) tag(activity, "simple_content_search")).getEditText().setText("s");
        // Advances the main looper's clock by 400 ms, so that any delayed search would have run;
        // the hidden progress bar shows that none started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertEquals(View.GONE, tag(activity, "progressbar").getVisibility());
        ((SearchNineView) tag(activity, "simple_content_search")).getEditText().setText("snaps");
        // the search waits for typing to pause
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        Host.rest(3000);
        ListView list = (ListView) tag(activity, "list");
        assertEquals(View.VISIBLE, list.getVisibility());
        // Exactly one shared collection matches the keyword, and its row shows the published name.
        assertEquals(1, list.getAdapter().getCount());
        List<String> texts = new ArrayList<String>();
        Host.texts(list, texts);
        assertTrue(texts.toString(), texts.contains("Holiday snaps"));

        // Adding the row starts CreateSharedCollectionService, which is then created and run by
        // hand with start id 1.
        list.getChildAt(0).findViewById(R.id.item_add_my_collection).performClick();
        Intent service = startedService(CreateSharedCollectionService.class);
        Robolectric.buildService(CreateSharedCollectionService.class, service).create().startCommand(0, 1);
        Host.rest(5000);

        // The new collection is appended, so it is the last one, and it keeps the original shared
        // id.
        Collection added = launcherManager.getCollection(launcherManager.getCollectionsCount() - 1);
        assertEquals("Holiday snaps", added.getName());
        assertEquals(sharedId, added.getOriginalSharedCollectionId());
        List<String> cards = new ArrayList<String>();
        for (LauncherItem item : added.getItems()) {
            cards.add(item.getPackageName() + " " + item.getTitle() + " " + item.getType());
        }
        // Both cards are recommended apps because the packages are gone. Their titles differ from
        // the install labels, which were the package names, so they come from the shared
        // collection's data.
        assertEquals("[com.example.photos Photo Box RECOMMENDED_APP, com.example.camera Pro Camera RECOMMENDED_APP]", cards.toString());
        // the notification opens the launcher on the new collection
        List<Notification> notifications = shadowOf((NotificationManager) Host.context().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        // The latest notification's pending intent must open MainActivity on the index of the
        // newly added collection.
        Intent open = shadowOf(notifications.get(notifications.size() - 1).contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(launcherManager.getCollectionsCount() - 1, open.getIntExtra(NineCardsLauncherActivity.START_COLLECTION, -1));
    }

    /**
     * Opens the popup menu of the view and picks the entry with the title; returns the menu.
     */
    private static PopupMenu pick(View spinner, String title) {
        // Clicks the view to open its popup and then calls the menu's click listener directly for
        // the entry whose title matches. The popup is returned so that the caller can check its
        // anchor.
        spinner.performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        for (int i = 0; i < popup.getMenu().size(); i++) {
            if (title.equals(popup.getMenu().getItem(i).getTitle().toString())) {
                shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().getItem(i));
                return popup;
            }
        }
        // Fails the test when no menu entry has the title.
        throw new AssertionError(title + " not in the menu");
    }

    /**
     * The collection names the list shows, once the backend's answer has the given count.
     */
    private static List<String> shown(ListView list, int count) {
        List<String> names = new ArrayList<String>();
        // Polls every 200 ms, up to 50 times (about 10 s), until the list is visible and has the
        // expected number of rows. If the count never arrives it still returns the rows there are,
        // and the caller's assertion fails.
        for (int i = 0; i < 50 && (list.getVisibility() != View.VISIBLE || list.getChildCount() != count); i++) {
            Host.rest(200);
        }
        for (int i = 0; i < list.getChildCount(); i++) {
            // Each row's item_term text is taken as the collection name.
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.item_term)).getText().toString());
        }
        return names;
    }

    @Test
    public void communityListsTopOrLatestByCategoryAndSharesTheLink() throws Exception {
        // Three collections are published, two of them in the game category, so filtering by game
        // later leaves two rows.
        String[][] published = {{"Games night", NineCardsCategory.GAME}, {"Team work", NineCardsCategory.BUSINESS}, {"Game club", NineCardsCategory.GAME}};
        String sharedId = null;
        for (int i = 0; i < published.length; i++) {
            // Each pass creates collection i, so the form opened at position i belongs to it.
            collection("Mine " + i, "com.example.app" + i);
            NineCardsLauncherActivity form = openShareForm(i);
            Spinner category = (Spinner) tag(form, "spinner_category");
            // The spinner is set to the adapter position of the category rather than to a fixed
            // index.
            category.setSelection(((NineCategoriesAdapter) category.getAdapter()).getPositionCategory(published[i][1]));
            // After the loop, sharedId holds the id of the last one published, Game club.
            sharedId = share(form, i, published[i][0], "");
        }

        NineCardsLauncherActivity activity = openCommunity();
        ListView list = (ListView) tag(activity, "list");
        // top: none has installs, so the stand-in keeps publishing order; latest: newest first
        assertEquals("[Games night, Team work, Game club]", shown(list, 3).toString());
        // Switches the list type to latest collections and expects the reverse of the publishing
        // order.
        pick(tag(activity, "simple_content_spinner_type"), activity.getString(R.string.latestCollections));
        assertEquals("[Game club, Team work, Games night]", shown(list, 3).toString());
        assertEquals(activity.getString(R.string.latestCollections), ((TextView) tag(activity, "simple_content_spinner_type")).getText().toString());

        View spinnerCategory = tag(activity, "simple_content_spinner_category");
        // Filtering by game keeps the latest ordering: Game club, then Games night.
        PopupMenu categories = pick(spinnerCategory, activity.getString(R.string.game));
        // The category popup must be anchored to the category spinner view; the anchor is read
        // through the popup's private mAnchor field.
        assertEquals(spinnerCategory, ReflectionHelpers.getField(categories, "mAnchor"));
        assertEquals("[Game club, Games night]", shown(list, 2).toString());
        assertEquals(activity.getString(R.string.game), ((TextView) spinnerCategory).getText().toString());

        // the row's options share the collection's link
        list.getChildAt(0).findViewById(R.id.item_options).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT), send.getStringExtra(Intent.EXTRA_TEXT).contains("Game club")
                && send.getStringExtra(Intent.EXTRA_TEXT).endsWith(backend.getBaseUrl() + "/collections/id/" + sharedId));
    }

    @Test
    public void linksFromOtherAppsBecomeCardsOrImports() throws Exception {
        // A collection with one app, so the card created from the link lands at index 1.
        collection("Reading", "com.example.news");
        String page = backend.getBaseUrl() + "/pages/daily";
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_SUBJECT, "Daily").putExtra(Intent.EXTRA_TEXT, page);
        // The system must send a plain-text ACTION_SEND to this app's receiver activity.
        assertEquals(SharedItemsReceiverActivity.class.getName(),
                Host.context().getPackageManager().resolveActivity(send, 0).activityInfo.name);
        SharedItemsReceiverActivity activity = Host.start(SharedItemsReceiverActivity.class, send);
        Host.rest(2000);
        // The receiver asks for the target collection in a dialog fragment tagged dialog, and with
        // one collection its list has one row.
        AlertDialog dialog = (AlertDialog) ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("dialog")).getDialog();
        ListView collections = dialog.getListView();
        assertEquals(1, collections.getAdapter().getCount());
        // Choosing the collection finishes the receiver and opens the launcher on collection 0.
        collections.performItemClick(collections.getAdapter().getView(0, null, collections), 0, 0);
        Host.rest(5000);
        assertTrue(activity.isFinishing());
        Intent launcher = shadowOf(activity).getNextStartedActivity();
        assertEquals(NineCardsLauncherActivity.class.getName(), launcher.getComponent().getClassName());
        assertEquals(0, launcher.getIntExtra(NineCardsLauncherActivity.START_COLLECTION, -1));

        // Reloads collections from storage so that the new card written by the receiver is
        // visible.
        launcherManager.load();
        // The shortcut card follows the news app and takes its title from the subject and its data
        // from the link.
        LauncherItem card = launcherManager.getCollection(0).getItems().get(1);
        assertEquals(CardType.SHORTCUT, card.getType());
        assertEquals("Daily", card.getTitle());
        assertEquals(page, card.getIntent().getDataString());
        // the card shows the icon that the page names
        InputStream in = new URL(backend.getBaseUrl() + "/images/icon/daily.png").openStream();
        Bitmap icon = BitmapFactory.decodeStream(in);
        in.close();
        in = new FileInputStream(card.getImagePath());
        Bitmap image = BitmapFactory.decodeStream(in);
        in.close();
        // The icon is compared by its centre pixel against the image the backend serves.
        assertEquals(icon.getPixel(icon.getWidth() / 2, icon.getHeight() / 2), image.getPixel(image.getWidth() / 2, image.getHeight() / 2));

        // text that is no link is refused
        activity = Host.start(SharedItemsReceiverActivity.class, new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, "good morning"));
        assertEquals(activity.getString(R.string.errorShareTo9Cards), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());

        // a share link opened in the browser imports the shared collection
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(backend.getBaseUrl() + "/collections/id/c7")).addCategory(Intent.CATEGORY_BROWSABLE);
        assertEquals(SharedItemsReceiverActivity.class.getName(),
                Host.context().getPackageManager().resolveActivity(view, 0).activityInfo.name);
        activity = Host.start(SharedItemsReceiverActivity.class, view);
        assertTrue(activity.isFinishing());
        assertEquals("c7", startedService(CreateSharedCollectionService.class).getStringExtra(CreateSharedCollectionService.KEY_SHARED_COLLECTION_ID));
    }

    @Test
    public void aLinksCollectionIsAskedForAgainWhenTheSystemRecreatesTheScreen() {
        collection("Reading", "com.example.news");
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, backend.getBaseUrl() + "/pages/daily");
        // setup() runs the receiver through its start and resume, and recreate() then rebuilds it
        // as the system would.
        ActivityController<SharedItemsReceiverActivity> controller = Robolectric.buildActivity(SharedItemsReceiverActivity.class, send).setup();
        Host.rest(2000);
        controller.recreate();
        Host.rest(2000);
        // After the rebuild the dialog fragment is found again and still lists the one collection.
        AlertDialog dialog = (AlertDialog) ((DialogFragment) controller.get().getSupportFragmentManager().findFragmentByTag("dialog")).getDialog();
        assertEquals(1, dialog.getListView().getAdapter().getCount());
    }

    @Test
    public void sharingACollectionTheBackendNoLongerHasClearsItsId() throws Exception {
        Collection gone = collection("Old share", "com.example.social");
        // Gives the collection an id that the backend does not have.
        launcherManager.updateShareCollectionId(0, "c-removed");

        NineCardsLauncherActivity activity = openShareForm(0);
        // Opening the share form clears the id both in LauncherManager and in the stored
        // collection.
        assertEquals("", launcherManager.getCollection(0).getSharedCollectionId());
        assertEquals("", CollectionEntity.get(Host.context().getContentResolver(), gone.getDatabaseId())
                .toCollection(Host.context().getContentResolver()).getSharedCollectionId());
        // sharing again publishes a new copy
        String sharedId = share(activity, 0, "Old share", "");
        // Publishing again yields a non-empty id that differs from the removed one.
        assertTrue(sharedId, sharedId.length() > 0 && !sharedId.equals("c-removed"));
    }

    /**
     * An installed app with an activity that takes plain text sent to it.
     */
    private static void textReceiver(String pkg, String label) throws Exception {
        Host.installApp(pkg, label);
        // Registers a Send activity in the package, labels it, and adds a DEFAULT-category filter
        // for plain-text ACTION_SEND so that queries find it.
        ComponentName component = new ComponentName(pkg, pkg + ".Send");
        shadowOf(Host.context().getPackageManager()).addActivityIfNotPresent(component).nonLocalizedLabel = label;
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND, "text/plain");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(Host.context().getPackageManager()).addIntentFilterForActivity(component, filter);
    }

    @Test
    public void shareTextChooserOffersTheOtherAppsAndForwardsTheText() throws Exception {
        textReceiver("com.example.mail", "Quick Mail");
        textReceiver("com.example.chat", "Chat Now");
        // this app's own share receiver takes plain text too
        assertEquals(3, Host.context().getPackageManager().queryIntentActivities(new Intent(Intent.ACTION_SEND).setType("text/plain"), 0).size());
        ShareTextActivity activity = Host.start(ShareTextActivity.class, new Intent()
                .putExtra(Intent.EXTRA_TEXT, "Look at this").putExtra(Intent.EXTRA_SUBJECT, "News"));
        Host.rest(1000);
        GridView grid = (GridView) tag(activity, "grid");
        List<String> texts = new ArrayList<String>();
        Host.texts(grid, texts);
        // but is left out
        assertEquals("[Chat Now, Quick Mail]", texts.toString());

        // Position 1 is Quick Mail, so the forwarded intent must resolve to its Send activity.
        grid.performItemClick(grid.getChildAt(1), 1, 1);
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.example.mail.Send", Host.context().getPackageManager().resolveActivity(sent, 0).activityInfo.name);
        // Both the text and the subject are forwarded, and the chooser finishes afterwards.
        assertEquals("Look at this", sent.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("News", sent.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void changedCollectionNotificationAddsTheNewAppsAsCards() throws Exception {
        Collection talk = collection("Talk", "com.example.mail");
        // Preloads apps before chat is installed, then reloads and polls every 200 ms, up to 100
        // times (about 20 s), until the preload manager knows chat.
        Host.preloadApps();
        Host.installApp("com.example.chat", "Chat Now");
        PreloadManager preloadManager = RoboGuice.getInjector(Host.context()).getInstance(PreloadManager.class);
        preloadManager.reloadApps(null);
        for (int i = 0; i < 100 && preloadManager.getApp("com.example.chat") == null; i++) {
            Host.rest(200);
        }
        // the new apps of the shared collection, as PushEvents asks the backend for them
        final List<GooglePlayPackages> packages = new ArrayList<GooglePlayPackages>();
        // Asks the backend for both packages, where chat is installed and dialer is not, and polls
        // until the answer arrives.
        RoboGuice.getInjector(Host.context()).getInstance(PersistenceNineCardServiceImpl.class).googlePlayPackages(
                Arrays.asList("com.example.chat", "com.example.dialer"), new UserAuthenticatedCallback<GooglePlayPackages>(Host.context()) {
                    @Override
                    public void onResponse(Response<GooglePlayPackages> response) {
                        super.onResponse(response);
                        packages.add(response.getResult());
                    }
                });
        for (int i = 0; i < 100 && packages.isEmpty(); i++) {
            Host.rest(200);
        }
        RoboGuice.getInjector(Host.context()).getInstance(PushEvents.class)
                .sendCollectionChangedPush("Talk", "2 new apps", packages.get(0), talk.getDatabaseId());
        List<Notification> notifications = shadowOf((NotificationManager) Host.context().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        Intent open = shadowOf(notifications.get(notifications.size() - 1).contentIntent).getSavedIntent();

        // The receiver finishes at once and starts AddItemsInCollectionService, which is run by
        // hand.
        assertTrue(Host.start(AddItemsInCollectionReceiverActivity.class, open).isFinishing());
        Robolectric.buildService(AddItemsInCollectionService.class, startedService(AddItemsInCollectionService.class)).create().startCommand(0, 1);
        // the card of the app not installed shows the store's icon, once it is downloaded
        File icon = new File(launcherManager.getPath("com.example.dialer"));
        List<String> cards = new ArrayList<String>();
        // Polls every 200 ms, up to 100 times, re-reading the stored collection until it has three
        // cards and the icon file exists.
        for (int i = 0; i < 100 && (cards.size() < 3 || !icon.isFile()); i++) {
            Host.rest(200);
            cards.clear();
            for (LauncherItem item : CollectionEntity.get(Host.context().getContentResolver(), talk.getDatabaseId())
                    .toCollection(Host.context().getContentResolver()).getItems()) {
                cards.add(item.getPackageName() + " " + item.getType());
            }
        }
        // The installed chat becomes an app card, while dialer, not installed, becomes a
        // recommended app after the existing mail card.
        assertEquals("[com.example.mail APP, com.example.chat APP, com.example.dialer RECOMMENDED_APP]", cards.toString());
        assertTrue(icon.isFile());
    }
}
