/*
 * Stores the launcher's settings and one-shot flags in a private SharedPreferences file, and keeps
 * a list of wallpaper keys as a serialized list in a file under the app's files directory. Each
 * setter commits synchronously, so the value is written when it returns. Each wallpaper method
 * reloads the list from disk, changes it and writes it back whole, so no copy is cached between
 * calls. The two open-drawer getters return the stored flag and then clear it, so each yields true
 * once until set again.
 */
package com.fortysevendeg.ninecardslauncher.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.fortysevendeg.ninecardslauncher.utils.types.AnimationType;
import com.google.inject.Inject;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import ly.apps.api.utils.FileUtils;

import roboguice.inject.ContextSingleton;

@ContextSingleton
public class NineCardPreferences {

    public static final String NINE_CARDS_PREFERENCES = "__nine_card_preferences__";

    public static final String KEY_DATABASE_UPDATED_FROM_SERVICE = "__database_update_from_service__";

    private static final String KEY_OPEN_DRAWER_CARDS = "__open_drawer__";

    private static final String KEY_OPEN_DRAWER_COLLECTIONS = "__open_drawer_collections__";

    private static final String FILE_WALLPAPERS = "wallpapers_keys";

    public static final String KEY_GOOGLE_PLAY_REFERRER = "__google_play_referrer__";

    public static final String KEY_ANIMATION_TYPE = "__animation_type__";

    public static final String KEY_AUTOMATIC_CARDS_PROMOTED = "__automatic_cards_promoted__";

    @Inject
    FileUtils fileUtils;

    private File fileWallpaper;

    private SharedPreferences preferences;

    @Inject
    public NineCardPreferences(Context context, FileUtils fileUtils) {
        this.fileUtils = fileUtils;
        // The wallpaper key list lives in the files directory, which the system does not clear
        // as it may the cache; the saved wallpapers stay listed.
        fileWallpaper = new File(String.format("%s/%s", context.getFilesDir().getPath(), FILE_WALLPAPERS));
        preferences = context.getSharedPreferences(NINE_CARDS_PREFERENCES, Context.MODE_PRIVATE);
    }

    /**
     * Appends without checking for duplicates, so the key is stored once per call, and the whole
     * list is rewritten.
     */
    public void addWallpaper(String key) {
        List<String> wallpapers = getWallpapers();
        wallpapers.add(key);
        fileUtils.saveSerializableObjectToDisk(wallpapers, fileWallpaper);
    }

    public boolean containsWallpaper(String key) {
        List<String> list = getWallpapers();
        return list != null ? list.contains(key) : false;
    }

    /**
     * List.remove drops only the first matching key, so a key added twice stays listed once; an
     * absent key just rewrites the unchanged list.
     */
    public void removeWallpaper(String key) {
        List<String> wallpapers = getWallpapers();
        wallpapers.remove(key);
        fileUtils.saveSerializableObjectToDisk(wallpapers, fileWallpaper);
    }

    @SuppressWarnings("unchecked")
    public List<String> getWallpapers() {
        // A null load becomes a new empty list, so callers may add or remove without a null check.
        List<String> wallpapers = (List<String>) fileUtils.loadSerializableObjectFromDisk(fileWallpaper);
        if (wallpapers == null) {
            wallpapers = new ArrayList<>();
        }
        return wallpapers;
    }

    public void setOpenDrawerCards(boolean openDrawer) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(KEY_OPEN_DRAWER_CARDS, openDrawer);
        editor.commit();
    }

    /**
     * Read-then-clear: the default is true, so the first call after install, or after
     * setOpenDrawerCards(true), returns true and stores false; the next call returns false.
     */
    public boolean isOpenDrawerCards() {
        boolean openDrawer = preferences.getBoolean(KEY_OPEN_DRAWER_CARDS, true);
        setOpenDrawerCards(false);
        return openDrawer;
    }

    public void setOpenDrawerCollections(boolean openDrawer) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(KEY_OPEN_DRAWER_COLLECTIONS, openDrawer);
        editor.commit();
    }

    /**
     * Same read-then-clear rule as isOpenDrawerCards, on its own key.
     */
    public boolean isOpenDrawerCollections() {
        boolean openDrawer = preferences.getBoolean(KEY_OPEN_DRAWER_COLLECTIONS, true);
        setOpenDrawerCollections(false);
        return openDrawer;
    }

    public void setDatabaseUpdatedFromService(boolean updated) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(KEY_DATABASE_UPDATED_FROM_SERVICE, updated);
        editor.commit();
    }

    public boolean isDatabaseUpdatedFromService() {
        return preferences.getBoolean(KEY_DATABASE_UPDATED_FROM_SERVICE, false);
    }

    public void setGooglePlayReferrer(String referrer) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(KEY_GOOGLE_PLAY_REFERRER, referrer);
        editor.commit();
    }

    public String getGooglePlayReferrer() {
        // Returns an empty string when no referrer was ever stored.
        return preferences.getString(KEY_GOOGLE_PLAY_REFERRER, "");
    }

    public void setAnimationType(AnimationType animationType) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(KEY_ANIMATION_TYPE, animationType.name());
        editor.commit();
    }

    public AnimationType getAnimationType() {
        // The type is stored by enum name and turned back by AnimationType.convert; FLIP's name is
        // used when nothing is stored.
        String name = preferences.getString(KEY_ANIMATION_TYPE, AnimationType.FLIP.name());
        return AnimationType.convert(name);
    }

    public void setAutomaticCardsPromoted(boolean automaticCardsPromoted) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(KEY_AUTOMATIC_CARDS_PROMOTED, automaticCardsPromoted);
        editor.commit();
    }

    public boolean getAutomaticCardsPromoted() {
        // Defaults to true until set.
        return preferences.getBoolean(KEY_AUTOMATIC_CARDS_PROMOTED, true);
    }
}
