/*
 * Defines category name strings and returns them sorted by their localized labels. The app
 * categories sit in a fixed unmodifiable list, and the two getters copy it into a fresh ArrayList,
 * one of them adding CUSTOM and the four NineCardsMoments names, then sort the copy with
 * CategoriesComparator. The comparator looks up each name through ContextUtils.getString with its
 * lowercase form as key, so the final order depends on the strings ContextUtils returns.
 */
package com.fortysevendeg.ninecardslauncher.utils.types;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import ly.apps.api.services.ContextUtils;

public class NineCardsCategory {

    /**
     * ALL_CATEGORIES, MISC, ALL_APPS and APP_WIDGETS are neither in appCategories nor added by
     * either getter.
     */
    public final static String ALL_CATEGORIES = "ALL_CATEGORIES";

    public final static String MISC = "MISC";

    public final static String ALL_APPS = "ALL_APPS";

    public final static String APP_WIDGETS = "APP_WIDGETS";

    public final static String CUSTOM = "CUSTOM";

    public final static String EDUCATION = "EDUCATION";

    public final static String ENTERTAINMENT = "ENTERTAINMENT";

    public final static String GAME = "GAME";

    public final static String APP_WALLPAPER = "APP_WALLPAPER";

    public final static String PRODUCTIVITY = "PRODUCTIVITY";

    public final static String COMMUNICATION = "COMMUNICATION";

    public final static String SOCIAL = "SOCIAL";

    public final static String SHOPPING = "SHOPPING";

    public final static String WEATHER = "WEATHER";

    public final static String PHOTOGRAPHY = "PHOTOGRAPHY";

    public final static String NEWS_AND_MAGAZINES = "NEWS_AND_MAGAZINES";

    public final static String FINANCE = "FINANCE";

    public final static String LIFESTYLE = "LIFESTYLE";

    public final static String TOOLS = "TOOLS";

    public final static String BUSINESS = "BUSINESS";

    public final static String BOOKS_AND_REFERENCE = "BOOKS_AND_REFERENCE";

    public final static String HEALTH_AND_FITNESS = "HEALTH_AND_FITNESS";

    public final static String MEDIA_AND_VIDEO = "MEDIA_AND_VIDEO";

    public final static String MEDICAL = "MEDICAL";

    public final static String MUSIC_AND_AUDIO = "MUSIC_AND_AUDIO";

    public final static String SPORTS = "SPORTS";

    public final static String PERSONALIZATION = "PERSONALIZATION";

    public final static String TRAVEL_AND_LOCAL = "TRAVEL_AND_LOCAL";

    public final static String TRANSPORTATION = "TRANSPORTATION";

    public final static String LIBRARIES_AND_DEMO = "LIBRARIES_AND_DEMO";

    public final static String COMICS = "COMICS";

    /**
     * Holds 26 categories with GAME first; the unmodifiable wrapper throws on add or sort, so the
     * getters copy it before changing it.
     */
    public final static List<String> appCategories = Collections.unmodifiableList(Arrays.asList(
            GAME,
            BOOKS_AND_REFERENCE,
            BUSINESS,
            COMICS,
            COMMUNICATION,
            EDUCATION,
            ENTERTAINMENT,
            FINANCE,
            HEALTH_AND_FITNESS,
            LIBRARIES_AND_DEMO,
            LIFESTYLE,
            APP_WALLPAPER,
            MEDIA_AND_VIDEO,
            MEDICAL,
            MUSIC_AND_AUDIO,
            NEWS_AND_MAGAZINES,
            PERSONALIZATION,
            PHOTOGRAPHY,
            PRODUCTIVITY,
            SHOPPING,
            SOCIAL,
            SPORTS,
            TOOLS,
            TRANSPORTATION,
            TRAVEL_AND_LOCAL,
            WEATHER
    ));

    public static List<String> getOrderedLocalizedCategories(ContextUtils contextUtils) {
        // Returns a new list on each call, so callers may change it without touching
        // appCategories.
        List<String> categories = new ArrayList<>();
        categories.addAll(appCategories);
        Collections.sort(categories, new CategoriesComparator(contextUtils));
        return categories;
    }

    public static List<String> getOrderedLocalizedCategoriesAndMoments(ContextUtils contextUtils) {
        List<String> categories = new ArrayList<>();
        categories.addAll(appCategories);
        // The result has 31 entries: 26 categories, CUSTOM and four moments. Moment names are
        // already lowercase, so the comparator's lowercase step leaves them as they are.
        categories.add(CUSTOM);
        categories.add(NineCardsMoments.HOME_MORNING);
        categories.add(NineCardsMoments.HOME_NIGHT);
        categories.add(NineCardsMoments.WORK);
        categories.add(NineCardsMoments.TRANSIT);
        // Collections.sort is stable, so names the comparator treats as equal keep their insertion
        // order.
        Collections.sort(categories, new CategoriesComparator(contextUtils));
        return categories;
    }

    public static final class CategoriesComparator implements Comparator<String> {

        /**
         * Used only to resolve a label string for each category name; it must be non-null before
         * compare runs.
         */
        private ContextUtils contextUtils;

        public CategoriesComparator(ContextUtils contextUtils) {
            this.contextUtils = contextUtils;
        }

        @Override
        public int compare(String category, String anotherCategory) {
            // Locale.ENGLISH makes the key independent of the device locale: "TRAVEL_AND_LOCAL"
            // always becomes "travel_and_local".
            String localizedCate = contextUtils.getString(category.toLowerCase(Locale.ENGLISH));
            String localizedAnotherCategory = contextUtils.getString(
                    anotherCategory.toLowerCase(Locale.ENGLISH));
            // If either label is null the pair counts as equal (0) and keeps its input order;
            // otherwise String.compareTo compares UTF-16 code units with case, so "Zebra" sorts
            // before "apple".
            return localizedCate != null && localizedAnotherCategory != null ?
                    localizedCate.compareTo(localizedAnotherCategory) : 0;
        }
    }
}
