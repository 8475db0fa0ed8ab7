/*
 * Keeps the touch detector's settings in one SharedPreferences file, opened in multi-process mode
 * so more than one process can share it. Setters each write one key and commit at once. Getters
 * return a default when a key is absent. The default size comes from two dimension resources. When
 * the second and third button slots are unset, their getters fill them from the collection
 * provider and store the result, so later reads skip the query.
 */
package com.fortysevendeg.ninecardslauncher.services;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.fortysevendeg.ninecardslauncher.R;
import com.fortysevendeg.ninecardslauncher.providers.CollectionEntity;
import com.fortysevendeg.ninecardslauncher.utils.types.NineCardsEverywhereType;

import java.util.List;

public class TouchDetectorPreferences {

    /**
     * These three keys are public and name the same slots that setButton writes, since that method
     * takes the key directly.
     */
    public static final String KEY_3BUTTONS_FIRST = "__touch_detector_3buttons_first__";

    public static final String KEY_3BUTTONS_SECOND = "__touch_detector_3buttons_second__";

    public static final String KEY_3BUTTONS_THIRD = "__touch_detector_3buttons_third__";

    public static final String KEY_EVERYWHERE_TYPE = "__touch_detector_everywhere_type__";

    /**
     * The constructor and reload both open the file by this one name.
     */
    private static final String NAME_PREFERENCES = "__" + "touch_detector" + "_preferences" + "__";

    private static final String KEY_VERTICAL_POSITION = "__" + "touch_detector" + "_vertical_position" + "__";

    private static final String KEY_POSITION = "__" + "touch_detector" + "_position" + "__";

    private static final String KEY_SIZE = "__" + "touch_detector" + "_size" + "__";

    public static final String TAG = "9CardsEverywhere";

    /**
     * Not final because reload replaces it with a freshly opened instance.
     */
    private SharedPreferences preferences;

    private final int sizeActionBarIcon;

    private final int padding;

    /**
     * The icon size plus four margins: for example, a 48 px icon and an 8 px margin give 48 + 32 =
     * 80. getDimension returns pixels and the casts drop the fraction.
     */
    private final int sizeDefault;

    public TouchDetectorPreferences(Context context) {
        // MODE_MULTI_PROCESS makes getSharedPreferences recheck the file on disk, so values
        // written by another process can be picked up.
        preferences = context.getSharedPreferences(NAME_PREFERENCES, Context.MODE_MULTI_PROCESS);
        sizeActionBarIcon = (int) context.getResources().getDimension(R.dimen.size_sidebar_icon);
        padding = (int) context.getResources().getDimension(R.dimen.margin_default);
        sizeDefault = sizeActionBarIcon + padding * 4;
    }

    public void reload(Context context) {
        // Only the preferences are reopened; the pixel sizes computed in the constructor are kept.
        preferences = context.getSharedPreferences(NAME_PREFERENCES, Context.MODE_MULTI_PROCESS);
    }

    public void setPosition(int position) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(KEY_POSITION, position);
        // commit writes to disk before returning, so a process that calls reload afterwards reads
        // the new value.
        editor.commit();
    }

    public int getPosition() {
        return preferences.getInt(KEY_POSITION, 0);
    }

    public void setSize(int size) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(KEY_SIZE, size);
        editor.commit();
    }

    public int getSize() {
        return preferences.getInt(KEY_SIZE, sizeDefault);
    }

    public void setVerticalPosition(int verticalPosition) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(KEY_VERTICAL_POSITION, verticalPosition);
        editor.commit();
    }

    public int getVerticalPosition() {
        return preferences.getInt(KEY_VERTICAL_POSITION, 0);
    }

    public void setButtonFirst(int id) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(KEY_3BUTTONS_FIRST, id);
        editor.commit();
    }

    public int getButtonFirst() {
        // Unlike the second and third slots, an unset first slot returns ICON_9CARDS directly,
        // with no collection lookup and no write.
        return preferences.getInt(KEY_3BUTTONS_FIRST, TouchDetectorService.ICON_9CARDS);
    }

    public void setButtonSecond(int id) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(KEY_3BUTTONS_SECOND, id);
        editor.commit();
    }

    /**
     * A stored value below zero means unset. The first collection by position is then used, or
     * ICON_9CARDS when none exists, and the result is stored so the lookup runs only once.
     */
    public int getButtonSecond(Context context) {
        // -1 marks an unset slot, so any stored negative value is also treated as unset.
        int second = preferences.getInt(KEY_3BUTTONS_SECOND, -1);
        if (second < 0) {
            List<CollectionEntity> collectionEntities = CollectionEntity.
                    list(context.getContentResolver(), "", "position asc");
            if (collectionEntities.size() > 0) {
                second = collectionEntities.get(0).getId();
            }
            if (second < 0) {
                second = TouchDetectorService.ICON_9CARDS;
            }
            // Once stored, the chosen id is returned as-is on later calls, even if the collections
            // change afterwards.
            setButtonSecond(second);
        }
        return second;
    }

    public void setButtonThird(int id) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(KEY_3BUTTONS_THIRD, id);
        editor.commit();
    }

    /**
     * Same fallback as the second button, but it uses the collection at index 1, so with fewer
     * than two collections it falls back to ICON_9CARDS.
     */
    public int getButtonThird(Context context) {
        int third = preferences.getInt(KEY_3BUTTONS_THIRD, -1);
        if (third < 0) {
            List<CollectionEntity> collectionEntities = CollectionEntity.
                    list(context.getContentResolver(), "", "position asc");
            if (collectionEntities.size() > 1) {
                third = collectionEntities.get(1).getId();
            }
            if (third < 0) {
                third = TouchDetectorService.ICON_9CARDS;
            }
            setButtonThird(third);
        }
        return third;
    }

    /**
     * Writes any key it is given, with no check that the key is one of the button keys.
     */
    public void setButton(String key, int id) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(key, id);
        editor.commit();
    }

    public void setEverywhereType(NineCardsEverywhereType everywhereType) {
        Log.d(TAG, "Set: " + everywhereType.name());
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(KEY_EVERYWHERE_TYPE, everywhereType.name());
        editor.commit();
    }

    public NineCardsEverywhereType getEverywhereType() {
        // With nothing stored, the SIDEBAR name is used. convert turns the stored enum name back
        // into a value.
        String name = preferences.getString(KEY_EVERYWHERE_TYPE, NineCardsEverywhereType.SIDEBAR.name());
        Log.d(TAG, "Get: " + name);
        return NineCardsEverywhereType.convert(name);
    }

}
