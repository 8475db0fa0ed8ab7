/*
 * Drives the launcher end to end under Robolectric on a fixed phone-sized screen. Each test starts
 * a stub backend, signs in an account, installs Mail and Camera, and saves collections through the
 * injected LauncherManager or PreloadManager. It then starts the launcher, clears its tutorial
 * overlays, taps and swipes by visible text, and checks what the screens show and which intents
 * are started. The helpers find a view by its text, climb to a clickable ancestor, click it, then
 * let time pass with Host.rest so animations and background loading settle before the next
 * assertion.
 */
package com.fortysevendeg.ninecardslauncher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListPopupWindow;
import android.widget.TextView;

import com.fortysevendeg.ninecardslauncher.activities.BillingActivity;
import com.fortysevendeg.ninecardslauncher.activities.EditThemeActivity;
import com.fortysevendeg.ninecardslauncher.activities.MainActivity;
import com.fortysevendeg.ninecardslauncher.activities.NineCardsLauncherActivity;
import com.fortysevendeg.ninecardslauncher.activities.NinePreferencesActivity;
import com.fortysevendeg.ninecardslauncher.activities.ThemeGalleryActivity;
import com.fortysevendeg.ninecardslauncher.models.UserConfigCollection;
import com.fortysevendeg.ninecardslauncher.models.UserConfigCollectionItem;
import com.fortysevendeg.ninecardslauncher.providers.CardEntity;
import com.fortysevendeg.ninecardslauncher.utils.LauncherManager;
import com.fortysevendeg.ninecardslauncher.utils.NineCardIntent;
import com.fortysevendeg.ninecardslauncher.utils.PreloadManager;
import com.fortysevendeg.ninecardslauncher.utils.objects.Collection;
import com.fortysevendeg.ninecardslauncher.utils.objects.LauncherItem;
import com.fortysevendeg.ninecardslauncher.utils.types.CardType;
import com.fortysevendeg.ninecardslauncher.utils.types.CollectionType;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowListPopupWindow;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import roboguice.RoboGuice;
import stubs.backend.BackendServer;

/**
 * The grid pages and card lists asserted below are checked only at this screen size and density.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class HomeTest {

    /**
     * Set in setUp and stopped in tearDown, so each test gets its own backend.
     */
    private BackendServer backend;

    @Before
    public void setUp() throws Exception {
        // Each test begins with a signed-in account and two apps with launcher activities, which
        // collections and cards refer to by package name.
        backend = Host.startBackend();
        Host.addGoogleAccount(Host.EMAIL);
        Host.signIn(Host.EMAIL);
        Host.installApp("com.example.mail", "Mail");
        Host.installApp("com.example.camera", "Camera");
    }

    @After
    public void tearDown() {
        // Running in @After stops the backend even when a test fails, so it cannot stay running
        // into the next test.
        backend.stop();
    }

    /**
     * Saves a collection as the wizard does, with an app card for each installed package and the
     * given other cards.
     */
    private static void addCollection(String name, String icon, String[] packages, LauncherItem... cards) {
        // Cards are built through the same injected manager that saves the collection.
        LauncherManager launcherManager = RoboGuice.getInjector(Host.context()).getInstance(LauncherManager.class);
        Collection collection = new Collection();
        collection.setName(name);
        collection.setIcon(icon);
        collection.setType(CollectionType.APPS);
        // The category is the upper-cased name, so "Photography" becomes "PHOTOGRAPHY", the
        // category the install notification test sends.
        collection.setAppsCategory(name.toUpperCase());
        for (String pkg : packages) {
            // The packages passed here must be installed with a launcher activity, as Mail and
            // Camera are in setUp, because the card is built from the resolved launch activity.
            Intent intent = Host.context().getPackageManager().getLaunchIntentForPackage(pkg);
            ResolveInfo resolveInfo = Host.context().getPackageManager().resolveActivity(intent, 0);
            collection.add(launcherManager.createApp(resolveInfo));
        }
        // Extra cards go after the app cards, so they are shown after them.
        for (LauncherItem card : cards) {
            collection.add(card);
        }
        // Inserting at the current count appends, so collections keep the order in which a test
        // adds them: Social then Photos gives the grid Social, Photos, Add new.
        launcherManager.addCollection(collection, launcherManager.getCollectionsCount());
    }

    /**
     * Builds a non-app card whose intent carries one extra. A PHONE card "Ann" with key tel and
     * value 555-0101 gets no package name; only APP cards use the value as their package.
     */
    private static LauncherItem card(CardType type, String title, String action, String key, String value) {
        LauncherItem item = new LauncherItem();
        item.setType(type);
        item.setTitle(title);
        item.setPackageName(CardType.APP.equals(type) ? value : null);
        NineCardIntent intent = new NineCardIntent(action);
        intent.put(key, value);
        item.setIntent(intent.toJson());
        return item;
    }

    /**
     * Depth-first search for a shown TextView with exactly this text; returns null when there is
     * none.
     */
    private static View find(View view, String text) {
        // A view that is INVISIBLE or GONE is skipped together with its whole subtree, so hidden
        // pages and overlays never match.
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            // Children are searched last to first, so when two views show the same text, the one
            // drawn on top wins.
            for (int i = ((ViewGroup) view).getChildCount() - 1; i >= 0; i--) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void tap(View root, String text) {
        View view = find(root, text);
        // The text is the failure message, so a missing label names itself.
        assertNotNull(text, view);
        // The label itself is usually not clickable, so the click goes to the nearest clickable
        // ancestor, such as the card or grid cell.
        while (!view.isClickable()) {
            view = (View) view.getParent();
        }
        view.performClick();
        // The pause lets the click's transitions and any loading finish before the caller looks at
        // the screen again.
        Host.rest(3000);
    }

    private static List<String> texts(View root) {
        List<String> texts = new ArrayList<String>();
        // Host.texts fills a fresh list, so each call starts empty.
        Host.texts(root, texts);
        return texts;
    }

    /**
     * Goes through a tutorial's two steps as a user does.
     */
    private static void passTutorial(Activity activity) {
        // Searching from the decor view finds the tutorial buttons wherever the overlay sits in
        // the window.
        View root = activity.getWindow().getDecorView();
        tap(root, activity.getString(R.string.next));
        tap(root, activity.getString(R.string.ok));
    }

    private static NineCardsLauncherActivity startLauncher() {
        // The launcher gets five seconds to load its collections before its first tutorial is
        // dismissed.
        NineCardsLauncherActivity activity = Host.start(NineCardsLauncherActivity.class, new Intent());
        Host.rest(5000);
        passTutorial(activity);
        return activity;
    }

    /**
     * Opening a collection shows its own tutorial before the cards can be tapped. Returns the
     * intent the card started, or null if the tap started none.
     */
    private static Intent tapCard(Activity activity, String collection, String card) {
        tap(activity.findViewById(R.id.collections_grid_layout), collection);
        passTutorial(activity);
        tap(activity.findViewById(R.id.cards_layout), card);
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * The texts a user sees: a card left faded out or turned edge-on by a swipe shows nothing.
     */
    private static List<String> shown(View view) {
        List<String> texts = new ArrayList<String>();
        // Only exact edge-on angles hide a view. A rotation of -270 gives 270 % 180 = 90 and is
        // hidden, while 180 gives 0 and 89.9 is still shown. A view that fails the test hides its
        // whole subtree.
        if (view.getVisibility() == View.VISIBLE && view.getAlpha() > 0 && Math.abs(view.getRotationY()) % 180 != 90) {
            // Empty labels are left out, so icon-only views add nothing to the list.
            if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
                texts.add(((TextView) view).getText().toString());
            }
            if (view instanceof ViewGroup) {
                // Unlike find, children are read first to last, in layout order.
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    texts.addAll(shown(((ViewGroup) view).getChildAt(i)));
                }
            }
        }
        return texts;
    }

    /**
     * A finger's horizontal swipe across the middle of a gallery through the given x positions,
     * then the settle animation.
     */
    private static void swipe(View gallery, float... xs) {
        // Every event shares the same down time, as one gesture does.
        long down = SystemClock.uptimeMillis();
        long time = down;
        // Using the vertical middle keeps the finger inside the gallery, away from its edges.
        float y = gallery.getHeight() / 2f;
        gallery.dispatchTouchEvent(MotionEvent.obtain(down, time, MotionEvent.ACTION_DOWN, xs[0], y, 0));
        for (int j = 1; j < xs.length; j++) {
            // Each segment has ten moves 20 ms apart. From x 100 to 300, the moves land at 120,
            // 140 and so on up to 300, 200 ms in all, fast enough to fling.
            for (int i = 1; i <= 10; i++) {
                time += 20;
                gallery.dispatchTouchEvent(MotionEvent.obtain(down, time, MotionEvent.ACTION_MOVE,
                        xs[j - 1] + (xs[j] - xs[j - 1]) * i / 10, y, 0));
            }
        }
        // The finger lifts at the last position and time with no pause, so the speed measured at
        // release is the swipe's own.
        gallery.dispatchTouchEvent(MotionEvent.obtain(down, time, MotionEvent.ACTION_UP, xs[xs.length - 1], y, 0));
        // Idling the main looper for a second runs the page or collection settle animation.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void swipesTurnCollectionPagesAndMoveBetweenOpenCollections() throws Exception {
        List<String> firstPage = new ArrayList<String>();
        List<String> secondPage = new ArrayList<String>();
        for (int i = 0; i < 18; i++) {
            // Only C10 gets Camera, so moving from C9 to C10 shows a different card.
            addCollection("C" + i, "social", new String[]{i == 10 ? "com.example.camera" : "com.example.mail"});
            (i < 9 ? firstPage : secondPage).add("C" + i);
        }
        NineCardsLauncherActivity activity = startLauncher();
        View grid = activity.findViewById(R.id.collections_grid_layout);
        float left = grid.getWidth() * 0.1f;
        float right = grid.getWidth() * 0.9f;
        assertEquals(firstPage, shown(grid));
        // A right swipe on the first page leaves it in place, since there is no page before it.
        swipe(grid, left, right);
        assertEquals(firstPage, shown(grid));
        swipe(grid, right, left);
        assertEquals(secondPage, shown(grid));
        // Eighteen collections fill two pages of nine, and the third page holds only Add new.
        swipe(grid, right, left);
        assertEquals(Arrays.asList("Add new"), shown(grid));
        // The last page does not move further on another left swipe.
        swipe(grid, right, left);
        assertEquals(Arrays.asList("Add new"), shown(grid));
        swipe(grid, left, right);
        assertEquals(secondPage, shown(grid));

        // C9 is the first collection on the second page.
        tap(grid, "C9");
        passTutorial(activity);
        View cards = activity.findViewById(R.id.cards_layout);
        View topBar = activity.findViewById(R.id.top_bar);
        assertEquals(Arrays.asList("Mail", "Add new"), shown(cards));
        // With a collection open, a left swipe moves to the next collection and its title replaces
        // the old one in the top bar.
        swipe(cards, right, left);
        assertEquals(Arrays.asList("C10"), texts(topBar));
        assertEquals(Arrays.asList("Camera", "Add new"), shown(cards));
        swipe(cards, left, right);
        assertEquals(Arrays.asList("C9"), texts(topBar));
        assertEquals(Arrays.asList("Mail", "Add new"), shown(cards));
    }

    @Test
    public void showsCollectionsAndOpensTheirCards() throws Exception {
        addCollection("Social", "social", new String[]{"com.example.mail", "com.example.camera"});
        addCollection("Photos", "photography", new String[]{"com.example.camera"});
        NineCardsLauncherActivity activity = startLauncher();
        View grid = activity.findViewById(R.id.collections_grid_layout);
        // Add new always follows the saved collections.
        assertEquals(Arrays.asList("Social", "Photos", "Add new"), texts(grid));

        tap(grid, "Social");
        passTutorial(activity);
        View cards = activity.findViewById(R.id.cards_layout);
        assertEquals(View.VISIBLE, cards.getVisibility());
        assertEquals(Arrays.asList("Mail", "Camera", "Add new"), texts(cards));
        assertEquals(Arrays.asList("Social"), texts(activity.findViewById(R.id.top_bar)));

        tap(cards, "Mail");
        Intent started = shadowOf(activity).getNextStartedActivity();
        // The Mail card starts the app's main activity with ACTION_MAIN.
        assertEquals("com.example.mail.MainActivity", started.getComponent().getClassName());
        assertEquals(Intent.ACTION_MAIN, started.getAction());
    }

    @Test
    public void phoneCardsCallOrDialAndAppsWithoutLauncherOpenTheirStorePage() throws Exception {
        // "Gone" is an app card as an installed recommendation leaves it (package only), for a
        // package that has no launcher activity on the device
        addCollection("Mixed", "communication", new String[0],
                card(CardType.PHONE, "Ann", NineCardIntent.OPEN_PHONE, "tel", "555-0101"),
                card(CardType.APP, "Gone", NineCardIntent.OPEN_APP, "package_name", "com.example.gone"));
        // "Lost" is restored from another phone's saved collection: an app that is not installed here
        NineCardIntent lostIntent = new NineCardIntent(NineCardIntent.OPEN_APP);
        // A restored item keeps the package and class of the other phone's app.
        lostIntent.put("package_name", "com.example.lost");
        lostIntent.put("class_name", "com.example.lost.MainActivity");
        UserConfigCollectionItem lost = new UserConfigCollectionItem();
        lost.setTitle("Lost");
        lost.setItemType(CardType.APP.name());
        lost.setMetadata(lostIntent);
        UserConfigCollection restored = new UserConfigCollection();
        restored.setName("Restored");
        restored.setCollectionType(CollectionType.APPS.name());
        restored.setItems(Arrays.asList(lost));
        // Saved through PreloadManager, this collection follows Mixed in the grid.
        RoboGuice.getInjector(Host.context()).getInstance(PreloadManager.class).addCollection(restored);
        NineCardsLauncherActivity activity = startLauncher();

        // With no preference saved, a phone card places the call directly.
        Intent call = tapCard(activity, "Mixed", "Ann");
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:555-0101", call.getDataString());

        // commit writes synchronously, so the next tap already sees direct calls turned off and
        // dials instead.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("directCalls", false).commit();
        tap(activity.findViewById(R.id.cards_layout), "Ann");
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:555-0101", dial.getDataString());

        tap(activity.findViewById(R.id.cards_layout), "Gone");
        // An APP card whose package cannot be launched opens its store page.
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.example.gone", store.getDataString());

        View cards = activity.findViewById(R.id.cards_layout);
        // The left swipe moves from Mixed to the next collection, Restored.
        swipe(cards, cards.getWidth() * 0.9f, cards.getWidth() * 0.1f);
        tap(cards, "Lost");
        assertEquals("market://details?id=com.example.lost", shadowOf(activity).getNextStartedActivity().getDataString());

        // another app's broadcast, sent without the launcher's permission, places no call
        Host.context().createPackageContext("com.example.mail", 0)
                .sendBroadcast(new Intent(NineCardIntent.OPEN_PHONE).putExtra("tel", "555-0199"));
        // The wait gives the broadcast time to reach any receiver.
        Host.rest(2000);
        // Drains every intent started since the last check; none may call the number sent in the
        // broadcast.
        for (Intent started; (started = shadowOf(activity).getNextStartedActivity()) != null; ) {
            assertNotEquals("tel:555-0199", started.getDataString());
        }
    }

    @Test
    public void theNewCollectionsListLeftBeforeTheAppsAreLoadedDoesNotFail() {
        addCollection("Social", "social", new String[]{"com.example.mail"});
        // the apps are still loading when the list opens
        List<Runnable> loading = new ArrayList<Runnable>();
        // While PreloadManager is created, the AsyncTasks it starts are only collected, so the
        // apps stay loading.
        ShadowPausedAsyncTask.overrideExecutor(loading::add);
        RoboGuice.getInjector(Host.context()).getInstance(PreloadManager.class);
        // null restores the normal executor for the rest of the test.
        ShadowPausedAsyncTask.overrideExecutor(null);
        NineCardsLauncherActivity activity = Host.start(NineCardsLauncherActivity.class, new Intent());
        Host.rest(5000);
        // Opens the new collections list before the apps have arrived.
        activity.findViewById(R.id.top_bar_collections_add).performClick();
        Host.rest(2000);
        // the screen is recreated, then the apps arrive
        activity.recreate();
        Host.rest(2000);
        // The held tasks run only after the screen is recreated, so their results reach the old
        // screen's list.
        for (Runnable task : loading) {
            AsyncTask.THREAD_POOL_EXECUTOR.execute(task);
        }
        // The test has no assertion: it passes if no step throws.
        Host.preloadApps();
    }

    @Test
    public void optionsOpenThemesEditThemeSettingsAndGoProForFreeUsersOnly() throws Exception {
        addCollection("Social", "social", new String[]{"com.example.mail"});
        NineCardsLauncherActivity activity = startLauncher();
        // Options in the order of their popup rows.
        Class<?>[] expected = {ThemeGalleryActivity.class, EditThemeActivity.class, NinePreferencesActivity.class,
                BillingActivity.class};
        for (int i = 0; i < expected.length; i++) {
            // The popup is reopened on each pass, because picking an item closes it.
            activity.findViewById(R.id.top_bar_collections_options).performClick();
            Host.rest(2000);
            ListPopupWindow popup = ShadowListPopupWindow.getLatestListPopupWindow();
            // The count is checked on every pass: four rows, including Go Pro, for the free user
            // signed in here.
            assertEquals(4, popup.getListView().getCount());
            if (i == 0) {
                assertEquals(Arrays.asList("Themes", "Edit theme", "Settings", "Go Pro"), texts(popup.getListView()));
            }
            // Picks row i, whose activity must be the i-th expected class.
            popup.performItemClick(i);
            Host.rest(2000);
            assertEquals(expected[i].getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void notificationOfANewAppAddsItToTheCollectionOfItsCategoryAndOpensIt() throws Exception {
        addCollection("Social", "social", new String[]{"com.example.mail"});
        addCollection("Photography", "photography", new String[]{"com.example.camera"});
        // Lens is installed after setUp, so no collection has a card for it yet.
        Host.installApp("com.example.lens", "Lens");
        NotificationManager notificationManager = (NotificationManager) Host.context().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = new Notification();
        notificationManager.notify(1106, notification);
        // One notification is tagged with the new package and one has no tag. The check below
        // needs both gone.
        notificationManager.notify("com.example.lens", 1105, notification);

        Intent intent = new Intent(Host.context(), MainActivity.class);
        intent.putExtra(MainActivity.KEY_INSTALL_PACKAGE, "com.example.lens");
        intent.putExtra(MainActivity.KEY_INSTALL_CATEGORY, "PHOTOGRAPHY");
        intent.putExtra(MainActivity.KEY_INSTALL_TAG_NOTIFY, "com.example.lens");
        MainActivity trampoline = Host.start(MainActivity.class, intent);
        // MainActivity only routes the install and finishes itself.
        assertTrue(trampoline.isFinishing());
        assertEquals(0, shadowOf(notificationManager).size());
        List<CardEntity> cards = CardEntity.list(Host.context().getContentResolver(), "packageName = ?",
                new String[]{"com.example.lens"}, null);
        assertEquals(1, cards.size());
        // Position 1 places Lens after Camera, at position 0 in Photography.
        assertEquals(1, cards.get(0).getPosition());
        Intent installed = null;
        // Keeps the last app_installed broadcast if several were sent.
        for (Intent broadcast : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if ("com.fortysevendeg.ninecardslauncher.app_installed".equals(broadcast.getAction())) {
                installed = broadcast;
            }
        }
        // Photography is collection 1, after Social at 0, in the order added.
        assertEquals(1, installed.getIntExtra(NineCardsLauncherActivity.START_COLLECTION, -1));

        Intent open = shadowOf(trampoline).getNextStartedActivity();
        assertEquals(NineCardsLauncherActivity.class.getName(), open.getComponent().getClassName());
        NineCardsLauncherActivity launcher = Host.start(NineCardsLauncherActivity.class, open);
        Host.rest(3000);
        passTutorial(launcher);
        assertEquals(Arrays.asList("Photography"), texts(launcher.findViewById(R.id.top_bar)));
        // Opened straight into a collection, the launcher hides the collections top bar.
        assertEquals(View.GONE, launcher.findViewById(R.id.top_bar_collections).getVisibility());
        assertEquals(Arrays.asList("Camera", "Lens", "Add new"), texts(launcher.findViewById(R.id.cards_layout)));

        // A package without a launcher activity adds no card, and its collection opens all the same
        intent.putExtra(MainActivity.KEY_INSTALL_PACKAGE, "com.example.service");
        intent.putExtra(MainActivity.KEY_INSTALL_CATEGORY, "SOCIAL");
        trampoline = Host.start(MainActivity.class, intent);
        assertEquals(0, CardEntity.list(Host.context().getContentResolver(), "packageName = ?",
                new String[]{"com.example.service"}, null).size());
        // Social is collection 0, so the launcher is still told to open it even though no card was
        // added.
        assertEquals(0, shadowOf(trampoline).getNextStartedActivity().getIntExtra(NineCardsLauncherActivity.START_COLLECTION, -1));
    }
}
