/*
 * Maps one row of the theme table to fields and back, and converts it to and from the backend's
 * UserConfigTheme. The static queries send a cursor from NineContentProvider.CONTENT_URI_THEME to
 * get or list, which build each entity with the cursor constructor and close the cursor.
 * getContentValues is the one column mapping; insert, update, equals and hashCode all use it. A
 * new entity keeps id 0 until insert stores the provider's id, so update reaches its row only
 * after insert, or when the entity was read from a cursor or copied from one that was. The colour
 * methods keep the entries in use packed at the front, because getCountColors counts only the
 * leading ones.
 */
package com.fortysevendeg.ninecardslauncher.providers;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.text.TextUtils;

import com.fortysevendeg.ninecardslauncher.models.UserConfigTheme;
import com.fortysevendeg.ninecardslauncher.models.UserConfigThemeColors;

import java.util.ArrayList;
import java.util.List;

import ly.apps.api.response.AssetResponse;
import ly.apps.api.response.AssetThumbResponse;

/**
 * Row model for the theme table. The row of type "current" is the theme the launcher shows; the
 * other rows are the stored themes: the built-in ones (type "system") and the ones the user added
 * (type "user").
 * <p>
 * Colours are kept as colour strings ("#AARRGGBB" or "#RRGGBB") in TEXT columns: the three base
 * colours and up to 9 colour entries of three colours each. The entries in use come first; the
 * columns of the unused ones hold "" because they are NOT NULL.
 */
public class ThemeEntity implements ContentEntity {

    public static final String TABLE = "theme";

    public static final String TYPE_CURRENT = "current";

    public static final String TYPE_SYSTEM = "system";

    public static final String TYPE_USER = "user";

    /**
     * The cursor constructor and getContentValues address one column per entry and colour, so the
     * table must have a column for each of these 9 times 3 colours.
     */
    public static final int MAX_COLORS = 9;

    public static final String THEME_ID = "themeId";

    public static final String ALPHA = "alpha";

    public static final String COLLECTIONS_ALPHA = "collectionsAlpha";

    public static final String AUTHOR = "author";

    public static final String USER_CONFIG_ID = "userConfigId";

    public static final String RATE = "rate";

    public static final String SHARED = "shared";

    public static final String NAME = "name";

    public static final String DESCRIPTION = "description";

    public static final String LOCAL_WALLPAPER = "localWallpaper";

    public static final String WALLPAPER = "wallpaper";

    /**
     * Column prefix: the suffix 1 to 3 is appended, so slot 0 is "screenshoot1"; SCREENSHOOT_THUMB
     * and COLOR_BASE are built the same way.
     */
    public static final String SCREENSHOOT = "screenshoot";

    public static final String SCREENSHOOT_THUMB = "screenshootThumb";

    public static final String COLOR_BASE = "colorBase";

    /**
     * Prefix of the colour entry columns; colorColumn adds the entry number and the colour number.
     */
    public static final String COLOR = "color";

    public static final String PACK_ICON = "pack_icon";

    public static final String BASE_THEME = "base_theme";

    public static final String TYPE = "type";

    /**
     * Marks an unused colour; getCountColors stops at the first entry whose first colour is empty
     * or null.
     */
    private static final String EMPTY_COLOR = "";

    /**
     * Row id: 0 for a new entity until insert sets it, or the stored id when read from a cursor.
     */
    private int id;

    private String themeId;

    private int alpha;

    private int collectionsAlpha;

    private String author;

    private String userConfigId;

    private int rate;

    private boolean shared;

    private String name;

    private String description;

    private String localWallpaper;

    private String wallpaper;

    /**
     * Screenshot slots start null, so getContentValues writes null for any slot never set.
     */
    private String[] screenshoots = new String[3];

    private String[] screenshootThumbs = new String[3];

    /**
     * Starts as empty strings so a theme without base colours writes "" rather than null; an entry
     * made by addColor from these stays uncounted.
     */
    private String[] colorBase = new String[] { EMPTY_COLOR, EMPTY_COLOR, EMPTY_COLOR };

    /**
     * Every entry is a separate three-string array, filled by removeAllColors in the no-argument
     * constructor.
     */
    private String[][] colors = new String[MAX_COLORS][];

    private String packIcon;

    private String baseTheme;

    private String type;

    /**
     * The theme the launcher shows, or null when there is no row of type "current".
     */
    public static ThemeEntity getCurrentTheme(ContentResolver contentResolver) {
        // If several rows have type "current", get keeps only the first one.
        return get(contentResolver.query(NineContentProvider.CONTENT_URI_THEME, null,
                TYPE + " = ?", new String[] { TYPE_CURRENT }, null));
    }

    /**
     * The stored theme with this theme id, leaving the current theme out, or null when there is
     * none.
     */
    public static ThemeEntity getByThemeId(ContentResolver contentResolver, String themeId) {
        // The "!=" condition keeps out a current row that carries the same theme id.
        return get(contentResolver.query(NineContentProvider.CONTENT_URI_THEME, null,
                THEME_ID + " = ? AND " + TYPE + " != ?", new String[] { themeId, TYPE_CURRENT }, null));
    }

    /**
     * Reads the first row and closes the cursor. An empty cursor gives null.
     */
    public static ThemeEntity get(Cursor cursor) {
        ThemeEntity result = null;
        // A null cursor also gives null.
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                result = new ThemeEntity(cursor);
            }
            // The cursor is closed whether or not it had a row.
            cursor.close();
        }
        return result;
    }

    /**
     * The where clause is passed with null selection arguments, so it must not contain "?"
     * placeholders. A null or empty where clause gives every theme.
     */
    public static List<ThemeEntity> list(ContentResolver contentResolver, String whereClause, String orderBy) {
        return list(contentResolver.query(NineContentProvider.CONTENT_URI_THEME, null,
                whereClause, null, orderBy));
    }

    /**
     * Reads every row and closes the cursor. Never returns null.
     */
    public static List<ThemeEntity> list(Cursor cursor) {
        // A null cursor gives an empty list.
        List<ThemeEntity> result = new ArrayList<>();
        if (cursor != null) {
            // A fresh cursor starts before the first row, so moveToNext reads from the first row
            // on.
            while (cursor.moveToNext()) {
                result.add(new ThemeEntity(cursor));
            }
            cursor.close();
        }
        return result;
    }

    public ThemeEntity() {
        super();
        // Every entry is given an array of three empty strings, so colors never holds a null
        // entry; the cursor constructor writes into these arrays and the copy constructor clones
        // them, and both would fail on a null entry.
        removeAllColors();
    }

    /**
     * Reads the cursor's current row, which must hold every column of the table.
     */
    public ThemeEntity(Cursor cursor) {
        // this() must run first so that the colour arrays exist before the loops below write into
        // them.
        this();
        id = cursor.getInt(cursor.getColumnIndex(NineSqlHelper.ID));
        themeId = cursor.getString(cursor.getColumnIndex(THEME_ID));
        alpha = cursor.getInt(cursor.getColumnIndex(ALPHA));
        collectionsAlpha = cursor.getInt(cursor.getColumnIndex(COLLECTIONS_ALPHA));
        author = cursor.getString(cursor.getColumnIndex(AUTHOR));
        userConfigId = cursor.getString(cursor.getColumnIndex(USER_CONFIG_ID));
        rate = cursor.getInt(cursor.getColumnIndex(RATE));
        // Any stored value other than 1 reads as false.
        shared = cursor.getInt(cursor.getColumnIndex(SHARED)) == 1;
        name = cursor.getString(cursor.getColumnIndex(NAME));
        description = cursor.getString(cursor.getColumnIndex(DESCRIPTION));
        localWallpaper = cursor.getString(cursor.getColumnIndex(LOCAL_WALLPAPER));
        wallpaper = cursor.getString(cursor.getColumnIndex(WALLPAPER));
        for (int i = 0; i < 3; i++) {
            // For i = 0 this reads the columns "screenshoot1", "screenshootThumb1" and
            // "colorBase1".
            screenshoots[i] = cursor.getString(cursor.getColumnIndex(SCREENSHOOT + (i + 1)));
            screenshootThumbs[i] = cursor.getString(cursor.getColumnIndex(SCREENSHOOT_THUMB + (i + 1)));
            colorBase[i] = cursor.getString(cursor.getColumnIndex(COLOR_BASE + (i + 1)));
        }
        for (int i = 0; i < MAX_COLORS; i++) {
            for (int j = 0; j < 3; j++) {
                // For example, i = 2 and j = 0 reads the column "color2_1".
                colors[i][j] = cursor.getString(cursor.getColumnIndex(colorColumn(i, j)));
            }
        }
        packIcon = cursor.getString(cursor.getColumnIndex(PACK_ICON));
        baseTheme = cursor.getString(cursor.getColumnIndex(BASE_THEME));
        type = cursor.getString(cursor.getColumnIndex(TYPE));
    }

    /**
     * A copy that can be edited without touching the original; it keeps the id, so updating it
     * rewrites the original's row.
     */
    public ThemeEntity(ThemeEntity theme) {
        this();
        id = theme.id;
        themeId = theme.themeId;
        alpha = theme.alpha;
        collectionsAlpha = theme.collectionsAlpha;
        author = theme.author;
        userConfigId = theme.userConfigId;
        rate = theme.rate;
        shared = theme.shared;
        name = theme.name;
        description = theme.description;
        localWallpaper = theme.localWallpaper;
        wallpaper = theme.wallpaper;
        // The arrays are cloned because sharing them would let setColor, setBaseColor or the
        // screenshot setters on the copy change the original.
        screenshoots = theme.screenshoots.clone();
        screenshootThumbs = theme.screenshootThumbs.clone();
        colorBase = theme.colorBase.clone();
        for (int i = 0; i < MAX_COLORS; i++) {
            // this() gave the copy its own entry arrays; each one is replaced by a clone of the
            // original's entry, since cloning only the outer array would still share the entries.
            colors[i] = theme.colors[i].clone();
        }
        packIcon = theme.packIcon;
        baseTheme = theme.baseTheme;
        type = theme.type;
    }

    /**
     * A new stored theme (type "user", or "system" for a built-in one) from the backend's form.
     * When no local wallpaper is known yet the remote one is used, to be downloaded when the theme
     * is applied.
     */
    public ThemeEntity(UserConfigTheme userConfigTheme) {
        // id stays 0, so the new theme must be inserted before update can reach its row.
        this();
        themeId = userConfigTheme.getThemeId();
        userConfigId = userConfigTheme.getUserConfigId();
        author = userConfigTheme.getAuthor();
        name = userConfigTheme.getName();
        description = userConfigTheme.getDescription();
        alpha = userConfigTheme.getAlpha();
        collectionsAlpha = userConfigTheme.getCollectionsAlpha();
        shared = userConfigTheme.isShared();
        wallpaper = userConfigTheme.getWallpaper();
        // A null or empty local wallpaper takes the remote wallpaper's value.
        localWallpaper = TextUtils.isEmpty(userConfigTheme.getLocalWallpaper())
                ? userConfigTheme.getWallpaper() : userConfigTheme.getLocalWallpaper();
        // Without a base colour the three empty base strings are kept.
        if (userConfigTheme.getBaseColor() != null) {
            colorBase = new String[] { userConfigTheme.getBaseColor().getPrimary(),
                    userConfigTheme.getBaseColor().getSecondary(), userConfigTheme.getBaseColor().getTertiary() };
        }
        setUserConfigThemeColors(userConfigTheme.getColors());
        List<AssetResponse> screenshots = userConfigTheme.getScreenshots();
        // At most three screenshots are read; slots past the list's size stay null.
        for (int i = 0; screenshots != null && i < screenshots.size() && i < 3; i++) {
            AssetResponse asset = screenshots.get(i);
            screenshoots[i] = asset.getUri();
            if (asset.getThumbs() != null && asset.getThumbs().size() > 0) {
                // Only the first thumb of each screenshot is kept.
                screenshootThumbs[i] = ((AssetThumbResponse) asset.getThumbs().get(0)).getUrl();
            }
        }
        type = userConfigTheme.isSystem() ? TYPE_SYSTEM : TYPE_USER;
    }

    /**
     * Entry numbers start at 0 and colour numbers at 1: position 3 with index 2 gives "color3_3",
     * the column written by setColor3_3.
     */
    private static String colorColumn(int position, int index) {
        return COLOR + position + "_" + (index + 1);
    }

    /**
     * Every column except the id: insert lets the provider assign the id, and update leaves it as
     * it is.
     */
    private ContentValues getContentValues() {
        ContentValues values = new ContentValues();
        values.put(THEME_ID, themeId);
        values.put(ALPHA, alpha);
        values.put(COLLECTIONS_ALPHA, collectionsAlpha);
        values.put(AUTHOR, author);
        values.put(USER_CONFIG_ID, userConfigId);
        values.put(RATE, rate);
        // Written as 1 or 0, which the cursor constructor reads back with "== 1".
        values.put(SHARED, shared ? 1 : 0);
        values.put(NAME, name);
        values.put(DESCRIPTION, description);
        values.put(LOCAL_WALLPAPER, localWallpaper);
        values.put(WALLPAPER, wallpaper);
        for (int i = 0; i < 3; i++) {
            values.put(SCREENSHOOT + (i + 1), screenshoots[i]);
            values.put(SCREENSHOOT_THUMB + (i + 1), screenshootThumbs[i]);
            values.put(COLOR_BASE + (i + 1), colorBase[i]);
        }
        for (int i = 0; i < MAX_COLORS; i++) {
            for (int j = 0; j < 3; j++) {
                values.put(colorColumn(i, j), colors[i][j]);
            }
        }
        values.put(PACK_ICON, packIcon);
        values.put(BASE_THEME, baseTheme);
        values.put(TYPE, type);
        return values;
    }

    @Override
    public int insert(Context context) {
        Uri newUri = context.getContentResolver().insert(NineContentProvider.CONTENT_URI_THEME,
                getContentValues());
        // The provider appends the new row id to the table URI, e.g. ".../theme/2".
        id = Integer.parseInt(newUri.getPathSegments().get(1));
        // Storing the id lets a later update on this entity target the new row.
        return id;
    }

    @Override
    public int update(Context context) {
        // An entity that was never inserted has id 0, so the condition then matches only a row
        // with id 0, if there is one.
        return context.getContentResolver().update(NineContentProvider.CONTENT_URI_THEME,
                getContentValues(), NineSqlHelper.ID + " = ?", new String[] { String.valueOf(id) });
    }

    /**
     * The stored theme in the backend's form; localDBId is the row id and system tells a
     * built-in theme.
     */
    public UserConfigTheme getUserConfigTheme() {
        UserConfigTheme userConfigTheme = new UserConfigTheme();
        userConfigTheme.setLocalDBId(id);
        userConfigTheme.setThemeId(themeId);
        userConfigTheme.setUserConfigId(userConfigId);
        userConfigTheme.setAuthor(author);
        userConfigTheme.setName(name);
        userConfigTheme.setDescription(description);
        userConfigTheme.setAlpha(alpha);
        userConfigTheme.setCollectionsAlpha(collectionsAlpha);
        userConfigTheme.setShared(shared);
        // Only type "system" gives true; rows of type "current" or "user" give false.
        userConfigTheme.setSystem(TYPE_SYSTEM.equals(type));
        userConfigTheme.setWallpaper(wallpaper);
        userConfigTheme.setLocalWallpaper(localWallpaper);
        UserConfigThemeColors baseColors = new UserConfigThemeColors();
        baseColors.setPrimary(colorBase[0]);
        baseColors.setSecondary(colorBase[1]);
        baseColors.setTertiary(colorBase[2]);
        userConfigTheme.setBaseColor(baseColors);
        userConfigTheme.setColors(getUserConfigThemeColors());
        List<AssetResponse> screenshots = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            // A null or empty slot is skipped, so later screenshots move up: slots [null, a, b]
            // give two assets, which the UserConfigTheme constructor would then put in slots 0 and
            // 1.
            if (!TextUtils.isEmpty(screenshoots[i])) {
                AssetResponse asset = new AssetResponse();
                asset.setUri(screenshoots[i]);
                // Each asset gets a thumbs list, which is empty when its slot has no thumb.
                asset.setThumbs(new ArrayList<AssetThumbResponse>());
                if (!TextUtils.isEmpty(screenshootThumbs[i])) {
                    AssetThumbResponse thumb = new AssetThumbResponse();
                    thumb.setUrl(screenshootThumbs[i]);
                    thumb.setType("thumb");
                    asset.getThumbs().add(thumb);
                }
                screenshots.add(asset);
            }
        }
        userConfigTheme.setScreenshots(screenshots);
        return userConfigTheme;
    }

    /**
     * The colour entries in use, in the backend's form.
     */
    public List<UserConfigThemeColors> getUserConfigThemeColors() {
        List<UserConfigThemeColors> list = new ArrayList<>();
        // Only entries before the first unused one are returned.
        int count = getCountColors();
        for (int i = 0; i < count; i++) {
            UserConfigThemeColors themeColors = new UserConfigThemeColors();
            themeColors.setPrimary(colors[i][0]);
            themeColors.setSecondary(colors[i][1]);
            themeColors.setTertiary(colors[i][2]);
            list.add(themeColors);
        }
        return list;
    }

    /**
     * Replaces every colour entry with the given ones; entries past the ninth are dropped.
     */
    public void setUserConfigThemeColors(List<UserConfigThemeColors> list) {
        // Clearing first leaves every entry past the list's end unused; a null list clears them
        // all.
        removeAllColors();
        // An entry with an empty or null primary ends the count: for three entries whose second
        // has an empty primary, getCountColors gives 1.
        for (int i = 0; list != null && i < list.size() && i < MAX_COLORS; i++) {
            UserConfigThemeColors themeColors = list.get(i);
            colors[i] = new String[] { themeColors.getPrimary(), themeColors.getSecondary(),
                    themeColors.getTertiary() };
        }
    }

    /**
     * Number of colour entries in use.
     */
    public int getCountColors() {
        int count = 0;
        // The bound is checked first so that colors[9] is never read; entries that follow an
        // unused one are not counted.
        while (count < MAX_COLORS && !TextUtils.isEmpty(colors[count][0])) {
            count++;
        }
        return count;
    }

    /**
     * The three colours of entry position, in a new array that can be changed freely.
     */
    public int[] getColors(int position) {
        // position must be an entry in use, because Color.parseColor throws
        // IllegalArgumentException on the empty strings of unused entries.
        return parseColors(colors[position]);
    }

    /**
     * The three base colours, in a new array that can be changed freely.
     */
    public int[] getBaseColor() {
        // This throws in the same way while any base colour is still empty.
        return parseColors(colorBase);
    }

    /**
     * Sets colour index (0 to 2) of entry position.
     */
    public void setColor(int position, int index, int color) {
        // Setting index 0 of the first unused entry makes getCountColors count it.
        colors[position][index] = toColorString(color);
    }

    /**
     * Sets base colour index (0 to 2).
     */
    public void setBaseColor(int index, int color) {
        colorBase[index] = toColorString(color);
    }

    /**
     * Adds an entry after the last one in use, starting as the base colours. Does nothing when the
     * 9 entries are in use.
     */
    public void addColor() {
        int count = getCountColors();
        if (count < MAX_COLORS) {
            // The base colours are cloned so that later base edits do not change the new entry.
            colors[count] = colorBase.clone();
        }
    }

    /**
     * Removes entry position; the following entries move one place up.
     */
    public void removeColor(int position) {
        // Removing entry 1 of three in use moves entries 2 to 8 up one place; the last slot then
        // gets a new empty array, so no two slots share an array.
        for (int i = position; i < MAX_COLORS - 1; i++) {
            colors[i] = colors[i + 1];
        }
        colors[MAX_COLORS - 1] = new String[] { EMPTY_COLOR, EMPTY_COLOR, EMPTY_COLOR };
    }

    public void removeAllColors() {
        for (int i = 0; i < MAX_COLORS; i++) {
            colors[i] = new String[] { EMPTY_COLOR, EMPTY_COLOR, EMPTY_COLOR };
        }
    }

    /**
     * Color.parseColor takes "#RRGGBB" or "#AARRGGBB" (and some colour names) and throws on
     * anything else.
     */
    private static int[] parseColors(String[] colorStrings) {
        return new int[] { Color.parseColor(colorStrings[0]), Color.parseColor(colorStrings[1]),
                Color.parseColor(colorStrings[2]) };
    }

    private static String toColorString(int color) {
        // %X formats a negative int by its unsigned value, so 0xFF336699 gives "#FF336699";
        // 0x336699, which has no alpha, gives "#00336699", a fully transparent colour.
        return String.format("#%08X", color);
    }

    public int getId() {
        return id;
    }

    public String getThemeId() {
        return themeId;
    }

    public void setThemeId(String themeId) {
        this.themeId = themeId;
    }

    public int getAlpha() {
        return alpha;
    }

    public void setAlpha(int alpha) {
        this.alpha = alpha;
    }

    public int getCollectionsAlpha() {
        return collectionsAlpha;
    }

    public void setCollectionsAlpha(int collectionsAlpha) {
        this.collectionsAlpha = collectionsAlpha;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public void setShared(boolean shared) {
        this.shared = shared;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getLocalWallpaper() {
        return localWallpaper;
    }

    public void setLocalWallpaper(String localWallpaper) {
        this.localWallpaper = localWallpaper;
    }

    public String getWallpaper() {
        return wallpaper;
    }

    public void setWallpaper(String wallpaper) {
        this.wallpaper = wallpaper;
    }

    public void setType(String type) {
        this.type = type;
    }

    /**
     * The colour-base accessors number from 1: ColorBase1 is colorBase[0], matching the column
     * "colorBase1".
     */
    public String getColorBase1() {
        return colorBase[0];
    }

    public void setColorBase1(String colorBase1) {
        colorBase[0] = colorBase1;
    }

    public String getColorBase2() {
        return colorBase[1];
    }

    public void setColorBase2(String colorBase2) {
        colorBase[1] = colorBase2;
    }

    public String getColorBase3() {
        return colorBase[2];
    }

    public void setColorBase3(String colorBase3) {
        colorBase[2] = colorBase3;
    }

    /**
     * The screenshot setters number from 1 as well: screenshot 1 is slot 0.
     */
    public void setScreenshoot1(String screenshoot) {
        screenshoots[0] = screenshoot;
    }

    public void setScreenshoot2(String screenshoot) {
        screenshoots[1] = screenshoot;
    }

    public void setScreenshoot3(String screenshoot) {
        screenshoots[2] = screenshoot;
    }

    /**
     * These setters follow the column names, with the entry number from 0 and the colour number
     * from 1, so this one writes colors[0][0], column "color0_1"; the string is stored without
     * being checked.
     */
    public void setColor0_1(String color) {
        colors[0][0] = color;
    }

    public void setColor0_2(String color) {
        colors[0][1] = color;
    }

    public void setColor0_3(String color) {
        colors[0][2] = color;
    }

    public void setColor1_1(String color) {
        colors[1][0] = color;
    }

    public void setColor1_2(String color) {
        colors[1][1] = color;
    }

    public void setColor1_3(String color) {
        colors[1][2] = color;
    }

    public void setColor2_1(String color) {
        colors[2][0] = color;
    }

    public void setColor2_2(String color) {
        colors[2][1] = color;
    }

    public void setColor2_3(String color) {
        colors[2][2] = color;
    }

    public void setColor3_1(String color) {
        colors[3][0] = color;
    }

    public void setColor3_2(String color) {
        colors[3][1] = color;
    }

    public void setColor3_3(String color) {
        colors[3][2] = color;
    }

    public void setColor4_1(String color) {
        colors[4][0] = color;
    }

    public void setColor4_2(String color) {
        colors[4][1] = color;
    }

    public void setColor4_3(String color) {
        colors[4][2] = color;
    }

    public void setColor5_1(String color) {
        colors[5][0] = color;
    }

    public void setColor5_2(String color) {
        colors[5][1] = color;
    }

    public void setColor5_3(String color) {
        colors[5][2] = color;
    }

    public void setColor6_1(String color) {
        colors[6][0] = color;
    }

    public void setColor6_2(String color) {
        colors[6][1] = color;
    }

    public void setColor6_3(String color) {
        colors[6][2] = color;
    }

    public void setColor7_1(String color) {
        colors[7][0] = color;
    }

    public void setColor7_2(String color) {
        colors[7][1] = color;
    }

    public void setColor7_3(String color) {
        colors[7][2] = color;
    }

    public void setColor8_1(String color) {
        colors[8][0] = color;
    }

    public void setColor8_2(String color) {
        colors[8][1] = color;
    }

    public void setColor8_3(String color) {
        colors[8][2] = color;
    }

    /**
     * Two themes are equal when they are the same row with the same values, so an edited copy
     * equals the original only while nothing was changed.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ThemeEntity that = (ThemeEntity) o;

        // Comparing the ContentValues compares every stored column, including colours that are not
        // in use.
        return id == that.id && getContentValues().equals(that.getContentValues());
    }

    @Override
    public int hashCode() {
        // It uses the same values as equals, so equal themes hash alike; editing a theme changes
        // its hash, so it should not be edited while it is in a hash-based collection.
        return 31 * id + getContentValues().hashCode();
    }
}
