/*
 * Robolectric tests that edit collection cards through the launcher's UI: adding apps, contacts,
 * shortcuts and recommendations, renaming, moving, removing, swapping promotions, changing icons
 * and reordering by drag. setUp starts a stub backend, registers a fake contacts provider,
 * installs three apps, creates a Communication APPS collection at position 0 holding a Quick Mail
 * card and a FREE collection at position 1, signs in and preloads the apps. Each test opens the
 * launcher at a collection with startAt, drives views with clicks, touch and drag events, calls
 * settle after each step, and then checks the card rows in the provider, LauncherManager's loaded
 * collections and the views on screen. Helpers find views by text, climb to a clickable ancestor
 * and write or read test PNGs; ContactsProvider records the photo row the app writes.
 */
package com.fortysevendeg.ninecardslauncher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.fortysevendeg.ninecardslauncher.activities.NineCardsLauncherActivity;
import com.fortysevendeg.ninecardslauncher.components.CardGalleryLayout;
import com.fortysevendeg.ninecardslauncher.components.SearchNineView;
import com.fortysevendeg.ninecardslauncher.providers.CardEntity;
import com.fortysevendeg.ninecardslauncher.utils.LauncherManager;
import com.fortysevendeg.ninecardslauncher.utils.NineCardIntent;
import com.fortysevendeg.ninecardslauncher.utils.objects.LauncherItem;
import com.fortysevendeg.ninecardslauncher.utils.types.CardType;
import com.fortysevendeg.ninecardslauncher.utils.types.CollectionType;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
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
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.DragEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import roboguice.RoboGuice;
import stubs.backend.BackendServer;

/**
 * Adding, editing, moving and removing the cards of a collection, through the side drawer of the
 * home screen and the reorder screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CardsTest {

    /**
     * Stub server stopped in tearDown; the store-search test invalidates its sessions.
     */
    private BackendServer backend;

    /**
     * Row id of the Communication collection, at position 0.
     */
    private int communication;

    /**
     * Row id of the FREE collection named Mine, at position 1.
     */
    private int free;

    /**
     * Kept so tests can read the photo values the app writes to it.
     */
    private ContactsProvider contacts;

    @Before
    public void setUp() throws Exception {
        backend = Host.startBackend();
        // The device's contacts, which every device has
        contacts = Robolectric.setupContentProvider(ContactsProvider.class, "com.android.contacts");
        // The three apps are installed before Host.preloadApps runs at the end of setUp.
        Host.installApp("com.example.mail", "Quick Mail");
        Host.installApp("com.example.chat", "Chat Now");
        Host.installApp("com.example.music", "Tune Player");
        communication = collection(0, "Communication", CollectionType.APPS, "COMMUNICATION");
        // Quick Mail is the only card of Communication, at position 0.
        card(communication, 0, "Quick Mail", "com.example.mail");
        // A FREE collection has no category; collection() gives it the icon "free".
        free = collection(1, "Mine", CollectionType.FREE, "");
        Host.addGoogleAccount(Host.EMAIL);
        Host.signIn(Host.EMAIL);
        Host.preloadApps();
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    @Test
    public void addsAnInstalledAppFromTheAppsList() {
        // Position 0 is Communication.
        NineCardsLauncherActivity activity = startAt(0);
        activity.findViewById(R.id.top_bar_cards_add).performClick();
        settle();
        // The add-card screen's list is the fragment placed in fragment_content.
        View list = content(activity).getView();
        // Taps go to the nearest ancestor with a click listener, since the label itself may have
        // none.
        clickable(findText(list, "Chat Now")).performClick();
        // An app already in the collection is not added twice
        clickable(findText(list, "Quick Mail")).performClick();
        settle();

        assertEquals(Arrays.asList("Quick Mail", "Chat Now"), titles(launcher().getCollection(0).getItems()));
        List<CardEntity> rows = cards(communication);
        assertEquals(2, rows.size());
        // The added card comes after the existing one, index 1 by position, with the app's label
        // as its term.
        assertEquals("com.example.chat", rows.get(1).getPackageName());
        assertEquals("Chat Now", rows.get(1).getTerm());
    }

    @Test
    public void aContactsNumberBecomesAPhoneCard() {
        // Position 1 is the FREE collection, whose add screen has a contacts section.
        NineCardsLauncherActivity activity = startAt(1);
        openContact(activity, "Ana Lopez");
        // The number picker is an AlertDialog owned by a DialogFragment tagged "dialog".
        AlertDialog dialog = (AlertDialog) ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("dialog")).getDialog();
        // The number comes from ContactsProvider's /data/phones row for contact 7.
        clickable(findText(dialog.getWindow().getDecorView(), "600 111 222")).performClick();
        settle();

        LauncherItem item = launcher().getCollection(1).get(0);
        assertEquals(CardType.PHONE, item.getType());
        // The dialled number is kept as the tel extra of the card's intent.
        assertEquals("600 111 222", item.getIntent().getIntentExtras().get("tel"));
        assertEquals("PHONE", cards(free).get(0).getType());
        assertEquals("Ana Lopez", cards(free).get(0).getTerm());
    }

    @Test
    public void theContactsDialogRecreatedByTheSystemCloses() {
        NineCardsLauncherActivity activity = startAt(1);
        openContact(activity, "Ana Lopez");
        // recreate() destroys and rebuilds the activity as a configuration change would.
        activity.recreate();
        settle();
        // Whatever dialog is restored after recreation must not be showing.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void aRenamedCardKeepsItsNameAfterReload() {
        NineCardsLauncherActivity activity = startAt(0);
        // View 0 is the Quick Mail card.
        View card = cardsLayout(activity).getView(0);
        card.findViewById(R.id.card_options).performClick();
        settle();
        card.findViewById(R.id.card_option_edit).performClick();
        settle();
        View form = content(activity).getView();
        // The form's fields are found by tag.
        EditText name = (EditText) form.findViewWithTag("edit_text_name");
        assertEquals("Quick Mail", name.getText().toString());
        // An empty name is refused
        name.setText("  ");
        form.findViewWithTag("button_confirm").performClick();
        // The blank name is refused with a toast, and the stored term stays as it was.
        assertEquals(activity.getString(R.string.fieldFormEmpty), ShadowToast.getTextOfLatestToast());
        assertEquals("Quick Mail", cards(communication).get(0).getTerm());
        // Surrounding spaces are trimmed, so " Mail Box " is stored as "Mail Box".
        name.setText(" Mail Box ");
        form.findViewWithTag("button_confirm").performClick();
        settle();

        // Reloading rebuilds LauncherManager from the provider, so the title checked next comes
        // from the stored row.
        launcher().load();
        assertEquals("Mail Box", launcher().getCollection(0).get(0).getTitle());
        assertEquals("Mail Box", cards(communication).get(0).getTerm());
        assertEquals(View.VISIBLE, findText(cardsLayout(activity), "Mail Box").getVisibility());
    }

    @Test
    public void aCardMovedToAnotherCollectionMovesItsRow() {
        // A card is put in Mine before the launcher starts, and load() brings LauncherManager up
        // to date with the new row.
        card(free, 0, "Tune Player", "com.example.music");
        launcher().load();
        NineCardsLauncherActivity activity = startAt(0);
        // Dropping the first card on action1 opens the move dialog.
        dropOnAction(activity, R.id.action1);
        AlertDialog dialog = (AlertDialog) ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("dialog")).getDialog();
        // The dialog lists only the other collection, Mine, not Communication itself.
        assertEquals(1, dialog.getListView().getCount());
        assertEquals("Mine", dialog.getListView().getItemAtPosition(0));
        shadowOf(dialog).clickOnItem(0);
        settle();

        assertEquals(0, cards(communication).size());
        List<CardEntity> rows = cards(free);
        // The moved card goes after Mine's existing card, so it takes position 1.
        assertEquals(Arrays.asList("Tune Player", "Quick Mail"), Arrays.asList(rows.get(0).getTerm(), rows.get(1).getTerm()));
        assertEquals(1, rows.get(1).getPosition());
        assertEquals(Arrays.asList("Tune Player", "Quick Mail"), titles(launcher().getCollection(1).getItems()));
        // Communication is left empty in memory as well as in the provider.
        assertEquals(0, launcher().getCollection(0).size());
    }

    @Test
    public void theMoveDialogRecreatedByTheSystemCloses() {
        NineCardsLauncherActivity activity = startAt(0);
        // dropOnAction leaves the move dialog open when the activity is recreated.
        dropOnAction(activity, R.id.action1);
        activity.recreate();
        settle();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void aPromotedCardIsRemovedOnlyWithPro() {
        card(communication, 1, "Chat Now", "com.example.chat");
        // The row at position 0, Quick Mail, is turned into a promoted card in place.
        CardEntity promoted = cards(communication).get(0);
        promoted.setType("PROMOTED_APP");
        promoted.update(Host.context());
        launcher().load();
        NineCardsLauncherActivity activity = startAt(0);
        // Dropping a promoted card on action2 starts billing instead of removing it.
        dropOnAction(activity, R.id.action2);
        Intent billing = shadowOf(activity).getNextStartedActivity();
        // Other started activities are skipped until the billing screen.
        while (!billing.getComponent().getClassName().endsWith(".BillingActivity")) {
            billing = shadowOf(activity).getNextStartedActivity();
        }
        assertEquals(1, billing.getIntExtra("__billing_type__", 0));
        // Both rows remain, so the promoted card was not removed.
        assertEquals(2, cards(communication).size());

        // A card that is not promoted goes from its options
        View card = cardsLayout(activity).getView(1);
        // View 1 is Chat Now, a plain app card.
        card.findViewById(R.id.card_options).performClick();
        settle();
        card.findViewById(R.id.card_option_delete).performClick();
        settle();
        assertEquals(Arrays.asList("Quick Mail"), titles(launcher().getCollection(0).getItems()));
        assertEquals(1, cards(communication).size());
    }

    @Test
    public void aPromotedCardIsSwappedForAnotherPromotion() {
        card(communication, 1, "Old Promotion", "com.example.old");
        // The row at position 1, the placeholder card, is made promoted.
        CardEntity promoted = cards(communication).get(1);
        promoted.setType("PROMOTED_APP");
        promoted.update(Host.context());
        launcher().load();
        NineCardsLauncherActivity activity = startAt(0);
        View card = cardsLayout(activity).getView(1);
        card.findViewById(R.id.card_options).performClick();
        settle();
        // The change option asks for a new promotion to replace this card.
        card.findViewById(R.id.card_option_change).performClick();
        settle();

        // The only app of the category that is neither installed nor promoted already
        CardEntity row = cards(communication).get(1);
        assertEquals("com.example.dialer", row.getPackageName());
        assertEquals("Simple Dialer", row.getTerm());
        assertEquals("PROMOTED_APP", row.getType());
        // The swap shows in LauncherManager's collection as well as in the row.
        assertEquals("Simple Dialer", launcher().getCollection(0).get(1).getTitle());
    }

    @Test
    public void aShortcutBecomesAShortcutCard() throws Exception {
        // A shortcut-making activity of the installed music app, labelled "Playlist", is
        // registered with an ACTION_CREATE_SHORTCUT filter so the shortcut list can find it.
        ComponentName picker = new ComponentName("com.example.music", "com.example.music.PlaylistShortcut");
        shadowOf(Host.context().getPackageManager()).addActivityIfNotPresent(picker).nonLocalizedLabel = "Playlist";
        shadowOf(Host.context().getPackageManager()).addIntentFilterForActivity(picker, new IntentFilter(Intent.ACTION_CREATE_SHORTCUT));
        NineCardsLauncherActivity activity = startAt(1);
        activity.findViewById(R.id.top_bar_cards_add).performClick();
        settle();
        ((ViewGroup) activity.findViewById(R.id.menu_simple_content)).getChildAt(3).performClick();
        settle();
        ListView list = (ListView) content(activity).getView().findViewById(R.id.list);
        // The list holds only that activity.
        assertEquals(Arrays.asList("Playlist"), texts(list));
        list.performItemClick(null, 0, 0);
        // Started-for-result intents are skipped until the one carrying the new-shortcut request
        // code.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        while (started.requestCode != NineCardsLauncherActivity.REQUEST_CODE_NEW_SHORTCUT_ADDED) {
            started = shadowOf(activity).getNextStartedActivityForResult();
        }
        assertEquals(picker, started.intent.getComponent());
        // The picker's answer carries the shortcut's name and the intent to store on the card.
        Intent result = new Intent();
        result.putExtra(Intent.EXTRA_SHORTCUT_NAME, "Road Trip");
        result.putExtra(Intent.EXTRA_SHORTCUT_INTENT, new Intent(Intent.ACTION_VIEW, Uri.parse("content://com.example.music/playlists/7")));
        // receiveResult delivers the answer to the activity as onActivityResult.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, result);
        settle();

        LauncherItem item = launcher().getCollection(1).get(0);
        assertEquals(CardType.SHORTCUT, item.getType());
        assertEquals("Road Trip", item.getTitle());
        assertEquals("com.example.music", item.getIntent().getIntentExtras().get("package_name"));
        // The card keeps the shortcut's data Uri.
        assertEquals("content://com.example.music/playlists/7", item.getIntent().getDataString());
        assertEquals("SHORTCUT", cards(free).get(0).getType());
    }

    @Test
    public void aStoreSearchAnsweredWithAnErrorLeavesTheInstalledApps() {
        NineCardsLauncherActivity activity = startAt(0);
        activity.findViewById(R.id.top_bar_cards_add).performClick();
        settle();
        View list = content(activity).getView();
        // The search icon reveals the search view.
        list.findViewWithTag("simple_content_search_icon").performClick();
        SearchNineView search = (SearchNineView) list.findViewWithTag("simple_content_search");
        // Trailing spaces are not part of the query
        search.getEditText().setText("radio ");
        settle();
        // With the stub backend answering, the list shows the store heading and one result.
        assertEquals(Arrays.asList(activity.getString(R.string.googlePlayTitle), "Open Radio"), texts(list.findViewWithTag("list")));

        // The session has expired and the account it was opened with is gone from the device, so
        // the backend answers the search with 401 and it cannot sign in again
        backend.invalidateSessions();
        AccountManager.get(activity).removeAccountExplicitly(new Account(Host.EMAIL, "com.google"));
        search.getEditText().setText("chat");
        settle();
        // The query is checked in log tag "9Cards", showing the search was sent even though its
        // answer was an error.
        boolean searched = false;
        for (ShadowLog.LogItem log : ShadowLog.getLogsForTag("9Cards")) {
            searched |= log.msg.equals("Search: 'chat'");
        }
        assertTrue(searched);
        // Only the installed app matching "chat" is left.
        assertEquals(Arrays.asList("Chat Now"), texts(list.findViewWithTag("list")));

        // Closing the search brings back the collection's category
        search.findViewById(R.id.search_close).performClick();
        settle();
        // Full list: installed apps, then the recommendations heading and the one recommended app.
        assertEquals(Arrays.asList("Chat Now", "Quick Mail", activity.getString(R.string.recommendations), "Simple Dialer"),
                texts(list.findViewWithTag("list")));
    }

    @Test
    public void aContactCardsNewIconIsCroppedAndSavedAsTheContactsPhoto() throws Exception {
        // Two contact cards in Mine, phone at position 0 and email at position 1, each with a 48
        // by 48 red image.
        File phoneImage = contactCard(0, "PHONE", NineCardIntent.OPEN_PHONE, "tel", "600 111 222");
        File emailImage = contactCard(1, "EMAIL", NineCardIntent.OPEN_EMAIL, "email", "ana@example.com");
        NineCardsLauncherActivity activity = startAt(1);
        // New 400-pixel icon for the phone card.
        newIcon(activity, 0, 400);

        // The card keeps its image file, which now holds the cropped picture
        launcher().load();
        // The image path is unchanged; only the file's contents are replaced.
        assertEquals(phoneImage.getPath(), launcher().getCollection(1).get(0).getImagePath());
        // The stored file is now 400 wide, the cropper's size, not the original 48.
        assertEquals(400, decode(phoneImage).getWidth());
        // The card's front shows the cropper's blue image.
        assertEquals(Color.BLUE, bitmap(cardsLayout(activity).getView(0).getViewFront().findViewById(R.id.card_photo)).getPixel(0, 0));
        // Ana had no photo row: one is added to her raw contact
        assertEquals(Long.valueOf(71), contacts.photo.getAsLong(ContactsContract.Data.RAW_CONTACT_ID));
        // The saved photo bytes decode to 400 pixels high.
        assertEquals(400, photoSize());

        // An email card finds the contact by its address and updates the photo row she has now
        newIcon(activity, 1, 300);
        assertEquals(300, decode(emailImage).getWidth());
        assertEquals(300, photoSize());
    }

    @Test
    public void aRecommendedAppInstalledNowIsAddedAndOpensTheStore() {
        NineCardsLauncherActivity activity = startAt(0);
        activity.findViewById(R.id.top_bar_cards_add).performClick();
        settle();
        // The APPS collection's sections: applications, recommendations, shortcuts
        ((ViewGroup) activity.findViewById(R.id.menu_simple_content)).getChildAt(1).performClick();
        settle();
        // The recommendations list is found by tag.
        ListView list = (ListView) content(activity).getView().findViewWithTag("list");
        // The list fills from the backend; the loop rests up to 50 times 200 ms until it has a
        // child.
        for (int i = 0; i < 50 && list.getChildCount() == 0; i++) {
            Host.rest(200);
        }
        assertEquals("Simple Dialer", ((TextView) list.getChildAt(0).findViewById(R.id.item_term)).getText().toString());
        list.getChildAt(0).findViewById(R.id.item_install_now).performClick();
        settle();

        List<CardEntity> rows = cards(communication);
        assertEquals(2, rows.size());
        assertEquals("com.example.dialer", rows.get(1).getPackageName());
        // The new card is typed RECOMMENDED_APP, though the dialer app was never installed in
        // setUp.
        assertEquals("RECOMMENDED_APP", rows.get(1).getType());
        assertEquals("Simple Dialer", launcher().getCollection(0).get(1).getTitle());
        Intent store = shadowOf(activity).getNextStartedActivity();
        // Other started activities are skipped until an ACTION_VIEW one.
        while (store != null && !Intent.ACTION_VIEW.equals(store.getAction())) {
            store = shadowOf(activity).getNextStartedActivity();
        }
        // The store is opened on the package's market URI.
        assertEquals("market://details?id=com.example.dialer", store.getDataString());
    }

    @Test
    public void aCardIsReorderedByLongPressAndDrag() {
        // Two more cards join Quick Mail, giving Quick Mail, Chat Now, Tune Player at positions 0
        // to 2.
        card(communication, 1, "Chat Now", "com.example.chat");
        card(communication, 2, "Tune Player", "com.example.music");
        launcher().load();
        NineCardsLauncherActivity activity = startAt(0);
        // The finger holds the third card until the long press opens the reorder screen
        View front = cardsLayout(activity).getView(2).getViewFront();
        long down = SystemClock.uptimeMillis();
        // Only ACTION_DOWN is sent, with no ACTION_UP, so settle's advance of the main looper's
        // clock lets the long press fire.
        front.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, front.getWidth() / 2f, front.getHeight() / 2f, 0));
        settle();
        // then drags it over the first slot and, once the others have made room (the card under
        // the finger is now the dragged one), back over the second one, and lifts there
        drag(activity, DragEvent.ACTION_DRAG_STARTED, -1);
        // The drag starts over slot 2, where the held card is, then moves over slot 0.
        drag(activity, DragEvent.ACTION_DRAG_LOCATION, 2);
        drag(activity, DragEvent.ACTION_DRAG_LOCATION, 0);
        settle();
        ViewGroup cells = (ViewGroup) activity.findViewById(R.id.reorder_grid_layout);
        // The first card has stepped onto the second slot
        assertEquals(cells.getChildAt(1).getLeft(), (int) cells.getChildAt(0).getX());
        // Back over slot 0, which now holds the dragged card, then over slot 1.
        drag(activity, DragEvent.ACTION_DRAG_LOCATION, 0);
        drag(activity, DragEvent.ACTION_DRAG_LOCATION, 1);
        settle();
        // Dropped at slot 1, then ended with no place.
        drag(activity, DragEvent.ACTION_DROP, 1);
        drag(activity, DragEvent.ACTION_DRAG_ENDED, -1);
        settle();

        // Tune Player went from slot 2 to slot 1 and Chat Now shifted from slot 1 to slot 2.
        List<String> order = Arrays.asList("Quick Mail", "Tune Player", "Chat Now");
        List<String> screen = new ArrayList<String>();
        for (int i = 0; i < 3; i++) {
            screen.add(((TextView) cardsLayout(activity).getView(i).getViewFront().findViewById(R.id.card_term)).getText().toString());
        }
        assertEquals(order, screen);
        List<CardEntity> rows = cards(communication);
        assertEquals(order, Arrays.asList(rows.get(0).getTerm(), rows.get(1).getTerm(), rows.get(2).getTerm()));
        // The positions are rewritten to 0, 1 and 2 in the new order.
        assertEquals(Arrays.asList(0, 1, 2), Arrays.asList(rows.get(0).getPosition(), rows.get(1).getPosition(), rows.get(2).getPosition()));
        // Reloading confirms the order comes from the stored rows.
        launcher().load();
        assertEquals(order, titles(launcher().getCollection(0).getItems()));
    }

    private File contactCard(int position, String type, String action, String key, String value) throws Exception {
        // The file name follows the intent key, e.g. card_tel.png, so the two contact cards get
        // separate files.
        File image = new File(Host.context().getFilesDir(), "card_" + key + ".png");
        png(image, 48, 48, Color.RED);
        // The card's intent is an action with one extra, e.g. OPEN_PHONE with tel.
        NineCardIntent intent = new NineCardIntent();
        intent.setAction(action);
        intent.put(key, value);
        CardEntity entity = new CardEntity();
        entity.setPosition(position);
        entity.setCollectionId(free);
        entity.setTerm("Ana Lopez");
        entity.setType(type);
        entity.setIntent(intent.toJson());
        entity.setImagePath(image.getPath());
        entity.insert(Host.context());
        // Reloaded so LauncherManager holds the new row.
        launcher().load();
        return image;
    }

    /**
     * Changes a card's icon in EditCardFragment: picks an image, crops it to a square of the given
     * size, confirms and saves it as the contact's photo.
     */
    private void newIcon(NineCardsLauncherActivity activity, int position, int size) throws Exception {
        View card = cardsLayout(activity).getView(position);
        card.findViewById(R.id.card_options).performClick();
        settle();
        card.findViewById(R.id.card_option_edit).performClick();
        settle();
        View form = content(activity).getView();
        form.findViewWithTag("content_icon").performClick();
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        // Only the low 16 bits hold the request code: a start from a support-library fragment
        // packs the fragment's index into the upper bits.
        assertEquals(210, pick.requestCode & 0xffff);
        // The started intent wraps the actual request in EXTRA_INTENT.
        Intent getContent = pick.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, getContent.getAction());
        assertEquals("image/*", getContent.getType());
        // The picker answers with a photo of this machine
        File picked = File.createTempFile("picked", ".png");
        png(picked, 300, 200, Color.GREEN);
        // The result's data is a file Uri to the picked PNG.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        settle();
        // Accepting the pick starts the crop request next.
        ShadowActivity.IntentForResult crop = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(211, crop.requestCode & 0xffff);
        assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
        // The picked image is copied to the aux file, which is what gets cropped (its pixels are
        // not the picked ones: Robolectric's MediaStore decodes every Uri as a blank bitmap)
        File aux = new File(activity.getExternalFilesDir(null), "icon_aux_icon");
        // The crop's input is the aux file in the external files dir.
        assertEquals(Uri.fromFile(aux), crop.intent.getData());
        assertNotNull(decode(aux));
        // The cropper writes its answer where it was told to
        png(new File(((Uri) crop.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()), size, size, Color.BLUE);
        // The result carries no data; the activity has to read the output file.
        shadowOf(activity).receiveResult(crop.intent, Activity.RESULT_OK, null);
        settle();
        // The form's preview now shows the cropped image at its full size.
        assertEquals(size, bitmap(form.findViewWithTag("edit_icon")).getWidth());
        form.findViewWithTag("button_confirm").performClick();
        settle();
        AlertDialog dialog = (AlertDialog) ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("dialog")).getDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
    }

    private int photoSize() {
        // The photo bytes stored in the provider are decoded; the image is square, so its height
        // equals the crop size.
        byte[] photo = contacts.photo.getAsByteArray(ContactsContract.CommonDataKinds.Photo.PHOTO);
        return BitmapFactory.decodeByteArray(photo, 0, photo.length).getHeight();
    }

    private NineCardsLauncherActivity startAt(int collection) {
        Intent intent = new Intent(Host.context(), NineCardsLauncherActivity.class);
        // START_COLLECTION takes the collection's position, not its row id.
        intent.putExtra(NineCardsLauncherActivity.START_COLLECTION, collection);
        NineCardsLauncherActivity activity = Host.start(NineCardsLauncherActivity.class, intent);
        // settle lets the launcher finish starting before the test touches its views.
        settle();
        return activity;
    }

    /**
     * Opens the add-card screen's contacts section and taps the contact, which asks for one of its
     * numbers or addresses.
     */
    private void openContact(NineCardsLauncherActivity activity, String name) {
        activity.findViewById(R.id.top_bar_cards_add).performClick();
        settle();
        // The FREE collection's sections: applications, recommendations, contacts, shortcuts
        ((ViewGroup) activity.findViewById(R.id.menu_simple_content)).getChildAt(2).performClick();
        settle();
        // The contacts grid is found by tag.
        GridView grid = (GridView) content(activity).getView().findViewWithTag("grid");
        View contact = findText(grid, name);
        // Climbs from the name's text view to the grid's direct child, the cell that an item click
        // needs.
        while (contact.getParent() != grid) {
            contact = (View) contact.getParent();
        }
        // The adapter position is the child's index plus the first visible position, since the
        // grid holds only the visible cells.
        grid.performItemClick(contact, grid.indexOfChild(contact) + grid.getFirstVisiblePosition(), 0);
        settle();
    }

    /**
     * Long-presses the first card and drops it on one of the reorder screen's actions.
     */
    private void dropOnAction(NineCardsLauncherActivity activity, int action) {
        // The long press on the first card's front opens the reorder screen.
        cardsLayout(activity).getView(0).getViewFront().performLongClick();
        settle();
        // The reorder screen gives the top bar's actions its own ids
        View target = activity.findViewById(action);
        // The target gets ENTERED and then DROP directly, with no coordinates.
        target.dispatchDragEvent(DragEventBuilder.newBuilder().setAction(DragEvent.ACTION_DRAG_ENTERED).build());
        target.dispatchDragEvent(DragEventBuilder.newBuilder().setAction(DragEvent.ACTION_DROP).build());
        settle();
    }

    /**
     * A drag event as the window hands it to the activity's views, at the centre of a slot of the
     * reorder grid (-1: no place).
     */
    private static void drag(NineCardsLauncherActivity activity, int action, int slot) {
        DragEventBuilder event = DragEventBuilder.newBuilder().setAction(action);
        // A slot of -1 leaves the event without coordinates.
        if (slot >= 0) {
            View grid = activity.findViewById(R.id.reorder_grid_layout);
            View cell = ((ViewGroup) grid).getChildAt(slot);
            int[] at = new int[2];
            grid.getLocationInWindow(at);
            // Window coordinates of the cell's centre: the grid's window location plus the cell's
            // offset inside the grid plus half its size, e.g. grid at x 0 and a cell with left 200
            // and width 100 give x 250.
            event.setX(at[0] + cell.getLeft() + cell.getWidth() / 2f).setY(at[1] + cell.getTop() + cell.getHeight() / 2f);
        }
        // Sent from the decor view so the framework hands it on to the views under the point.
        activity.getWindow().getDecorView().dispatchDragEvent(event.build());
    }

    private static void settle() {
        // Four rounds: each advances the main looper's clock by a second, running delayed messages
        // that are due, then rests 2000 ms for background work.
        for (int i = 0; i < 4; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            Host.rest(2000);
        }
    }

    private static void png(File file, int width, int height, int color) throws Exception {
        FileOutputStream out = new FileOutputStream(file);
        // An ARGB_8888 bitmap filled with one colour; the quality of 100 does not matter for PNG,
        // which is lossless.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
    }

    private static Bitmap decode(File file) throws Exception {
        FileInputStream in = new FileInputStream(file);
        // decodeStream returns null when the file holds no image, and decode passes that on.
        Bitmap bitmap = BitmapFactory.decodeStream(in);
        in.close();
        return bitmap;
    }

    private static Bitmap bitmap(View image) {
        // Works only for an ImageView whose drawable is a BitmapDrawable; other views fail the
        // casts.
        return ((BitmapDrawable) ((ImageView) image).getDrawable()).getBitmap();
    }

    private static LauncherManager launcher() {
        // LauncherManager from the RoboGuice injector, holding the loaded collections that tests
        // reload and read.
        return RoboGuice.getInjector(Host.context()).getInstance(LauncherManager.class);
    }

    private static CardGalleryLayout cardsLayout(NineCardsLauncherActivity activity) {
        return (CardGalleryLayout) activity.findViewById(R.id.cards_layout);
    }

    private static Fragment content(NineCardsLauncherActivity activity) {
        // The fragment that the add and edit screens are shown in.
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_content);
    }

    private static List<CardEntity> cards(int collectionId) {
        // Rows of one collection in position order, so list indexes match the card order.
        return CardEntity.list(Host.context().getContentResolver(), "collection_id = ?",
                new String[]{String.valueOf(collectionId)}, "position asc");
    }

    private static List<String> titles(List<LauncherItem> items) {
        List<String> titles = new ArrayList<String>();
        for (LauncherItem item : items) {
            titles.add(item.getTitle());
        }
        return titles;
    }

    private static List<String> texts(View view) {
        List<String> texts = new ArrayList<String>();
        Host.texts(view, texts);
        return texts;
    }

    private static View clickable(View view) {
        // Walks up through parents until one has a click listener.
        while (!view.hasOnClickListeners()) {
            view = (View) view.getParent();
        }
        return view;
    }

    private static View findText(View view, String text) {
        // Depth-first with children in order; the first TextView whose whole text equals the
        // string wins, and null means none matched.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static int collection(int position, String name, CollectionType type, String category) {
        // FREE collections pass an empty category and get the icon "free"; others use the
        // lower-cased category, e.g. COMMUNICATION gives communication.
        return Host.collection(position, name, type.name(), category, category.isEmpty() ? "free" : category.toLowerCase());
    }

    private static void card(int collectionId, int position, String title, String packageName) {
        // Every card made here is of type APP.
        Host.card(collectionId, position, title, packageName, "APP");
    }

    /**
     * The device's contacts: one contact with a phone number, an email address and no photo yet.
     */
    public static class ContactsProvider extends ContentProvider {

        /**
         * Every cursor uses these columns whatever projection is asked for; rows use contact 7,
         * raw contact 71 and phone data row 70.
         */
        private static final String[] COLUMNS = {"_id", "contact_id", "display_name", "data1", "has_phone_number", "starred", "photo_uri"};

        /**
         * The inserted photo row's values, null until the app inserts one; update merges later
         * values into it.
         */
        private ContentValues photo;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // An unmatched URI gets an empty cursor, which reads as no contact.
            MatrixCursor cursor = new MatrixCursor(COLUMNS);
            String path = uri.getPath();
            if (path.equals("/contacts")) {
                cursor.addRow(new Object[]{7, 7, "Ana Lopez", null, "1", "0", null});
            } else if (path.equals("/phone_lookup/600 111 222")) {
                cursor.addRow(new Object[]{7, 7, "Ana Lopez", null, "1", "0", null});
            } else if (path.equals("/data/emails") && Arrays.equals(selectionArgs, new String[]{"ana@example.com"})) {
                cursor.addRow(new Object[]{71, 7, "Ana Lopez", "ana@example.com", "1", "0", null});
            } else if (path.equals("/raw_contacts") && Arrays.equals(selectionArgs, new String[]{"7"})) {
                cursor.addRow(new Object[]{71, 7, "Ana Lopez", null, "1", "0", null});
            } else if (path.equals("/data/phones") && (selection == null || selection.replace(" ", "").equals("contact_id=7"))) {
                cursor.addRow(new Object[]{70, 7, "Ana Lopez", "600 111 222", "1", "0", null});
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Only photo rows inserted under /data are recorded; the insert returns no Uri.
            if (uri.getPath().equals("/data") && ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE.equals(values.getAsString("mimetype"))) {
                photo = values;
            }
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            // An update applies only once a photo row exists and the args name contact 7 and the
            // photo mimetype; it then reports 1 row changed.
            if (photo == null || !Arrays.equals(selectionArgs, new String[]{"7", ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE})) {
                return 0;
            }
            photo.putAll(values);
            return 1;
        }
    }
}
