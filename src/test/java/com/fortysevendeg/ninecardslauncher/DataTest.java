/*
 * Robolectric tests of the launcher's content provider and its seeded data, read through the app's
 * entity classes and LauncherManager. Before each test, setUp forces the provider to be created,
 * waits for its seeding, and then takes LauncherManager from the RoboGuice injector. One test
 * writes a collection and reads it back through both LauncherManager and CardEntity. One reads a
 * cursor opened before the provider's onLowMemory call. One gives the seeded moments wifi networks
 * and asks AppUtils.isMomentNow about chosen days and times.
 */
package com.fortysevendeg.ninecardslauncher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.database.Cursor;

import com.fortysevendeg.ninecardslauncher.providers.CardEntity;
import com.fortysevendeg.ninecardslauncher.providers.GeoInfoEntity;
import com.fortysevendeg.ninecardslauncher.providers.NineContentProvider;
import com.fortysevendeg.ninecardslauncher.utils.AppUtils;
import com.fortysevendeg.ninecardslauncher.utils.LauncherManager;
import com.fortysevendeg.ninecardslauncher.utils.NineCardIntent;
import com.fortysevendeg.ninecardslauncher.utils.objects.Collection;
import com.fortysevendeg.ninecardslauncher.utils.objects.LauncherItem;
import com.fortysevendeg.ninecardslauncher.utils.types.CardType;
import com.fortysevendeg.ninecardslauncher.utils.types.CollectionType;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import roboguice.RoboGuice;

/**
 * The launcher's database through its entities and NineContentProvider, from a new install.
 */
@RunWith(RobolectricTestRunner.class)
public class DataTest {

    /**
     * Shared by the tests and by setWifi and CardEntity lookups; setUp assigns it again before
     * every test.
     */
    private ContentResolver resolver;

    private LauncherManager launcherManager;

    @Before
    public void setUp() {
        // Android creates the provider when the process starts (Robolectric on first use); it
        // seeds a new database on the main looper
        resolver = Host.context().getContentResolver();
        // The query's only purpose is to make the provider exist, so its cursor is closed at once
        // without being read.
        resolver.query(NineContentProvider.CONTENT_URI_THEME, null, null, null, null).close();
        // Gives the seeding time to finish before any test reads the tables; the moment tests
        // expect exactly three seeded rows.
        Host.rest(1000);
        // LauncherManager comes from the injector for the application context rather than from a
        // constructor, so it gets the dependencies bound there.
        launcherManager = RoboGuice.getInjector(Host.context()).getInstance(LauncherManager.class);
    }

    /**
     * A collection that the launcher adds is read back, with its cards in order, as one Collection.
     */
    @Test
    public void collectionWithItsCardsComesBackAsOneCollection() {
        Collection collection = new Collection();
        collection.setName("Work apps");
        collection.setType(CollectionType.WORK);
        collection.setIcon("icon_work");
        collection.setAppsCategory("PRODUCTIVITY");
        collection.setConstrains(Arrays.asList("work", "home_night"));
        collection.add(item("Mail", "com.example.mail", CardType.APP));
        collection.add(item("Call Ann", null, CardType.PHONE));
        // The 3 passed here is the value the test later expects back from getThemedColorIndex.
        launcherManager.addCollection(collection, 3);

        // load() rereads from the database, so the checks below test what was stored, not the
        // object in memory; a count of 1 means the new database starts with no collections.
        launcherManager.load();
        assertEquals(1, launcherManager.getCollectionsCount());
        Collection read = launcherManager.getCollection(0);
        assertEquals(collection, read);
        assertEquals(3, read.getThemedColorIndex());
        assertEquals(Arrays.asList("work", "home_night"), read.getConstrains());
        assertEquals(2, read.size());
        assertEquals("Mail", read.get(0).getTitle());
        assertEquals("com.example.mail", read.get(0).getPackageName());
        assertEquals(CardType.PHONE, read.get(1).getType());
        // "tel:555" is set by item() for PHONE cards, so this checks that the intent survives its
        // JSON round trip.
        assertEquals("tel:555", read.get(1).getIntent().getDataString());

        // Reads the card row straight through CardEntity by its database id. The term holds the
        // card's title, and position 1 is its index within the collection.
        CardEntity card = CardEntity.get(resolver, read.get(1).getDatabaseId());
        assertEquals("Call Ann", card.getTerm());
        assertEquals(1, card.getPosition());
    }

    /**
     * A cursor that the launcher holds when the system runs low on memory is still read whole.
     */
    @Test
    public void openCursorIsReadAfterLowMemory() {
        // The cursor is opened before onLowMemory and read only after it, so the test shows that
        // already-open results stay readable.
        Cursor cursor = resolver.query(NineContentProvider.CONTENT_URI_MOMENT, null, null, null, null);
        // Reaching the provider object through a client lets the test call onLowMemory on the
        // instance that answered the query.
        resolver.acquireContentProviderClient(NineContentProvider.CONTENT_URI_MOMENT).getLocalContentProvider().onLowMemory();
        assertEquals(3, GeoInfoEntity.list(cursor).size());
    }

    /**
     * The seeded moments, once given their wifi networks, are happening only on their network and
     * in their time slots; home night runs past midnight and work only on weekdays.
     */
    @Test
    public void momentIsPickedByWifiAndTime() {
        setWifi("home_morning", "HomeNet");
        setWifi("home_night", "HomeNet");
        setWifi("work", "Office");
        // Empty selection and order strings are expected to return every moment row, which is
        // three after seeding.
        List<GeoInfoEntity> moments = GeoInfoEntity.list(resolver, "", "");
        assertEquals(3, moments.size());

        Calendar mondayMorning = at(Calendar.MONDAY, 8, 0);
        assertTrue(AppUtils.isMomentNow("home_morning", "HomeNet", moments, mondayMorning));
        assertFalse(AppUtils.isMomentNow("home_night", "HomeNet", moments, mondayMorning));
        assertFalse(AppUtils.isMomentNow("home_morning", "Office", moments, mondayMorning));
        // A null wifi name never counts as being on the moment's network.
        assertFalse(AppUtils.isMomentNow("home_morning", null, moments, mondayMorning));

        // home_night spans midnight: 23:30 Monday and 6:59 Tuesday both match, but 7:00 Tuesday
        // does not, so the slot's end minute is exclusive.
        assertTrue(AppUtils.isMomentNow("home_night", "HomeNet", moments, at(Calendar.MONDAY, 23, 30)));
        assertTrue(AppUtils.isMomentNow("home_night", "HomeNet", moments, at(Calendar.TUESDAY, 6, 59)));
        assertFalse(AppUtils.isMomentNow("home_night", "HomeNet", moments, at(Calendar.TUESDAY, 7, 0)));

        // Android reports SSIDs wrapped in quotes, so a quoted "Office" must match the stored
        // Office; 18:00 then falls outside the work slot, and Saturday falls outside its days.
        assertTrue(AppUtils.isMomentNow("work", "\"Office\"", moments, at(Calendar.FRIDAY, 17, 59)));
        assertFalse(AppUtils.isMomentNow("work", "Office", moments, at(Calendar.FRIDAY, 18, 0)));
        assertFalse(AppUtils.isMomentNow("work", "Office", moments, at(Calendar.SATURDAY, 10, 0)));
    }

    /**
     * Looks up the seeded moment row by its constrain key and writes the wifi name back through
     * the entity's update.
     */
    private void setWifi(String constrain, String wifi) {
        GeoInfoEntity geoInfoEntity = GeoInfoEntity.getByConstrain(resolver, constrain);
        geoInfoEntity.setWifi(wifi);
        geoInfoEntity.update(Host.context());
    }

    /**
     * Starts from the current time, so DAY_OF_WEEK moves within the current week and seconds and
     * milliseconds keep their current values; at(TUESDAY, 6, 59) is therefore some instant inside
     * the minute 6:59.
     */
    private static Calendar at(int day, int hour, int minute) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.DAY_OF_WEEK, day);
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        return calendar;
    }

    /**
     * PHONE items get a CALL intent with data tel:555, and every other type gets a MAIN intent
     * without data; the intent is stored on the item as its JSON string.
     */
    private static LauncherItem item(String title, String packageName, CardType type) {
        LauncherItem item = new LauncherItem();
        item.setTitle(title);
        item.setPackageName(packageName);
        item.setType(type);
        NineCardIntent intent = new NineCardIntent(type == CardType.PHONE ? "android.intent.action.CALL" : "android.intent.action.MAIN");
        if (type == CardType.PHONE) {
            intent.setData(android.net.Uri.parse("tel:555"));
        }
        item.setIntent(intent.toJson());
        return item;
    }
}
