/*
 * Holds shared string keys, broadcast action names and numeric limits used across the launcher; it
 * has no behaviour, only static final values.
 */
package com.fortysevendeg.ninecardslauncher.utils.types;

public class Constants {

    public static final String TAG = "9Cards";

    /**
     * The app's own action names share the package name as prefix, unlike the three COUNTER
     * actions below, which carry other namespaces.
     */
    public static final String INTENT_FILTER_APP_INSTALLED = "com.fortysevendeg.ninecardslauncher.app_installed";

    public static final String INTENT_FILTER_APP_REMOVED = "com.fortysevendeg.ninecardslauncher.app_removed";

    public static final String INTENT_FILTER_RECOMMENDED_APP_INSTALLED = "com.fortysevendeg.ninecardslauncher.recommended_app_installed";

    public static final String INTENT_FILTER_RELOAD_CARDS = "com.fortysevendeg.ninecardslauncher.reload_cards";

    public static final String INTENT_FILTER_RELOAD_THEMES = "com.fortysevendeg.ninecardslauncher.reload_themes";

    public static final String INTENT_FILTER_CHANGE_BACKGROUND_ANIMATION = "com.fortysevendeg.ninecardslauncher.change_background_animation";

    public static final String INTENT_FILTER_CHANGE_ANIMATION_CARDS = "com.fortysevendeg.ninecardslauncher.change_animation_cards";

    public static final String INTENT_FILTER_PRELOAD_APPS_LOADED = "com.fortysevendeg.ninecardslauncher.preload_apps_loaded";

    public static final String INTENT_FILTER_PRELOAD_LOAD_CATEGORIES = "com.fortysevendeg.ninecardslauncher.preload_load_categories";

    public static final String INTENT_FILTER_PRELOAD_FAILED = "com.fortysevendeg.ninecardslauncher.preload_failed";

    public static final String INTENT_FILTER_GO_TO_COLLECTION = "com.fortysevendeg.ninecardslauncher.go_to_collection";

    public static final String INTENT_FILTER_HEADSET_PLUG = "com.fortysevendeg.ninecardslauncher.headser_plug";

    public static final String INTENT_FILTER_ADW_COUNTER = "org.adw.launcher.counter.SEND";

    public static final String INTENT_FILTER_SONY_COUNTER = "com.sonyericsson.home.action.UPDATE_BADGE";

    public static final String INTENT_FILTER_SAMSUNG_COUNTER = "android.intent.action.BADGE_COUNT_UPDATE";

    public static final String INTENT_FILTER_CONTEXT_IS_NOT_ACTIVITY = "com.fortysevendeg.ninecardslauncher.context_is_not_activity";

    public static final String INTENT_FILTER_CREATE_COLLECTION_RECOMMENDATION = "com.fortysevendeg.ninecardslauncher.create_collection_recommendation";

    public static final int PLUS_ONE_REQUEST_CODE = 3330;

    /**
     * Equals ROWS * COLUMNS: a 3 by 3 grid holds 9 cards, so changing one of these three values
     * alone leaves them out of step.
     */
    public static final int MAX_CARDS = 9;

    public static final int ROWS = 3;

    public static final int COLUMNS = 3;

    public static final String CURRENT_COLLECTION = "__current_collection__";

    public static final String APP_CATEGORY = "__app_category__";

    public static final int MAX_WALLPAPERS = 2;

    public static final int START_COLLECTIONS = -1;

    public static final String RECOMMENDATIONS = "RECOMMENDATIONS";

    /**
     * Same text as the CollectionType.CONTACTS constant name, so CollectionType.convert(CONTACTS)
     * yields CollectionType.CONTACTS.
     */
    public static final String CONTACTS = "CONTACTS";

    public static final String PACKAGE_NAME = "__package_name__";

    /**
     * Velocity thresholds; MIN_VELOCITY (200) lies below MAX_VELOCITY (600).
     */
    public static final int MAX_VELOCITY = 600;

    public static final int MIN_VELOCITY = 200;

    public static final int MAX_RATIO_VELOCITY = 300;

    public static final int MILLISECONDS_FADE = 300;

    public static final int DEFAULT_SIZE_IMAGE = 1200;

    /**
     * The thumb size of 400 is a third of the full image size of 1200.
     */
    public static final int DEFAULT_SIZE_IMAGE_THUMB = 400;

    public static final int DEFAULT_SIZE = 100;

    /**
     * The default wallpaper is 854 wide by 1200 high, so it is taller than it is wide.
     */
    public static final int DEFAULT_WALLPAPER_HEIGHT = 1200;

    public static final int DEFAULT_WALLPAPER_WIDTH = 854;

    /**
     * Alpha values on the 0 to 255 scale with OPAQUE as full; the 204, 102 and 51 below are 80%,
     * 40% and 20% of it.
     */
    public static final int OPAQUE = 255;

    public static final int DEACTIVATE_ALPHA = 204;

    public static final int DEACTIVATE_ALPHA_PLUS = 102;

    public static final int DEACTIVATE_ALPHA_MEGA_PLUS = 51;

    public static final int BASE_COLOR = -1;

    /**
     * Same text as the CollectionType.FREE constant name, so CollectionType.convert(FREE) yields
     * CollectionType.FREE, which is also that method's fallback.
     */
    public static final String FREE = "FREE";
}
