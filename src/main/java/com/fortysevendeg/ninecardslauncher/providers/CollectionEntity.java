/*
 * Maps a collection row of the content provider to an object and back, and joins it with its
 * cards. Static helpers query NineContentProvider.CONTENT_URI_COLLECTION by id, by position or by
 * original shared collection id, and turn cursors into entities, closing each cursor. The
 * constrains list and the subscribed flag are kept in encoded form: the cursor constructor decodes
 * them and getContentValues encodes them for both insert and update. toCollection and getPackages
 * run a second query for the card rows whose collection_id equals this id, ordered by position.
 */
package com.fortysevendeg.ninecardslauncher.providers;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.fortysevendeg.ninecardslauncher.utils.objects.Collection;
import com.fortysevendeg.ninecardslauncher.utils.types.CollectionType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Row model for the collection table. The cards of a collection are the card rows whose
 * collection_id is this row's id.
 */
public class CollectionEntity implements ContentEntity {

    public static final String TABLE = "collection";

    public static final String POSITION = "position";

    public static final String NAME = "name";

    public static final String TYPE = "type";

    public static final String ICON = "icon";

    public static final String THEMED_COLOR_INDEX = "themedColorIndex";

    public static final String APPS_CATEGORY = "appsCategory";

    public static final String ORIGINAL_SHARED_COLLECTION_ID = "originalSharedCollectionId";

    public static final String SHARED_COLLECTION_ID = "sharedCollectionId";

    public static final String SHARED_COLLECTION_SUBSCRIBED = "sharedCollectionSubscribed";

    public static final String CONSTRAINS = "constrains";

    /**
     * The constrains list is kept in its TEXT column joined with this separator.
     */
    private static final String CONSTRAINS_SEPARATOR = ",";

    /**
     * The constructor finds columns by name, so any projection passed to it must contain these
     * names, in any order.
     */
    public static final String[] ALL_FIELDS = new String[] { NineSqlHelper.ID, POSITION, NAME, TYPE, ICON,
            THEMED_COLOR_INDEX, APPS_CATEGORY, ORIGINAL_SHARED_COLLECTION_ID, SHARED_COLLECTION_ID,
            SHARED_COLLECTION_SUBSCRIBED, CONSTRAINS };

    /**
     * 0 until read or inserted; update and the card query both match on this value.
     */
    private int id;

    private int position;

    private String name;

    private String type;

    private String icon;

    private int themedColorIndex;

    private String appsCategory;

    private String originalSharedCollectionId;

    private String sharedCollectionId;

    /**
     * Stored as 1 or 0; on reading, only 1 counts as true.
     */
    private boolean sharedCollectionSubscribed;

    /**
     * May be set to null, but a row read from a cursor always gives a list, empty when the column
     * is null or empty.
     */
    private List<String> constrains;

    /**
     * The collection with this id, or null when there is none.
     */
    public static CollectionEntity get(ContentResolver contentResolver, int id) {
        return get(contentResolver.query(NineContentProvider.CONTENT_URI_COLLECTION, ALL_FIELDS,
                NineSqlHelper.ID + " = ?", new String[] { String.valueOf(id) }, null));
    }

    /**
     * The collection at this position of the launcher, or null when there is none.
     */
    public static CollectionEntity getByPosition(ContentResolver contentResolver, int position) {
        // If several rows share a position only the first is used, and as no orderBy is given,
        // which one comes first is left to the provider.
        return get(contentResolver.query(NineContentProvider.CONTENT_URI_COLLECTION, ALL_FIELDS,
                POSITION + " = ?", new String[] { String.valueOf(position) }, null));
    }

    /**
     * The collection created from the shared collection with this id, or null when there is none.
     */
    public static CollectionEntity getByOriginalSharedCollectionId(ContentResolver contentResolver,
            String originalSharedCollectionId) {
        // Only the first matching row is returned, so when several collections were made from the
        // same shared collection just one of them comes back.
        return get(contentResolver.query(NineContentProvider.CONTENT_URI_COLLECTION, ALL_FIELDS,
                ORIGINAL_SHARED_COLLECTION_ID + " = ?", new String[] { originalSharedCollectionId }, null));
    }

    /**
     * Reads the first row and closes the cursor. An empty cursor gives null.
     */
    public static CollectionEntity get(Cursor cursor) {
        CollectionEntity result = null;
        if (cursor != null) {
            // Only the first row becomes an entity; the cursor is closed whether it was empty or
            // not.
            if (cursor.moveToFirst()) {
                result = new CollectionEntity(cursor);
            }
            cursor.close();
        }
        return result;
    }

    /**
     * The where clause is passed with null selection arguments, so it must not contain "?"
     * placeholders. A null or empty where clause gives every collection.
     */
    public static List<CollectionEntity> list(ContentResolver contentResolver, String whereClause,
            String orderBy) {
        return list(contentResolver.query(NineContentProvider.CONTENT_URI_COLLECTION, ALL_FIELDS,
                whereClause, null, orderBy));
    }

    /**
     * Reads every row and closes the cursor. Never returns null.
     */
    public static List<CollectionEntity> list(Cursor cursor) {
        List<CollectionEntity> result = new ArrayList<>();
        if (cursor != null) {
            // moveToNext from a fresh cursor's starting position reads every row, in the order the
            // query returned them.
            while (cursor.moveToNext()) {
                result.add(new CollectionEntity(cursor));
            }
            cursor.close();
        }
        return result;
    }

    public CollectionEntity() {
        super();
    }

    /**
     * Reads the cursor's current row, which must hold every column of ALL_FIELDS.
     */
    public CollectionEntity(Cursor cursor) {
        this();
        id = cursor.getInt(cursor.getColumnIndex(NineSqlHelper.ID));
        position = cursor.getInt(cursor.getColumnIndex(POSITION));
        name = cursor.getString(cursor.getColumnIndex(NAME));
        type = cursor.getString(cursor.getColumnIndex(TYPE));
        icon = cursor.getString(cursor.getColumnIndex(ICON));
        themedColorIndex = cursor.getInt(cursor.getColumnIndex(THEMED_COLOR_INDEX));
        appsCategory = cursor.getString(cursor.getColumnIndex(APPS_CATEGORY));
        originalSharedCollectionId = cursor.getString(cursor.getColumnIndex(ORIGINAL_SHARED_COLLECTION_ID));
        sharedCollectionId = cursor.getString(cursor.getColumnIndex(SHARED_COLLECTION_ID));
        // Any stored value other than 1 gives false.
        sharedCollectionSubscribed = cursor.getInt(cursor.getColumnIndex(SHARED_COLLECTION_SUBSCRIBED)) == 1;
        // TextUtils.isEmpty covers both null and empty text, so either leaves constrains as an
        // empty list, never null.
        String constrainsColumn = cursor.getString(cursor.getColumnIndex(CONSTRAINS));
        constrains = new ArrayList<>();
        if (!TextUtils.isEmpty(constrainsColumn)) {
            // For example "wifi,music" becomes [wifi, music]. String.split drops trailing empty
            // parts, so "wifi," gives [wifi], and an entry that itself contains a comma comes back
            // as two entries.
            constrains.addAll(Arrays.asList(constrainsColumn.split(CONSTRAINS_SEPARATOR)));
        }
    }

    private ContentValues getContentValues() {
        ContentValues values = new ContentValues();
        values.put(POSITION, position);
        values.put(NAME, name);
        values.put(TYPE, type);
        values.put(ICON, icon);
        values.put(THEMED_COLOR_INDEX, themedColorIndex);
        values.put(APPS_CATEGORY, appsCategory);
        values.put(ORIGINAL_SHARED_COLLECTION_ID, originalSharedCollectionId);
        values.put(SHARED_COLLECTION_ID, sharedCollectionId);
        // Written as 1 or 0, matching the == 1 test the constructor uses to read it back.
        values.put(SHARED_COLLECTION_SUBSCRIBED, sharedCollectionSubscribed ? 1 : 0);
        // [wifi, music] is stored as "wifi,music". A null list is written as SQL NULL and an empty
        // list as empty text; both read back as an empty list, so a null value does not survive a
        // write and read.
        values.put(CONSTRAINS, constrains != null ? TextUtils.join(CONSTRAINS_SEPARATOR, constrains) : null);
        return values;
    }

    @Override
    public int insert(Context context) {
        // Each call adds a new row; the id set below replaces the earlier id held by this entity.
        Uri newUri = context.getContentResolver().insert(NineContentProvider.CONTENT_URI_COLLECTION,
                getContentValues());
        // The provider appends the new row id to the table URI, e.g. ".../collection/3".
        id = Integer.parseInt(newUri.getPathSegments().get(1));
        // Set before returning, so update and the card queries use the new row's id.
        return id;
    }

    @Override
    public int update(Context context) {
        // Returns the number of rows changed, 0 when no row has this id, such as on an entity
        // never read or inserted.
        return context.getContentResolver().update(NineContentProvider.CONTENT_URI_COLLECTION,
                getContentValues(), NineSqlHelper.ID + " = ?", new String[] { String.valueOf(id) });
    }

    private List<CardEntity> getCards(ContentResolver contentResolver) {
        // Cards are matched by collection_id equal to this id and sorted by position ascending,
        // with the id bound as a string argument.
        return CardEntity.list(contentResolver, CardEntity.COLLECTION_ID + " = ?",
                new String[] { String.valueOf(id) }, CardEntity.POSITION + " asc");
    }

    /**
     * The collection as the launcher holds it, with its cards in position order.
     */
    public Collection toCollection(ContentResolver contentResolver) {
        // Each call queries the card table again; nothing from earlier calls is cached on this
        // entity.
        Collection collection = new Collection();
        collection.setDatabaseId(id);
        collection.setName(name);
        collection.setType(CollectionType.convert(type));
        collection.setIcon(icon);
        collection.setThemedColorIndex(themedColorIndex);
        collection.setAppsCategory(appsCategory);
        collection.setOriginalSharedCollectionId(originalSharedCollectionId);
        collection.setSharedCollectionId(sharedCollectionId);
        collection.setSharedCollectionSubscribed(sharedCollectionSubscribed);
        // The list object itself is handed over, so the Collection and this entity share it.
        collection.setConstrains(constrains);
        // Cards arrive in ascending position: with positions 2, 0 and 1 stored, the collection
        // receives them as 0, 1, 2.
        for (CardEntity cardEntity : getCards(contentResolver)) {
            collection.add(cardEntity.toLauncherItem());
        }
        return collection;
    }

    /**
     * The package names of the cards of this collection that have one, in position order.
     */
    public List<String> getPackages(ContentResolver contentResolver) {
        List<String> packages = new ArrayList<>();
        for (CardEntity cardEntity : getCards(contentResolver)) {
            // Cards whose package name is null or empty are skipped: cards with packages a, an
            // empty string and b give [a, b].
            if (!TextUtils.isEmpty(cardEntity.getPackageName())) {
                packages.add(cardEntity.getPackageName());
            }
        }
        return packages;
    }

    /**
     * Read-only here: id changes only in the cursor constructor and in insert.
     */
    public int getId() {
        return id;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public int getThemedColorIndex() {
        return themedColorIndex;
    }

    public void setThemedColorIndex(int themedColorIndex) {
        this.themedColorIndex = themedColorIndex;
    }

    public String getAppsCategory() {
        return appsCategory;
    }

    public void setAppsCategory(String appsCategory) {
        this.appsCategory = appsCategory;
    }

    public void setOriginalSharedCollectionId(String originalSharedCollectionId) {
        this.originalSharedCollectionId = originalSharedCollectionId;
    }

    public void setSharedCollectionId(String sharedCollectionId) {
        this.sharedCollectionId = sharedCollectionId;
    }

    public void setSharedCollectionSubscribed(boolean sharedCollectionSubscribed) {
        this.sharedCollectionSubscribed = sharedCollectionSubscribed;
    }

    public void setConstrains(List<String> constrains) {
        this.constrains = constrains;
    }
}
