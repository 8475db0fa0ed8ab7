package com.fortysevendeg.ninecardslauncher.providers;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

/**
 * Row model for the cacheCategory table: the Play category and ratings found for an installed
 * package, kept so that Play is asked only once per package.
 */
public class CacheCategoryEntity implements ContentEntity {

    public static final String TABLE = "cacheCategory";

    public static final String PACKAGE_NAME = "packageName";

    public static final String CATEGORY = "category";

    public static final String STAR_RATING = "starRating";

    public static final String NUM_DOWNLOADS = "numDownloads";

    public static final String RATINGS_COUNT = "ratingsCount";

    public static final String COMMENT_COUNT = "commentCount";

    /**
     * The constructor reads columns by name, so the order here is free. Every column must still be
     * listed, or getColumnIndex returns -1.
     */
    public static final String[] ALL_FIELDS = new String[] { NineSqlHelper.ID, PACKAGE_NAME, CATEGORY,
            STAR_RATING, NUM_DOWNLOADS, RATINGS_COUNT, COMMENT_COUNT };

    private int id;

    private String packageName;

    private String category;

    private double starRating;

    /**
     * Kept as text, not as a number, so it is stored and returned exactly as given.
     */
    private String numDownloads;

    private int ratingCount;

    private int commentCount;

    /**
     * The cached entry of the package, or null when it has none.
     */
    public static CacheCategoryEntity getByPackage(ContentResolver contentResolver, String packageName) {
        // The package name is a bound argument, so quotes in it need no escaping. When several
        // rows share it, only the first is returned.
        return get(contentResolver.query(NineContentProvider.CONTENT_URI_CACHE_CATEGORY, ALL_FIELDS,
                PACKAGE_NAME + " = ?", new String[] { packageName }, null));
    }

    /**
     * Reads the first row and closes the cursor. An empty cursor gives null.
     */
    public static CacheCategoryEntity get(Cursor cursor) {
        CacheCategoryEntity result = null;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                result = new CacheCategoryEntity(cursor);
            }
            // Closed whether or not a row was found, so callers must not use the cursor
            // afterwards.
            cursor.close();
        }
        return result;
    }

    /**
     * The where clause is passed with null selection arguments, so it must not contain "?"
     * placeholders. A null where clause gives every entry.
     */
    public static List<CacheCategoryEntity> list(ContentResolver contentResolver, String whereClause,
            String orderBy) {
        return list(contentResolver.query(NineContentProvider.CONTENT_URI_CACHE_CATEGORY, ALL_FIELDS,
                whereClause, null, orderBy));
    }

    /**
     * Reads every row and closes the cursor. Never returns null.
     */
    public static List<CacheCategoryEntity> list(Cursor cursor) {
        List<CacheCategoryEntity> result = new ArrayList<>();
        if (cursor != null) {
            // moveToNext starts from the cursor's current place, so a cursor that has already
            // moved loses the rows before it.
            while (cursor.moveToNext()) {
                result.add(new CacheCategoryEntity(cursor));
            }
            cursor.close();
        }
        return result;
    }

    /**
     * id stays 0 until insert or a cursor sets it.
     */
    public CacheCategoryEntity() {
        super();
    }

    /**
     * Reads the cursor's current row, which must hold every column of ALL_FIELDS.
     */
    public CacheCategoryEntity(Cursor cursor) {
        this();
        id = cursor.getInt(cursor.getColumnIndex(NineSqlHelper.ID));
        packageName = cursor.getString(cursor.getColumnIndex(PACKAGE_NAME));
        category = cursor.getString(cursor.getColumnIndex(CATEGORY));
        starRating = cursor.getDouble(cursor.getColumnIndex(STAR_RATING));
        numDownloads = cursor.getString(cursor.getColumnIndex(NUM_DOWNLOADS));
        ratingCount = cursor.getInt(cursor.getColumnIndex(RATINGS_COUNT));
        commentCount = cursor.getInt(cursor.getColumnIndex(COMMENT_COUNT));
    }

    /**
     * The id column is left out, so insert lets the provider assign it and update never rewrites
     * it.
     */
    private ContentValues getContentValues() {
        ContentValues values = new ContentValues();
        values.put(PACKAGE_NAME, packageName);
        values.put(CATEGORY, category);
        values.put(STAR_RATING, starRating);
        values.put(NUM_DOWNLOADS, numDownloads);
        values.put(RATINGS_COUNT, ratingCount);
        values.put(COMMENT_COUNT, commentCount);
        return values;
    }

    @Override
    public int insert(Context context) {
        Uri newUri = context.getContentResolver().insert(NineContentProvider.CONTENT_URI_CACHE_CATEGORY,
                getContentValues());
        // The provider appends the new row id to the table URI, e.g. ".../cacheCategory/7".
        id = Integer.parseInt(newUri.getPathSegments().get(1));
        // From here on, update targets the new row.
        return id;
    }

    @Override
    public int update(Context context) {
        // Returns the number of rows changed, which is 0 when no row has this id.
        return context.getContentResolver().update(NineContentProvider.CONTENT_URI_CACHE_CATEGORY,
                getContentValues(), NineSqlHelper.ID + " = ?", new String[] { String.valueOf(id) });
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public double getStarRating() {
        return starRating;
    }

    public void setStarRating(double starRating) {
        this.starRating = starRating;
    }

    public String getNumDownloads() {
        return numDownloads;
    }

    public void setNumDownloads(String numDownloads) {
        this.numDownloads = numDownloads;
    }

    public int getRatingCount() {
        return ratingCount;
    }

    /**
     * Written to the ratingsCount column.
     */
    public void setRatingCount(int ratingCount) {
        this.ratingCount = ratingCount;
    }

    public int getCommentCount() {
        return commentCount;
    }

    public void setCommentCount(int commentCount) {
        this.commentCount = commentCount;
    }
}
