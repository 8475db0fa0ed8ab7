/*
 * Serves five SQLite tables, cacheCategory, collection, card, geoInfo and theme, as content URIs
 * under one authority. The static uriMatcher turns each URI into a code: a bare table name stands
 * for the whole table, and the table name followed by a numeric segment stands for the one row
 * with that id. query, update and delete accept both forms, while insert accepts only the
 * whole-table form and answers with the new row's URI. Every operation reaches SQLite through
 * getOrOpenDatabase, which reuses the database opened in onCreate. Any URI the matcher rejects
 * ends in an IllegalArgumentException.
 */
package com.fortysevendeg.ninecardslauncher.providers;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

public class NineContentProvider extends ContentProvider {

    /**
     * Every CONTENT_URI constant, both MIME types and each uriMatcher entry are built from this
     * string, so changing it changes every URI the provider answers.
     */
    public static final String AUTHORITY_PART = "com.fortysevendeg.ninecardslauncher";

    public static final String CONTENT_PREFIX = "content://";

    public static final Uri CONTENT_URI_CACHE_CATEGORY =
            Uri.parse(CONTENT_PREFIX + AUTHORITY_PART + "/" +
                    "cacheCategory");

    public static final Uri CONTENT_URI_COLLECTION =
            Uri.parse(CONTENT_PREFIX  + AUTHORITY_PART + "/" +
                    "collection");

    public static final Uri CONTENT_URI_CARD =
            Uri.parse(CONTENT_PREFIX + AUTHORITY_PART + "/" + "card");

    /**
     * Points at the geoInfo table through GeoInfoEntity.TABLE, the same name the MOMENT matcher
     * entries use, so the URI and the matcher stay in step.
     */
    public static final Uri CONTENT_URI_MOMENT =
            Uri.parse(CONTENT_PREFIX + AUTHORITY_PART + "/" + GeoInfoEntity.TABLE);

    public static final Uri CONTENT_URI_THEME =
            Uri.parse(CONTENT_PREFIX + AUTHORITY_PART + "/" + "theme");

    /**
     * One type for a single row of any table; getType does not tell tables apart.
     */
    public static final String MIME_TYPE_SINGLE_ITEM =
            "vnd.android.cursor.item/vnd." + AUTHORITY_PART;

    public static final String MIME_TYPE_ALL_ITEMS =
            "vnd.android.cursor.dir/vnd." + AUTHORITY_PART;

    /**
     * Whole-table codes are odd and single-row codes even, one pair per table; each value must be
     * distinct, or the matcher would route two URI shapes to the same case.
     */
    public static final int CODE_CACHE_CATEGORY_ALL_ITEMS = 1;

    public static final int CODE_CACHE_CATEGORY_SINGLE_ITEM = 2;

    public static final int CODE_COLLECTION_ALL_ITEMS = 3;

    public static final int CODE_COLLECTION_SINGLE_ITEM = 4;

    public static final int CODE_CARD_ALL_ITEMS = 5;

    public static final int CODE_CARD_SINGLE_ITEM = 6;

    public static final int CODE_MOMENT_ALL_ITEMS= 7;

    public static final int CODE_MOMENT_SINGLE_ITEM = 8;

    public static final int CODE_THEME_ALL_ITEMS= 9;

    public static final int CODE_THEME_SINGLE_ITEM = 10;

    public static final String INVALID_URI = "Invalid uri: ";

    /**
     * Built once for the class and filled in the static block below; match returns NO_MATCH for
     * any URI not added there.
     */
    public static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        uriMatcher.addURI(AUTHORITY_PART, "cacheCategory", CODE_CACHE_CATEGORY_ALL_ITEMS);
        // The "#" wildcard accepts only digits, so cacheCategory/5 gives the single-item code
        // while cacheCategory/abc gives NO_MATCH.
        uriMatcher.addURI(AUTHORITY_PART, "cacheCategory" + "/#", CODE_CACHE_CATEGORY_SINGLE_ITEM);
        uriMatcher.addURI(AUTHORITY_PART, "collection", CODE_COLLECTION_ALL_ITEMS);
        uriMatcher.addURI(AUTHORITY_PART, "collection" + "/#", CODE_COLLECTION_SINGLE_ITEM);
        uriMatcher.addURI(AUTHORITY_PART, "card", CODE_CARD_ALL_ITEMS);
        uriMatcher.addURI(AUTHORITY_PART, "card" + "/#", CODE_CARD_SINGLE_ITEM);
        uriMatcher.addURI(AUTHORITY_PART, GeoInfoEntity.TABLE, CODE_MOMENT_ALL_ITEMS);
        uriMatcher.addURI(AUTHORITY_PART, GeoInfoEntity.TABLE + "/#", CODE_MOMENT_SINGLE_ITEM);
        uriMatcher.addURI(AUTHORITY_PART, "theme", CODE_THEME_ALL_ITEMS);
        uriMatcher.addURI(AUTHORITY_PART, "theme" + "/#", CODE_THEME_SINGLE_ITEM);
    }

    /**
     * Created in onCreate; getOrOpenDatabase asks it again for a writable database whenever the
     * cached one is null or closed.
     */
    private NineSqlHelper nineSqlHelper;

    /**
     * Opened once in onCreate and shared by every operation while it stays open.
     */
    private SQLiteDatabase database;

    /**
     * Reuses the database opened in onCreate while it is still open. Otherwise the helper is asked
     * again.
     */
    private SQLiteDatabase getOrOpenDatabase() {
        SQLiteDatabase sqLiteDatabase;
        if (database != null && database.isOpen()) {
            sqLiteDatabase = database;
        } else {
            sqLiteDatabase = nineSqlHelper.getWritableDatabase();
        }
        return sqLiteDatabase;
    }

    @Override
    public boolean onCreate() {
        nineSqlHelper = new NineSqlHelper(getContext());
        database = nineSqlHelper.getWritableDatabase();
        // Reports success only when a writable database came back open.
        return database != null && database.isOpen();
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        Cursor cursor = null;
        String where;
        SQLiteQueryBuilder sqLiteQueryBuilder = new SQLiteQueryBuilder();
        // The matcher gives either one of the ten codes added above or NO_MATCH, and each has a
        // case, so every path either sets the cursor or throws.
        switch (uriMatcher.match(uri)) {
        case CODE_CACHE_CATEGORY_ALL_ITEMS:
            sqLiteQueryBuilder.setTables("cacheCategory");
            cursor = sqLiteQueryBuilder.query(getOrOpenDatabase(), projection, selection,
                    selectionArgs, null, null, sortOrder);
            break;
        case CODE_CACHE_CATEGORY_SINGLE_ITEM:
            String itemID = uri.getPathSegments().get(1);
            sqLiteQueryBuilder.setTables("cacheCategory");
            where = NineSqlHelper.ID + " = " + itemID;
            // The caller's selection is dropped and only the id clause limits the rows;
            // selectionArgs, projection and sortOrder are still forwarded.
            cursor = sqLiteQueryBuilder.query(getOrOpenDatabase(), projection, where,
                    selectionArgs, null, null, sortOrder);
            break;
        case CODE_COLLECTION_ALL_ITEMS:
            sqLiteQueryBuilder.setTables("collection");
            cursor = sqLiteQueryBuilder.query(getOrOpenDatabase(), projection, selection,
                    selectionArgs, null, null, sortOrder);
            break;
        case CODE_COLLECTION_SINGLE_ITEM:
            itemID = uri.getPathSegments().get(1);
            sqLiteQueryBuilder.setTables("collection");
            where = NineSqlHelper.ID + " = " + itemID;
            cursor = sqLiteQueryBuilder.query(getOrOpenDatabase(), projection, where,
                    selectionArgs, null, null, sortOrder);
            break;
        case CODE_CARD_ALL_ITEMS:
            sqLiteQueryBuilder.setTables("card");
            cursor = sqLiteQueryBuilder.query(getOrOpenDatabase(), projection, selection,
                    selectionArgs, null, null, sortOrder);
            break;
        case CODE_CARD_SINGLE_ITEM:
            itemID = uri.getPathSegments().get(1);
            sqLiteQueryBuilder.setTables("card");
            where = NineSqlHelper.ID + " = " + itemID;
            cursor = sqLiteQueryBuilder.query(getOrOpenDatabase(), projection, where,
                    selectionArgs, null, null, sortOrder);
            break;
        case CODE_MOMENT_ALL_ITEMS:
            sqLiteQueryBuilder.setTables(GeoInfoEntity.TABLE);
            cursor = sqLiteQueryBuilder.query(getOrOpenDatabase(), projection, selection,
                    selectionArgs, null, null, sortOrder);
            break;
        case CODE_MOMENT_SINGLE_ITEM:
            itemID = uri.getPathSegments().get(1);
            sqLiteQueryBuilder.setTables(GeoInfoEntity.TABLE);
            where = NineSqlHelper.ID + " = " + itemID;
            cursor = sqLiteQueryBuilder.query(getOrOpenDatabase(), projection, where,
                    selectionArgs, null, null, sortOrder);
            break;
        case CODE_THEME_ALL_ITEMS:
            sqLiteQueryBuilder.setTables("theme");
            cursor = sqLiteQueryBuilder.query(getOrOpenDatabase(), projection, selection,
                    selectionArgs, null, null, sortOrder);
            break;
        case CODE_THEME_SINGLE_ITEM:
            itemID = uri.getPathSegments().get(1);
            sqLiteQueryBuilder.setTables("theme");
            where = NineSqlHelper.ID + " = " + itemID;
            cursor = sqLiteQueryBuilder.query(getOrOpenDatabase(), projection, where,
                    selectionArgs, null, null, sortOrder);
            break;
        case UriMatcher.NO_MATCH:
            throw new IllegalArgumentException(INVALID_URI + uri);
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        // Only whole-table and single-row shapes are told apart; every table shares the same two
        // MIME types.
        String type;
        switch (uriMatcher.match(uri)) {
        case CODE_CACHE_CATEGORY_ALL_ITEMS:
            type = MIME_TYPE_ALL_ITEMS;
            break;
        case CODE_CACHE_CATEGORY_SINGLE_ITEM:
            type = MIME_TYPE_SINGLE_ITEM;
            break;
        case CODE_COLLECTION_ALL_ITEMS:
            type = MIME_TYPE_ALL_ITEMS;
            break;
        case CODE_COLLECTION_SINGLE_ITEM:
            type = MIME_TYPE_SINGLE_ITEM;
            break;
        case CODE_CARD_ALL_ITEMS:
            type = MIME_TYPE_ALL_ITEMS;
            break;
        case CODE_CARD_SINGLE_ITEM:
            type = MIME_TYPE_SINGLE_ITEM;
            break;
        case CODE_MOMENT_ALL_ITEMS:
            type = MIME_TYPE_ALL_ITEMS;
            break;
        case CODE_MOMENT_SINGLE_ITEM:
            type = MIME_TYPE_SINGLE_ITEM;
            break;
        case CODE_THEME_ALL_ITEMS:
            type = MIME_TYPE_ALL_ITEMS;
            break;
        case CODE_THEME_SINGLE_ITEM:
            type = MIME_TYPE_SINGLE_ITEM;
            break;
        default:
            throw new IllegalArgumentException(INVALID_URI + uri);
        }
        return type;
    }

    @Override
    public Uri insert(Uri uri, ContentValues contentValues) {
        Uri result;
        long rowID;
        // There is no single-row case here, so a URI ending in an id falls to the default and
        // throws.
        switch (uriMatcher.match(uri)) {
        case CODE_CACHE_CATEGORY_ALL_ITEMS:
            // The second argument is SQLite's nullColumnHack: only when contentValues is empty
            // does it insert NULL into a column of that name so the row can still be written.
            rowID = getOrOpenDatabase().insert("cacheCategory", NineSqlHelper.DATABASE_NAME,
                    contentValues);
            // SQLite gives -1 when the insert fails, so the returned URI then ends in -1 rather
            // than a real row id.
            result = ContentUris.withAppendedId(CONTENT_URI_CACHE_CATEGORY, rowID);
            break;
        case CODE_COLLECTION_ALL_ITEMS:
            rowID = getOrOpenDatabase().insert("collection", NineSqlHelper.DATABASE_NAME,
                    contentValues);
            result = ContentUris.withAppendedId(CONTENT_URI_COLLECTION, rowID);
            break;
        case CODE_CARD_ALL_ITEMS:
            rowID = getOrOpenDatabase().insert("card", NineSqlHelper.DATABASE_NAME,
                    contentValues);
            result = ContentUris.withAppendedId(CONTENT_URI_CARD, rowID);
            break;
        case CODE_MOMENT_ALL_ITEMS:
            rowID = getOrOpenDatabase().insert(GeoInfoEntity.TABLE, NineSqlHelper.DATABASE_NAME,
                    contentValues);
            result = ContentUris.withAppendedId(CONTENT_URI_MOMENT, rowID);
            break;
        case CODE_THEME_ALL_ITEMS:
            rowID = getOrOpenDatabase().insert("theme", NineSqlHelper.DATABASE_NAME,
                    contentValues);
            result = ContentUris.withAppendedId(CONTENT_URI_THEME, rowID);
            break;
        default:
            throw new IllegalArgumentException(INVALID_URI + uri);
        }
        return result;
    }

    @Override
    public int delete(Uri uri, String where, String[] selectionArgs) {
        int count;
        String itemID;
        // Returns the number of rows removed; in the whole-table cases a null where deletes every
        // row of that table.
        switch (uriMatcher.match(uri)) {
        case CODE_CACHE_CATEGORY_ALL_ITEMS:
            count = getOrOpenDatabase().delete("cacheCategory", where, selectionArgs);
            break;
        case CODE_CACHE_CATEGORY_SINGLE_ITEM:
            // The caller's where is ignored for a single-row URI; only the id taken from the path
            // decides which row goes.
            itemID = uri.getPathSegments().get(1);
            count = getOrOpenDatabase().delete("cacheCategory",
                    NineSqlHelper.ID + " = " + itemID, selectionArgs);
            break;
        case CODE_COLLECTION_ALL_ITEMS:
            count = getOrOpenDatabase().delete("collection", where, selectionArgs);
            break;
        case CODE_COLLECTION_SINGLE_ITEM:
            itemID = uri.getPathSegments().get(1);
            count = getOrOpenDatabase().delete("collection",
                    NineSqlHelper.ID + " = " + itemID, selectionArgs);
            break;
        case CODE_CARD_ALL_ITEMS:
            count = getOrOpenDatabase().delete("card", where, selectionArgs);
            break;
        case CODE_CARD_SINGLE_ITEM:
            itemID = uri.getPathSegments().get(1);
            count = getOrOpenDatabase().delete("card",
                    NineSqlHelper.ID + " = " + itemID, selectionArgs);
            break;
        case CODE_MOMENT_ALL_ITEMS:
            count = getOrOpenDatabase().delete(GeoInfoEntity.TABLE, where, selectionArgs);
            break;
        case CODE_MOMENT_SINGLE_ITEM:
            itemID = uri.getPathSegments().get(1);
            count = getOrOpenDatabase().delete(GeoInfoEntity.TABLE,
                    NineSqlHelper.ID + " = " + itemID, selectionArgs);
            break;
        case CODE_THEME_ALL_ITEMS:
            count = getOrOpenDatabase().delete("theme", where, selectionArgs);
            break;
        case CODE_THEME_SINGLE_ITEM:
            itemID = uri.getPathSegments().get(1);
            count = getOrOpenDatabase().delete("theme",
                    NineSqlHelper.ID + " = " + itemID, selectionArgs);
            break;
        default:
            throw new IllegalArgumentException(INVALID_URI + uri);
        }
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues contentValues, String where, String[] selectionArgs) {
        int count;
        String itemID;
        // Returns the number of rows changed; whole-table cases apply the caller's where, and a
        // null where updates every row.
        switch (uriMatcher.match(uri)) {
        case CODE_CACHE_CATEGORY_ALL_ITEMS:
            count = getOrOpenDatabase().update("cacheCategory", contentValues, where,
                    selectionArgs);
            break;
        case CODE_CACHE_CATEGORY_SINGLE_ITEM:
            // As in delete, the caller's where is replaced by the id clause built from the path
            // segment.
            itemID = uri.getPathSegments().get(1);
            count = getOrOpenDatabase().update("cacheCategory", contentValues,
                    NineSqlHelper.ID + " = " + itemID, selectionArgs);
            break;
        case CODE_COLLECTION_ALL_ITEMS:
            count = getOrOpenDatabase().update("collection", contentValues, where,
                    selectionArgs);
            break;
        case CODE_COLLECTION_SINGLE_ITEM:
            itemID = uri.getPathSegments().get(1);
            count = getOrOpenDatabase().update("collection", contentValues,
                    NineSqlHelper.ID + " = " + itemID, selectionArgs);
            break;
        case CODE_CARD_ALL_ITEMS:
            count = getOrOpenDatabase().update("card", contentValues, where,
                    selectionArgs);
            break;
        case CODE_CARD_SINGLE_ITEM:
            itemID = uri.getPathSegments().get(1);
            count = getOrOpenDatabase().update("card", contentValues,
                    NineSqlHelper.ID + " = " + itemID, selectionArgs);
            break;
        case CODE_MOMENT_ALL_ITEMS:
            count = getOrOpenDatabase().update(GeoInfoEntity.TABLE, contentValues, where,
                    selectionArgs);
            break;
        case CODE_MOMENT_SINGLE_ITEM:
            itemID = uri.getPathSegments().get(1);
            count = getOrOpenDatabase().update(GeoInfoEntity.TABLE, contentValues,
                    NineSqlHelper.ID + " = " + itemID, selectionArgs);
            break;
        case CODE_THEME_ALL_ITEMS:
            count = getOrOpenDatabase().update("theme", contentValues, where,
                    selectionArgs);
            break;
        case CODE_THEME_SINGLE_ITEM:
            itemID = uri.getPathSegments().get(1);
            count = getOrOpenDatabase().update("theme", contentValues,
                    NineSqlHelper.ID + " = " + itemID, selectionArgs);
            break;
        default:
            throw new IllegalArgumentException(INVALID_URI + uri);
        }
        return count;
    }

    /**
     * Releases memory SQLite no longer needs, keeping the cached database open for cursors and
     * operations still in use.
     */
    @Override
    public void onLowMemory() {
        super.onLowMemory();
        // SQLiteDatabase.releaseMemory frees memory SQLite is not using.
        SQLiteDatabase.releaseMemory();
    }
}
