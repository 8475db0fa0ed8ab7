/*
 * Maps rows of the geoInfo table, which the provider exposes at CONTENT_URI_MOMENT, to and from
 * plain objects holding a constraint, raw occurrence text, a wifi name, coordinates and a system
 * flag. The static readers run a provider query with ALL_FIELDS, then turn the cursor into either
 * the first row or every row, always closing it. insert and update write the same six columns;
 * insert also stores the id the database assigned. The occurrence text stays raw until it is
 * parsed on request into time slots.
 */
package com.fortysevendeg.ninecardslauncher.providers;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.fortysevendeg.ninecardslauncher.models.UserConfigTimeSlot;
import com.fortysevendeg.ninecardslauncher.models.UserConfigUserLocation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class GeoInfoEntity implements ContentEntity {

    public static final String TABLE = "geoInfo";

    public static final String CONSTRAIN = "constrain";

    public static final String OCCURRENCE = "occurrence";

    public static final String WIFI = "wifi";

    public static final String LAT = "lat";

    public static final String LNG = "lng";

    public static final String SYSTEM = "system";

    /**
     * Projection for every query in this class; the cursor constructor looks up each of these
     * columns by name, so a column dropped here would have no index when a row is read.
     */
    public static final String[] ALL_FIELDS =
            new String[] { NineSqlHelper.ID, CONSTRAIN, OCCURRENCE, WIFI, LAT, LNG, SYSTEM };

    private int id;

    private String constrain;

    private String occurrence;

    private String wifi;

    private double lat;

    private double lng;

    private boolean system;

    public static final GeoInfoEntity get(ContentResolver contentResolver, int id) {
        return get(contentResolver.query(NineContentProvider.CONTENT_URI_MOMENT, ALL_FIELDS,
                NineSqlHelper.ID + " = ?", new String[] { String.valueOf(id) }, null));
    }

    /**
     * Only the first matching row is returned when several share a constraint. String.valueOf on a
     * null String gives the text "null", so a null argument matches rows whose constraint is
     * literally that text.
     */
    public static final GeoInfoEntity getByConstrain(ContentResolver contentResolver, String constrain) {
        return get(contentResolver.query(NineContentProvider.CONTENT_URI_MOMENT, ALL_FIELDS,
                CONSTRAIN + " = ?", new String[] { String.valueOf(constrain) }, null));
    }

    /**
     * Reads only the first row and closes the cursor. An empty cursor gives null.
     */
    public static final GeoInfoEntity get(Cursor cursor) {
        GeoInfoEntity result = null;

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                result = new GeoInfoEntity(cursor);
            }
            cursor.close();
        }

        return result;
    }

    /**
     * No selection arguments are bound, so whereClause must carry its values inline; a null
     * whereClause reads every row, and a null orderBy leaves the order to SQLite.
     */
    public static final List<GeoInfoEntity> list(ContentResolver contentResolver,
                                             String whereClause, String orderBy) {
        return list(contentResolver.query(NineContentProvider.CONTENT_URI_MOMENT, ALL_FIELDS,
                whereClause, null, orderBy));
    }

    /**
     * Never returns null. A null or empty cursor gives an empty list, and a non-null cursor is
     * always closed.
     */
    public static final List<GeoInfoEntity> list(Cursor cursor) {
        List<GeoInfoEntity> result = new ArrayList<>();

        if (cursor != null && cursor.moveToFirst()) {
            do {
                result.add(new GeoInfoEntity(cursor));
            } while (cursor.moveToNext());
        }
        if (cursor != null) {
            cursor.close();
        }

        return result;
    }

    @Override
    public int insert(Context context) {
        // The id is left out so the database assigns it.
        ContentValues values = new ContentValues();
        values.put(CONSTRAIN, constrain);
        values.put(OCCURRENCE, occurrence);
        values.put(WIFI, wifi);
        values.put(LAT, lat);
        values.put(LNG, lng);
        // Stored as 1 or 0; the cursor constructor reads back only 1 as true.
        values.put(SYSTEM, system ? 1 : 0);
        Uri newUri = context.getContentResolver().insert(NineContentProvider.CONTENT_URI_MOMENT, values);
        // The provider returns CONTENT_URI_MOMENT with the row id appended, so the path segments
        // are the table name then the id, as in geoInfo/12 giving 12. A failed SQLite insert
        // yields -1, which ends up here as the id.
        this.id = Integer.parseInt(newUri.getPathSegments().get(1));
        return id;
    }

    @Override
    public int update(Context context) {
        ContentValues values = new ContentValues();
        values.put(CONSTRAIN, constrain);
        values.put(OCCURRENCE, occurrence);
        values.put(WIFI, wifi);
        values.put(LAT, lat);
        values.put(LNG, lng);
        values.put(SYSTEM, system ? 1 : 0);
        // Matches on the current id and returns how many rows changed, 0 when no row has that id,
        // as for an entity never inserted.
        return context.getContentResolver().update(NineContentProvider.CONTENT_URI_MOMENT, values,
                NineSqlHelper.ID + " = ?", new String[]{String.valueOf(id)});
    }

    public GeoInfoEntity() {
        super();
    }

    /**
     * Reads the row the cursor currently points at; the cursor is neither moved nor closed here.
     */
    public GeoInfoEntity(Cursor cursor) {
        this();
        id = cursor.getInt(cursor.getColumnIndex(NineSqlHelper.ID));
        constrain = cursor.getString(cursor.getColumnIndex(CONSTRAIN));
        occurrence = cursor.getString(cursor.getColumnIndex(OCCURRENCE));
        wifi = cursor.getString(cursor.getColumnIndex(WIFI));
        lat = cursor.getDouble(cursor.getColumnIndex(LAT));
        lng = cursor.getDouble(cursor.getColumnIndex(LNG));
        // Any stored value other than 1 reads as false.
        system = cursor.getInt(cursor.getColumnIndex(SYSTEM)) == 1;
    }

    public UserConfigUserLocation getUserConfigUserLocation() {
        UserConfigUserLocation userLocation = new UserConfigUserLocation();
        userLocation.setWifi(wifi);
        userLocation.setLat(lat);
        userLocation.setLng(lng);
        // The occurrence column holds JSON for the time slots. It is parsed each time this is
        // called, and text that doesn't parse gives no time slots.
        UserConfigTimeSlot[] timeSlots = UserConfigTimeSlot.listFromJson(occurrence);
        // Arrays.asList gives a fixed-size list backed by the parsed array.
        userLocation.setOccurrence(timeSlots != null ? Arrays.asList(timeSlots) : new ArrayList<UserConfigTimeSlot>());
        return userLocation;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getConstrain() {
        return constrain;
    }

    public void setConstrain(String constrain) {
        this.constrain = constrain;
    }

    /**
     * Parses on every call and, unlike getUserConfigUserLocation, hands back the parser's result
     * as is, without swapping null for an empty result.
     */
    public UserConfigTimeSlot[] getOcurrences() {
        return UserConfigTimeSlot.listFromJson(occurrence);
    }

    public String getOcurrenceString() {
        return occurrence;
    }

    public void setOccurrence(String occurrence) {
        this.occurrence = occurrence;
    }

    public String getWifi() {
        return wifi;
    }

    public void setWifi(String wifi) {
        this.wifi = wifi;
    }

    public double getLat() {
        return lat;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public double getLng() {
        return lng;
    }

    public void setLng(double lng) {
        this.lng = lng;
    }

    public boolean isSystem() {
        return system;
    }

    public void setSystem(boolean system) {
        this.system = system;
    }
}
