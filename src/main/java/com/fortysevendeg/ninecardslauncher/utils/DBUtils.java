/*
 * Seeds and reads the launcher's content-provider tables. execVersion reads the asset
 * database_vN.json, which is a JSON array of objects that each have a "table" name and a "values"
 * object. It inserts each geoInfo, cacheCategory or theme entry through that entity's insert.
 * execAllVersionsDB and execVersionsDB call execVersion in ascending version order, so the rows
 * from later files are added after the rows from earlier ones. getCategoriesCollections and
 * getPromotedPackages read back collections that have an apps category, together with their cards'
 * package names and the next free card position.
 */
package com.fortysevendeg.ninecardslauncher.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.AssetManager;
import android.text.TextUtils;
import android.util.Log;

import com.fortysevendeg.ninecardslauncher.providers.CacheCategoryEntity;
import com.fortysevendeg.ninecardslauncher.providers.CardEntity;
import com.fortysevendeg.ninecardslauncher.providers.CollectionEntity;
import com.fortysevendeg.ninecardslauncher.providers.GeoInfoEntity;
import com.fortysevendeg.ninecardslauncher.providers.NineContentProvider;
import com.fortysevendeg.ninecardslauncher.providers.NineSqlHelper;
import com.fortysevendeg.ninecardslauncher.providers.ThemeEntity;
import com.fortysevendeg.ninecardslauncher.utils.objects.PromotedPackage;
import com.fortysevendeg.ninecardslauncher.utils.objects.PromotedPackages;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.stream.JsonReader;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class DBUtils {
    /**
     * Removes every row from collections, cards, cached categories, themes and moments (the
     * geoInfo rows), so that replaying the seed files afterwards does not duplicate them.
     */
    public static void emptyAllTables(ContentResolver cr) {
        cr.delete(NineContentProvider.CONTENT_URI_COLLECTION, null, null);
        cr.delete(NineContentProvider.CONTENT_URI_CARD, null, null);
        cr.delete(NineContentProvider.CONTENT_URI_CACHE_CATEGORY, null, null);
        cr.delete(NineContentProvider.CONTENT_URI_THEME, null, null);
        cr.delete(NineContentProvider.CONTENT_URI_MOMENT, null, null);
    }

    /**
     * Replays every seed file from version 1 up to NineSqlHelper.DATABASE_VERSION. For example,
     * when that constant is 3 it loads database_v1.json, then database_v2.json, then
     * database_v3.json.
     */
    public static void execAllVersionsDB(Context context) {
        for (int i = 0; i < NineSqlHelper.DATABASE_VERSION; i++) {
            execVersion(context, i+1);
        }
    }

    /**
     * Loads only the versions newer than oldVersion, up to and including newVersion. For example,
     * oldVersion 2 and newVersion 4 load database_v3.json and then database_v4.json. Equal
     * versions load nothing.
     */
    public static void execVersionsDB(Context context, int oldVersion, int newVersion) {
        for (int i = oldVersion +1; i <= newVersion; i++) {
            execVersion(context, i);
        }
    }

    /**
     * Inserts every supported entry of one version's seed file, in the order the entries appear in
     * the file.
     */
    public static void execVersion(Context context, int version) {
        AssetManager assetManager = context.getAssets();

        // For example, version 3 reads the asset database_v3.json.
        String filename = "database_v" + version + ".json";

        try {
            // A missing asset makes open throw IOException. The catch at the end turns that into a
            // debug log, so a version without a seed file is skipped rather than failing.
            InputStream is = assetManager.open(filename);

            Log.d("9Cards", "Loading " + filename);

            JsonReader reader = new JsonReader(new InputStreamReader(is, "UTF-8"));

            JsonParser parser = new JsonParser();
            JsonElement element = parser.parse(reader);
            JsonArray jsonArray = element.getAsJsonArray();
            // Every element of the array must be a JSON object. Objects without "table" or
            // "values", or whose table is not geoInfo, cacheCategory or theme, are passed over.
            for (JsonElement value : jsonArray) {
                JsonObject jsonObject = value.getAsJsonObject();
                if (jsonObject.has("table")) {

                    String table = jsonObject.get("table").getAsString();

                    if (table.equals("geoInfo") && jsonObject.has("values")) {
                        JsonObject values = jsonObject.getAsJsonObject("values");

                        GeoInfoEntity geoInfoEntity = new GeoInfoEntity();

                        // All six geoInfo keys must be present. JsonObject.get returns null for a
                        // missing key, and the getAs call on that null then throws.
                        geoInfoEntity.setConstrain(values.get("constrain").getAsString());
                        // Unlike the other fields, toString stores the JSON text of occurrence. A
                        // string value keeps its quotes, and an array or object is kept whole as
                        // serialized JSON.
                        geoInfoEntity.setOccurrence(values.get("occurrence").toString());
                        geoInfoEntity.setLat(values.get("lat").getAsDouble());
                        geoInfoEntity.setLng(values.get("lng").getAsDouble());
                        geoInfoEntity.setWifi(values.get("wifi").getAsString());
                        geoInfoEntity.setSystem(values.get("system").getAsBoolean());

                        geoInfoEntity.insert(context);
                    }

                    if (table.equals("cacheCategory") && jsonObject.has("values")) {
                        JsonObject values = jsonObject.getAsJsonObject("values");

                        CacheCategoryEntity cacheCategoryEntity = new CacheCategoryEntity();

                        // The file key is "ratingsCount" while the setter is setRatingCount.
                        // numDownloads is kept as text rather than a number.
                        cacheCategoryEntity.setPackageName(values.get("packageName").getAsString());
                        cacheCategoryEntity.setCategory(values.get("category").getAsString());
                        cacheCategoryEntity.setStarRating(values.get("starRating").getAsDouble());
                        cacheCategoryEntity.setNumDownloads(values.get("numDownloads").getAsString());
                        cacheCategoryEntity.setRatingCount(values.get("ratingsCount").getAsInt());
                        cacheCategoryEntity.setCommentCount(values.get("commentCount").getAsInt());

                        cacheCategoryEntity.insert(context);
                    }

                    if (table.equals("theme") && jsonObject.has("values")) {
                        JsonObject values = jsonObject.getAsJsonObject("values");

                        ThemeEntity themeEntity = new ThemeEntity();

                        // The theme id is not read from the file. It is a new random UUID on every
                        // load, so loading the same entry twice gives two different ids.
                        themeEntity.setThemeId(UUID.randomUUID().toString());
                        themeEntity.setAuthor(values.get("author").getAsString());
                        themeEntity.setName(values.get("name").getAsString());
                        themeEntity.setDescription(values.get("description").getAsString());
                        themeEntity.setWallpaper(values.get("wallpaper").getAsString());
                        themeEntity.setLocalWallpaper(values.get("localWallpaper").getAsString());
                        themeEntity.setType(values.get("type").getAsString());
                        themeEntity.setAlpha(values.get("alpha").getAsInt());
                        themeEntity.setCollectionsAlpha(values.get("collectionsAlpha").getAsInt());
                        // The three screenshots are the only optional theme keys; every other key
                        // read here must be present.
                        if (values.has("screenshoot1")) {
                            themeEntity.setScreenshoot1(values.get("screenshoot1").getAsString());
                        }
                        if (values.has("screenshoot2")) {
                            themeEntity.setScreenshoot2(values.get("screenshoot2").getAsString());
                        }
                        if (values.has("screenshoot3")) {
                            themeEntity.setScreenshoot3(values.get("screenshoot3").getAsString());
                        }
                        themeEntity.setColorBase1(values.get("colorBase1").getAsString());
                        themeEntity.setColorBase2(values.get("colorBase2").getAsString());
                        themeEntity.setColorBase3(values.get("colorBase3").getAsString());

                        themeEntity.setColor0_1(values.get("color0_1").getAsString());
                        themeEntity.setColor0_2(values.get("color0_2").getAsString());
                        themeEntity.setColor0_3(values.get("color0_3").getAsString());

                        themeEntity.setColor1_1(values.get("color1_1").getAsString());
                        themeEntity.setColor1_2(values.get("color1_2").getAsString());
                        themeEntity.setColor1_3(values.get("color1_3").getAsString());

                        themeEntity.setColor2_1(values.get("color2_1").getAsString());
                        themeEntity.setColor2_2(values.get("color2_2").getAsString());
                        themeEntity.setColor2_3(values.get("color2_3").getAsString());

                        themeEntity.setColor3_1(values.get("color3_1").getAsString());
                        themeEntity.setColor3_2(values.get("color3_2").getAsString());
                        themeEntity.setColor3_3(values.get("color3_3").getAsString());

                        themeEntity.setColor4_1(values.get("color4_1").getAsString());
                        themeEntity.setColor4_2(values.get("color4_2").getAsString());
                        themeEntity.setColor4_3(values.get("color4_3").getAsString());

                        themeEntity.setColor5_1(values.get("color5_1").getAsString());
                        themeEntity.setColor5_2(values.get("color5_2").getAsString());
                        themeEntity.setColor5_3(values.get("color5_3").getAsString());

                        themeEntity.setColor6_1(values.get("color6_1").getAsString());
                        themeEntity.setColor6_2(values.get("color6_2").getAsString());
                        themeEntity.setColor6_3(values.get("color6_3").getAsString());

                        themeEntity.setColor7_1(values.get("color7_1").getAsString());
                        themeEntity.setColor7_2(values.get("color7_2").getAsString());
                        themeEntity.setColor7_3(values.get("color7_3").getAsString());

                        themeEntity.setColor8_1(values.get("color8_1").getAsString());
                        themeEntity.setColor8_2(values.get("color8_2").getAsString());
                        themeEntity.setColor8_3(values.get("color8_3").getAsString());

                        themeEntity.insert(context);
                    }
                }
            }
        } catch (IOException err) {
            Log.d("9Cards",String.format("No exist preload data for version %d", version));
        }
    }

    /**
     * Walks the collections in ascending position order and keeps only the first collection for
     * each non-empty apps category. For example, collections A (games), B (no category) and C
     * (games) give a single entry, built from A. For each kept collection it lists the packages of
     * its cards and records the first free card position after them.
     */
    public static List<PromotedPackages> getCategoriesCollections(ContentResolver cr) {
        List<PromotedPackages> categoriesList = new ArrayList<>();
        List<CollectionEntity> collectionEntities = CollectionEntity.list(cr, "", "position asc");
        for (CollectionEntity collectionEntity : collectionEntities) {
            if (!TextUtils.isEmpty(collectionEntity.getAppsCategory()) && !containsCategory(categoriesList, collectionEntity.getAppsCategory())) {
                // Only the cards of this collection are read, in ascending position order.
                List<CardEntity> cardEntityList = CardEntity.list(cr, "collection_id = ?",
                        new String[]{String.valueOf(collectionEntity.getId())}, "position ASC");

                PromotedPackages promotedPackages = new PromotedPackages();
                // Tracks one past the highest card position, including cards without a package,
                // so nextPosition is the first free slot; a collection with no cards gives 0.
                int nextPos = 0;
                promotedPackages.setCollectionDatabaseId(collectionEntity.getId());
                promotedPackages.setCategory(collectionEntity.getAppsCategory());
                for (CardEntity cardEntity : cardEntityList) {
                    if (cardEntity.getPosition() >= nextPos) {
                        nextPos = cardEntity.getPosition() + 1;
                    }
                    // Cards with an empty package name still advance nextPos but are not listed.
                    // For example, cards at positions 0, 1 and 3, where position 3 has no package,
                    // list two packages and give nextPosition 4.
                    if (!TextUtils.isEmpty(cardEntity.getPackageName())) {
                        PromotedPackage pkg = new PromotedPackage();
                        pkg.setPackageName(cardEntity.getPackageName());
                        pkg.setDatabaseId(cardEntity.getId());
                        promotedPackages.getPackages().add(pkg);
                    }
                }
                promotedPackages.setNextPosition(nextPos);
                categoriesList.add(promotedPackages);
            }
        }
        return categoriesList;
    }

    /**
     * A linear scan by exact string match. The category passed in is non-empty, because the caller
     * checks it before calling.
     */
    private static boolean containsCategory(List<PromotedPackages> categoriesList, String category) {
        for (PromotedPackages promotedPackages : categoriesList) {
            if (category.equals(promotedPackages.getCategory())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Rebuilds the whole list on every call, querying all collections and their cards. It returns
     * the first entry whose category equals the argument, or null when there is none.
     */
    public static PromotedPackages getPromotedPackages(ContentResolver cr, String category) {
        List<PromotedPackages> categoriesCollections = getCategoriesCollections(cr);
        PromotedPackages promotedPackagesFound = null;
        for (PromotedPackages promotedPackages : categoriesCollections) {
            if (promotedPackages.getCategory().equals(category)) {
                promotedPackagesFound = promotedPackages;
                break;
            }
        }
        return promotedPackagesFound;
    }

}
