/*
 * Maps one card row of the content provider to an object and back. The static get and list helpers
 * query NineContentProvider.CONTENT_URI_CARD, build an entity per row through the cursor
 * constructor and close each cursor. getContentValues feeds both insert and update, and
 * toLauncherItem turns a stored card into the launcher's LauncherItem, which CollectionEntity uses
 * when it builds a whole collection. The id field ties the object to its row: insert sets it from
 * the returned URI, and update depends on it.
 */
package com.fortysevendeg.ninecardslauncher.providers;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.fortysevendeg.ninecardslauncher.utils.objects.LauncherItem;
import com.fortysevendeg.ninecardslauncher.utils.types.CardType;

import java.util.ArrayList;
import java.util.List;

/**
 * Row model for the card table: one card of a collection, at a position inside it.
 */
public class CardEntity implements ContentEntity {

    public static final String TABLE = "card";

    public static final String POSITION = "position";

    public static final String COLLECTION_ID = "collection_id";

    public static final String TERM = "term";

    public static final String PACKAGE_NAME = "packageName";

    public static final String TYPE = "type";

    public static final String INTENT = "intent";

    public static final String IMAGE_PATH = "imagePath";

    public static final String STAR_RATING = "starRating";

    public static final String MICROS = "micros";

    public static final String NOTIFICATION = "notification";

    public static final String NUM_DOWNLOADS = "numDownloads";

    /**
     * The cursor constructor looks columns up by name, so a projection must contain each of these
     * names, while their order here does not matter.
     */
    public static final String[] ALL_FIELDS = new String[] { NineSqlHelper.ID, POSITION, COLLECTION_ID,
            TERM, PACKAGE_NAME, TYPE, INTENT, IMAGE_PATH, STAR_RATING, MICROS, NOTIFICATION, NUM_DOWNLOADS };

    /**
     * 0 until the entity is read from a cursor or inserted; update matches the row by this value.
     */
    private int id;

    private int position;

    /**
     * The id of the collection row this card belongs to; CollectionEntity finds its cards by
     * querying on this column.
     */
    private int collectionId;

    private String term;

    private String packageName;

    private String type;

    private String intent;

    private String imagePath;

    private double starRating;

    private int micros;

    private String notification;

    private String numDownloads;

    /**
     * The card with this id, or null when there is none.
     */
    public static CardEntity get(ContentResolver contentResolver, int id) {
        // The id is bound through a "?" argument as a string rather than joined into the clause
        // text.
        return get(contentResolver.query(NineContentProvider.CONTENT_URI_CARD, ALL_FIELDS,
                NineSqlHelper.ID + " = ?", new String[] { String.valueOf(id) }, null));
    }

    /**
     * Reads the first row and closes the cursor. An empty cursor gives null.
     */
    public static CardEntity get(Cursor cursor) {
        CardEntity result = null;
        if (cursor != null) {
            // Only the first row is read, so any further matches are ignored; the cursor is closed
            // whether or not it had a row.
            if (cursor.moveToFirst()) {
                result = new CardEntity(cursor);
            }
            cursor.close();
        }
        return result;
    }

    /**
     * The cards matching the where clause, whose "?" are bound to whereArgs. A null where clause
     * gives every card.
     */
    public static List<CardEntity> list(ContentResolver contentResolver, String whereClause,
            String[] whereArgs, String orderBy) {
        return list(contentResolver.query(NineContentProvider.CONTENT_URI_CARD, ALL_FIELDS,
                whereClause, whereArgs, orderBy));
    }

    /**
     * Reads every row and closes the cursor. Never returns null.
     */
    public static List<CardEntity> list(Cursor cursor) {
        List<CardEntity> result = new ArrayList<>();
        if (cursor != null) {
            // moveToNext starts from the cursor's current position, so a fresh cursor yields all
            // its rows from the first, in query order.
            while (cursor.moveToNext()) {
                result.add(new CardEntity(cursor));
            }
            cursor.close();
        }
        return result;
    }

    public CardEntity() {
        super();
    }

    /**
     * Reads the cursor's current row, which must hold every column of ALL_FIELDS.
     */
    public CardEntity(Cursor cursor) {
        this();
        id = cursor.getInt(cursor.getColumnIndex(NineSqlHelper.ID));
        position = cursor.getInt(cursor.getColumnIndex(POSITION));
        collectionId = cursor.getInt(cursor.getColumnIndex(COLLECTION_ID));
        term = cursor.getString(cursor.getColumnIndex(TERM));
        packageName = cursor.getString(cursor.getColumnIndex(PACKAGE_NAME));
        type = cursor.getString(cursor.getColumnIndex(TYPE));
        intent = cursor.getString(cursor.getColumnIndex(INTENT));
        imagePath = cursor.getString(cursor.getColumnIndex(IMAGE_PATH));
        starRating = cursor.getDouble(cursor.getColumnIndex(STAR_RATING));
        micros = cursor.getInt(cursor.getColumnIndex(MICROS));
        notification = cursor.getString(cursor.getColumnIndex(NOTIFICATION));
        numDownloads = cursor.getString(cursor.getColumnIndex(NUM_DOWNLOADS));
    }

    private ContentValues getContentValues() {
        // The id is left out, so the provider assigns it on insert and update never changes a
        // row's id.
        ContentValues values = new ContentValues();
        values.put(POSITION, position);
        values.put(COLLECTION_ID, collectionId);
        values.put(TERM, term);
        values.put(PACKAGE_NAME, packageName);
        values.put(TYPE, type);
        values.put(INTENT, intent);
        values.put(IMAGE_PATH, imagePath);
        values.put(STAR_RATING, starRating);
        values.put(MICROS, micros);
        values.put(NOTIFICATION, notification);
        values.put(NUM_DOWNLOADS, numDownloads);
        return values;
    }

    @Override
    public int insert(Context context) {
        // insert always adds a new row: calling it twice on the same entity stores two cards, and
        // id then holds the second row's id.
        Uri newUri = context.getContentResolver().insert(NineContentProvider.CONTENT_URI_CARD,
                getContentValues());
        // The provider appends the new row id to the table URI, e.g. ".../card/12".
        id = Integer.parseInt(newUri.getPathSegments().get(1));
        // Stored on this entity before being returned, so a later update targets the row just
        // created.
        return id;
    }

    @Override
    public int update(Context context) {
        // Returns how many rows changed; it is 0 when no row has this id, as with an entity never
        // read or inserted, whose id is still 0.
        return context.getContentResolver().update(NineContentProvider.CONTENT_URI_CARD,
                getContentValues(), NineSqlHelper.ID + " = ?", new String[] { String.valueOf(id) });
    }

    /**
     * The card as the launcher shows it.
     */
    LauncherItem toLauncherItem() {
        // Package-private, so only code in this package converts cards. term becomes the title and
        // the type string goes through CardType.convert, while position and collectionId are not
        // carried over; ordering is left to the query that produced the entities.
        LauncherItem launcherItem = new LauncherItem();
        launcherItem.setDatabaseId(id);
        launcherItem.setTitle(term);
        launcherItem.setPackageName(packageName);
        launcherItem.setType(CardType.convert(type));
        launcherItem.setIntent(intent);
        launcherItem.setImagePath(imagePath);
        launcherItem.setStarRating(starRating);
        launcherItem.setMicros(micros);
        launcherItem.setNotification(notification);
        launcherItem.setNumDownloads(numDownloads);
        return launcherItem;
    }

    /**
     * There is no setter for id here; it changes only in the cursor constructor and in insert.
     */
    public int getId() {
        return id;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public void setCollectionId(int collectionId) {
        this.collectionId = collectionId;
    }

    public String getTerm() {
        return term;
    }

    public void setTerm(String term) {
        this.term = term;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getIntent() {
        return intent;
    }

    public void setIntent(String intent) {
        this.intent = intent;
    }

    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }

    public void setStarRating(double starRating) {
        this.starRating = starRating;
    }

    public void setMicros(int micros) {
        this.micros = micros;
    }

    public void setNotification(String notification) {
        this.notification = notification;
    }

    public void setNumDownloads(String numDownloads) {
        this.numDownloads = numDownloads;
    }
}
