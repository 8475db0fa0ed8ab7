/*
 * Drives NineCardsLauncherActivity under Robolectric with native graphics, against a backend
 * server, and checks two things: what LauncherManager holds in memory, and the CollectionEntity
 * and CardEntity rows read back through the content resolver. Each test starts from the same
 * fixture. Three apps are installed, and one free collection named Mine sits at position 0 holding
 * the camera app. An account is signed in and the apps are preloaded. Tests act through views
 * found by tag or id and call settle after each step, so that background work and the main looper
 * have run before anything is asserted. The helpers at the end write fixture rows through Host and
 * reduce cards to their terms or titles for comparison.
 */
package com.fortysevendeg.ninecardslauncher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.DragEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.fortysevendeg.ninecardslauncher.activities.NineCardsLauncherActivity;
import com.fortysevendeg.ninecardslauncher.adapters.IconsAdapter;
import com.fortysevendeg.ninecardslauncher.adapters.ListLocalCollectionsAdapter;
import com.fortysevendeg.ninecardslauncher.components.CollectionGalleryLayout;
import com.fortysevendeg.ninecardslauncher.models.CollectionRecommendation;
import com.fortysevendeg.ninecardslauncher.providers.CardEntity;
import com.fortysevendeg.ninecardslauncher.providers.CollectionEntity;
import com.fortysevendeg.ninecardslauncher.services.CreateCollectionRecommendationService;
import com.fortysevendeg.ninecardslauncher.utils.LauncherManager;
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
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.DragEventBuilder;
import org.robolectric.shadows.ShadowToast;

import roboguice.RoboGuice;
import stubs.backend.BackendServer;

/**
 * Creating, editing and removing collections, from the side drawer and the collections grid.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CollectionsTest {

    private BackendServer backend;

    /**
     * Database id of the fixture collection Mine, used to look up its row and cards after edits,
     * moves and deletes.
     */
    private int mine;

    @Before
    public void setUp() throws Exception {
        backend = Host.startBackend();
        Host.installApp("com.example.mail", "Quick Mail");
        Host.installApp("com.example.chat", "Chat Now");
        Host.installApp("com.example.camera", "Pro Camera");
        mine = collection(0, "Mine", "FREE", "");
        card(mine, 0, "Pro Camera", "com.example.camera");
        Host.addGoogleAccount(Host.EMAIL);
        Host.signIn(Host.EMAIL);
        Host.preloadApps();
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    @Test
    public void aCategoryCollectionComesWithItsInstalledApps() {
        NineCardsLauncherActivity activity = openAddCollection();
        ListView list = (ListView) content(activity).getView().findViewWithTag("list");
        ListLocalCollectionsAdapter adapter = (ListLocalCollectionsAdapter) list.getAdapter();
        int communication = -1;
        for (int i = 0; i < adapter.getCount(); i++) {
            if ("COMMUNICATION".equals(adapter.getItem(i).getCategory())) {
                communication = i;
            }
        }
        // getView builds a new row for that position, and its add button is clicked directly,
        // without the row being on screen.
        adapter.getView(communication, null, list).findViewById(R.id.item_add_my_collection).performClick();
        settle();

        // Position 1, since Mine holds position 0.
        Collection collection = launcher().getCollection(1);
        assertEquals(CollectionType.APPS, collection.getType());
        assertEquals("COMMUNICATION", collection.getAppsCategory());
        assertEquals(activity.getString(R.string.communication), collection.getName());
        // The camera app is expected to be left out. Both lists are sorted, so only which apps are
        // present is checked, not their order.
        assertEquals(Arrays.asList("Chat Now", "Quick Mail"), sorted(titles(collection.getItems())));
        CollectionEntity row = CollectionEntity.getByPosition(Host.context().getContentResolver(), 1);
        assertEquals("COMMUNICATION", row.getAppsCategory());
        assertEquals(Arrays.asList("Chat Now", "Quick Mail"), sorted(terms(row.getId())));
    }

    @Test
    public void aFreeCollectionGetsItsNameAndIcon() {
        NineCardsLauncherActivity activity = openAddCollection();
        // Chooses a free collection, which opens the name and icon form.
        content(activity).getView().findViewWithTag("simple_content_add_collection").performClick();
        settle();
        View form = content(activity).getView();
        Spinner icons = (Spinner) form.findViewWithTag("spinner_icon");
        // The icon is set first, so the empty-name check below runs with only the name missing.
        icons.setSelection(((IconsAdapter) icons.getAdapter()).getPositionIcon("music_and_audio"));
        // A name is needed
        form.findViewWithTag("button_confirm").performClick();
        assertEquals(activity.getString(R.string.fieldFormEmpty), ShadowToast.getTextOfLatestToast());
        assertEquals(1, launcher().getCollectionsCount());
        ((EditText) form.findViewWithTag("edit_text_name")).setText(" Weekend ");
        form.findViewWithTag("button_confirm").performClick();
        settle();

        CollectionEntity row = CollectionEntity.getByPosition(Host.context().getContentResolver(), 1);
        assertEquals("FREE", row.getType());
        // The name is stored without the spaces typed around it.
        assertEquals("Weekend", row.getName());
        assertEquals("music_and_audio", row.getIcon());
        // The backend counts the custom collection
        PreloadManager preloadManager = RoboGuice.getInjector(Host.context()).getInstance(PreloadManager.class);
        assertEquals(1, preloadManager.getUserConfigLocal().getStatus().getCustomCollections());

        // Edited from its options, it keeps the new name and icon
        View item = grid(activity).getView(1);
        // The options open first, and the edit button is clicked only after they have settled.
        item.findViewById(R.id.collection_options).performClick();
        settle();
        item.findViewById(R.id.card_collection_edit).performClick();
        settle();
        // Looked up again from the content fragment now shown, instead of reusing the earlier form
        // view.
        form = content(activity).getView();
        EditText name = (EditText) form.findViewWithTag("edit_text_name");
        icons = (Spinner) form.findViewWithTag("spinner_icon");
        // The edit form starts filled with the saved name and icon.
        assertEquals("Weekend", name.getText().toString());
        assertEquals("music_and_audio", icons.getSelectedItem());
        name.setText("Holidays");
        icons.setSelection(((IconsAdapter) icons.getAdapter()).getPositionIcon("social"));
        form.findViewWithTag("button_confirm").performClick();
        settle();
        row = CollectionEntity.getByPosition(Host.context().getContentResolver(), 1);
        assertEquals("Holidays", row.getName());
        assertEquals("social", row.getIcon());
        // The collection in memory changes as well as the row.
        assertEquals("Holidays", launcher().getCollection(1).getName());
    }

    @Test
    public void aRemovedCollectionTakesItsCardsAndTheLastOneStays() {
        int other = collection(1, "Other", "FREE", "");
        card(other, 0, "Quick Mail", "com.example.mail");
        card(other, 1, "Chat Now", "com.example.chat");
        // Loaded again because Other was written after setUp had already loaded the launcher.
        launcher().load();
        NineCardsLauncherActivity activity = start();
        View item = grid(activity).getView(0);
        item.findViewById(R.id.collection_options).performClick();
        settle();
        item.findViewById(R.id.icon_collection_delete).performClick();
        settle();

        assertEquals(1, launcher().getCollectionsCount());
        assertEquals("Other", launcher().getCollection(0).getName());
        // Mine's row and all its cards are gone. Other moves to position 0 and keeps both of its
        // cards.
        assertEquals(null, CollectionEntity.get(Host.context().getContentResolver(), mine));
        assertEquals(0, terms(mine).size());
        assertEquals(other, CollectionEntity.getByPosition(Host.context().getContentResolver(), 0).getId());
        assertEquals(2, terms(other).size());

        // The last collection is not removed, from its options or from the reorder screen
        item = grid(activity).getView(0);
        item.findViewById(R.id.collection_options).performClick();
        settle();
        item.findViewById(R.id.icon_collection_delete).performClick();
        settle();
        assertEquals(activity.getString(R.string.removeLastCollection), ShadowToast.getTextOfLatestToast());
        // Cleared so the second check cannot pass on the toast from the first attempt.
        ShadowToast.reset();
        // Back leaves the options before the cell is long-clicked.
        activity.onBackPressed();
        settle();
        // A long click on the cell opens the reorder screen, where action2 is the delete target.
        grid(activity).getView(0).findViewById(R.id.current).performLongClick();
        settle();
        View delete = activity.findViewById(R.id.action2);
        // No real drag gesture exists, so an entered event and a drop are built by hand and sent
        // to the delete target.
        delete.dispatchDragEvent(DragEventBuilder.newBuilder().setAction(DragEvent.ACTION_DRAG_ENTERED).build());
        delete.dispatchDragEvent(DragEventBuilder.newBuilder().setAction(DragEvent.ACTION_DROP).build());
        settle();
        assertEquals(activity.getString(R.string.removeLastCollection), ShadowToast.getTextOfLatestToast());
        // Refused as before: the collection and both of its cards are still there.
        assertEquals(1, launcher().getCollectionsCount());
        assertEquals(2, terms(other).size());
    }

    @Test
    public void aCollectionIsRecolouredAndReorderedByDrag() {
        int other = collection(1, "Other", "FREE", "");
        launcher().load();
        NineCardsLauncherActivity activity = start();
        View item = grid(activity).getView(0);
        item.findViewById(R.id.collection_options).performClick();
        settle();
        item.findViewById(R.id.card_collection_edit_theme).performClick();
        settle();
        ((ViewGroup) activity.findViewById(R.id.list_colors)).getChildAt(2).performClick();
        settle();
        // Child 2 of the colour list gives colour index 2, saved both in the row and in memory.
        assertEquals(2, CollectionEntity.get(Host.context().getContentResolver(), mine).getThemedColorIndex());
        assertEquals(2, launcher().getCollection(0).getThemedColorIndex());

        // Dragged onto the second cell, the first collection takes its place
        grid(activity).getView(0).findViewById(R.id.current).performLongClick();
        settle();
        // The cells are view groups, which hand drag events to the listener of the cell under the
        // finger; the test hands them to that listener itself
        ViewGroup cells = (ViewGroup) activity.findViewById(R.id.reorder_grid_layout);
        ((View.OnDragListener) cells).onDrag(cells.getChildAt(1), DragEventBuilder.newBuilder().setAction(DragEvent.ACTION_DRAG_ENTERED).build());
        // ENTERED is sent on cell 1, then ENDED, with settle between them so each event's work
        // runs before the next one.
        settle();
        ((View.OnDragListener) cells).onDrag(cells.getChildAt(1), DragEventBuilder.newBuilder().setAction(DragEvent.ACTION_DRAG_ENDED).build());
        settle();
        // Mine, at 0, has swapped places with Other, at 1, both in memory and in the rows.
        assertEquals(Arrays.asList("Other", "Mine"), Arrays.asList(launcher().getCollection(0).getName(), launcher().getCollection(1).getName()));
        assertEquals(other, CollectionEntity.getByPosition(Host.context().getContentResolver(), 0).getId());
        assertEquals(mine, CollectionEntity.getByPosition(Host.context().getContentResolver(), 1).getId());
    }

    @Test
    public void aRecommendedCollectionIsBuiltFromTheBackendsAnswer() {
        NineCardsLauncherActivity activity = openAddCollection();
        // Replaces the add content with the list of recommendations answered by the backend.
        activity.wizardRecommendationsCollections();
        settle();
        ListView list = (ListView) content(activity).getView().findViewById(R.id.list);
        int position = -1;
        for (int i = 0; i < list.getCount(); i++) {
            if ("Communication".equals(((CollectionRecommendation) list.getItemAtPosition(i)).getName())) {
                position = i;
            }
        }
        // A null view is enough for the list to run its item click handling for that position.
        list.performItemClick(null, position, 0);
        // Started services are taken in order until the recommendation service is found, and the
        // others are skipped. The service is then built and started here with the same intent,
        // since Robolectric only records started services.
        Intent intent = shadowOf(activity).getNextStartedService();
        while (!CreateCollectionRecommendationService.class.getName().equals(intent.getComponent().getClassName())) {
            intent = shadowOf(activity).getNextStartedService();
        }
        Robolectric.buildService(CreateCollectionRecommendationService.class, intent).create().startCommand(0, 1);
        settle();

        Collection collection = launcher().getCollection(1);
        assertEquals(CollectionType.FREE, collection.getType());
        assertEquals("Communication", collection.getName());
        assertEquals(9, collection.size());
        // The collection's own apps come first; the installed ones open, the others install
        assertEquals(Arrays.asList("Quick Mail", "Chat Now", "Simple Dialer", "Friends Circle"), titles(collection.getItems()).subList(0, 4));
        // Quick Mail is installed, so it opens as an app. Simple Dialer is not installed here, so
        // it becomes a recommended app.
        assertEquals(CardType.APP, collection.get(0).getType());
        assertEquals(CardType.RECOMMENDED_APP, collection.get(2).getType());
        // Every card in memory also has its row, nine in all.
        assertEquals(9, terms(collection.getDatabaseId()).size());
        boolean broadcast = false;
        // Any broadcast with this action passes, whatever else was sent.
        for (Intent sent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            broadcast |= "com.fortysevendeg.ninecardslauncher.create_collection_recommendation".equals(sent.getAction());
        }
        assertTrue(broadcast);
    }

    private NineCardsLauncherActivity start() {
        NineCardsLauncherActivity activity = Host.start(NineCardsLauncherActivity.class,
                new Intent(Host.context(), NineCardsLauncherActivity.class));
        settle();
        return activity;
    }

    private NineCardsLauncherActivity openAddCollection() {
        NineCardsLauncherActivity activity = start();
        activity.findViewById(R.id.top_bar_collections_add).performClick();
        settle();
        return activity;
    }

    /**
     * Runs four rounds of advancing the main looper one second and then calling Host.rest(2000).
     * The repeats let work posted from background threads, and any work that it posts in turn,
     * reach the main thread before the test checks.
     */
    private static void settle() {
        for (int i = 0; i < 4; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            Host.rest(2000);
        }
    }

    /**
     * Comes from the application's injector, so every call returns the collections as the launcher
     * holds them.
     */
    private static LauncherManager launcher() {
        return RoboGuice.getInjector(Host.context()).getInstance(LauncherManager.class);
    }

    private static CollectionGalleryLayout grid(NineCardsLauncherActivity activity) {
        return (CollectionGalleryLayout) activity.findViewById(R.id.collections_grid_layout);
    }

    /**
     * The fragment currently in R.id.fragment_content, whose views change as the screens above
     * replace one another.
     */
    private static Fragment content(NineCardsLauncherActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_content);
    }

    /**
     * Terms of the collection's card rows, in position order. An id with no cards gives an empty
     * list.
     */
    private static List<String> terms(int collectionId) {
        List<String> terms = new ArrayList<String>();
        for (CardEntity card : CardEntity.list(Host.context().getContentResolver(), "collection_id = ?",
                new String[]{String.valueOf(collectionId)}, "position asc")) {
            terms.add(card.getTerm());
        }
        return terms;
    }

    private static List<String> titles(List<LauncherItem> items) {
        List<String> titles = new ArrayList<String>();
        for (LauncherItem item : items) {
            titles.add(item.getTitle());
        }
        return titles;
    }

    /**
     * Sorts in place and returns the same list.
     */
    private static List<String> sorted(List<String> list) {
        java.util.Collections.sort(list);
        return list;
    }

    /**
     * Returns the id of the new row. Every fixture collection passes "free" as the last argument.
     */
    private static int collection(int position, String name, String type, String category) {
        return Host.collection(position, name, type, category, "free");
    }

    /**
     * Every fixture card is of type APP, with the title and package of an installed app.
     */
    private static void card(int collectionId, int position, String title, String packageName) {
        Host.card(collectionId, position, title, packageName, "APP");
    }
}
