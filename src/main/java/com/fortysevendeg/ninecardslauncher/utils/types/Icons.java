/*
 * Lists the icon names for collections and builds attribute names from them. getIcons fills one
 * shared list on its first call and returns that same instance afterwards, while getCollectionAttr
 * and getActionBarAttr put a fixed prefix before an icon name. Most names are lowercase forms of
 * NineCardsCategory names, and WORK has the same value as NineCardsMoments.WORK.
 */
package com.fortysevendeg.ninecardslauncher.utils.types;

import java.util.ArrayList;
import java.util.List;

public class Icons {

    public static final String BOOKS_AND_REFERENCE = "books_and_reference";

    public static final String BUSINESS = "business";

    public static final String COMICS = "comics";

    public static final String COMMUNICATION = "communication";

    public static final String EDUCATION = "education";

    public static final String ENTERTAINMENT = "entertainment";

    public static final String FINANCE = "finance";

    public static final String HEALTH_AND_FITNESS = "health_and_fitness";

    public static final String LIBRARIES_AND_DEMO = "libraries_and_demo";

    public static final String LIFESTYLE = "lifestyle";

    public static final String APP_WALLPAPER = "app_wallpaper";

    public static final String MEDIA_AND_VIDEO = "media_and_video";

    public static final String MEDICAL = "medical";

    public static final String MUSIC_AND_AUDIO = "music_and_audio";

    public static final String NEWS_AND_MAGAZINES = "news_and_magazines";

    public static final String PERSONALIZATION = "personalization";

    public static final String PHOTOGRAPHY = "photography";

    public static final String PRODUCTIVITY = "productivity";

    public static final String SHOPPING = "shopping";

    public static final String SOCIAL = "social";

    /**
     * The field name SPORT differs from its value "sports", which is NineCardsCategory.SPORTS in
     * lowercase.
     */
    public static final String SPORT = "sports";

    public static final String TOOLS = "tools";

    public static final String TRANSPORTATION = "transportation";

    public static final String TRAVEL_AND_LOCAL = "travel_and_local";

    public static final String WEATHER = "weather";

    public static final String CONTACTS = "contacts";

    public static final String FOOD = "food";

    public static final String FREE = "free";

    public static final String GAME = "game";

    public static final String HOME = "home";

    public static final String NIGHT = "night";

    public static final String WORK = "work";

    public static final String RACING = "racing";

    public static final String GAME_WALLPAPER = "game_wallpaper";

    public static final String SPORT_GAMES = "sports_games";

    public static final String CASUAL = "casual";

    public static final String ARCADE = "arcade";

    /**
     * Cached list, null until the first getIcons call builds it.
     */
    private static List<String> icons;

    public static final List<String> getIcons() {
        // Built once; every later call returns the same mutable list, so a caller that adds or
        // removes entries changes what all later callers see.
        if (icons == null) {
            icons = new ArrayList<>();
            icons.add(BOOKS_AND_REFERENCE);
            icons.add(BUSINESS);
            icons.add(COMICS);
            icons.add(COMMUNICATION);
            icons.add(EDUCATION);
            icons.add(ENTERTAINMENT);
            icons.add(FINANCE);
            icons.add(HEALTH_AND_FITNESS);
            icons.add(LIBRARIES_AND_DEMO);
            icons.add(LIFESTYLE);
            icons.add(APP_WALLPAPER);
            icons.add(MEDIA_AND_VIDEO);
            icons.add(MEDICAL);
            icons.add(MUSIC_AND_AUDIO);
            icons.add(NEWS_AND_MAGAZINES);
            icons.add(PERSONALIZATION);
            icons.add(PHOTOGRAPHY);
            icons.add(PRODUCTIVITY);
            icons.add(SHOPPING);
            icons.add(SOCIAL);
            icons.add(SPORT);
            icons.add(TOOLS);
            icons.add(TRANSPORTATION);
            icons.add(TRAVEL_AND_LOCAL);
            icons.add(WEATHER);
            icons.add(CONTACTS);
            icons.add(FOOD);
            icons.add(FREE);
            icons.add(GAME);
            icons.add(HOME);
            icons.add(NIGHT);
            icons.add(WORK);
            icons.add(RACING);
            // List order follows these add calls, not the field order above: SPORT_GAMES comes
            // before GAME_WALLPAPER. The list has 37 entries, one per constant.
            icons.add(SPORT_GAMES);
            icons.add(GAME_WALLPAPER);
            icons.add(CASUAL);
            icons.add(ARCADE);
        }
        return icons;
    }

    public static final String getCollectionAttr(String icon) {
        // For example "sports" gives "icon_collection_sports"; a null icon gives
        // "icon_collection_null", because %s prints null as that word.
        return String.format("icon_collection_%s", icon);
    }

    public static final String getActionBarAttr(String icon) {
        // For example "work" gives "action_bar_icon_collection_work".
        return String.format("action_bar_icon_collection_%s", icon);
    }

}
