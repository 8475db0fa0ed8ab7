package com.fortysevendeg.ninecardslauncher.providers;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Handler;

import com.fortysevendeg.ninecardslauncher.utils.DBUtils;

/**
 * Opens the "nine_cards" database. onCreate builds the current schema in one pass, while onUpgrade
 * adds columns one version at a time.
 */
public class NineSqlHelper
        extends SQLiteOpenHelper {

    // Utils

    public static String ID = "_id";

    public static String DATABASE_NAME = "nine_cards";

    /**
     * Raising this runs onUpgrade on existing installs. Each new column must go both into a CREATE
     * script and into a matching "i == N" step of onUpgrade, or fresh and upgraded databases end
     * up with different columns.
     */
    public static int DATABASE_VERSION = 4;

    // Scripts

    private static String CREATE_CACHE_CATEGORY_TABLE =
            "CREATE TABLE cacheCategory(" + ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "packageName TEXT not null, category TEXT not null, starRating DOUBLE, numDownloads TEXT, ratingsCount INTEGER, commentCount INTEGER )";

    private static String CREATE_COLLECTION_TABLE =
            "CREATE TABLE collection(" + ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "position INTEGER not null, name TEXT not null, type TEXT not null, icon TEXT not null, " +
                    "themedColorIndex INTEGER not null, appsCategory TEXT, originalSharedCollectionId TEXT, " +
                    "sharedCollectionId TEXT, sharedCollectionSubscribed INTEGER, constrains TEXT )";

    private static String CREATE_CARD_TABLE =
            "CREATE TABLE card(" + ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "position INTEGER not null, collection_id INTEGER not null, term TEXT not null, " +
                    "packageName TEXT, type TEXT not null, intent TEXT, imagePath TEXT, " +
                    "starRating DOUBLE, micros INTEGER, notification TEXT, numDownloads TEXT )";

    private static String CREATE_GEO_INFO_TABLE =
            "CREATE TABLE geoInfo(" + ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "constrain TEXT not null, occurrence TEXT not null, wifi TEXT, lat DOUBLE, lng DOUBLE, system INTEGER )";

    private static String CREATE_THEME_TABLE =
            "CREATE TABLE theme(" + ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "themeId TEXT not null, alpha INTEGER not null, collectionsAlpha INTEGER not null, " +
                    "author TEXT, userConfigId TEXT, rate INTEGER, shared INTEGER, " +
                    "name TEXT not null, description TEXT, localWallpaper TEXT, wallpaper TEXT, " +
                    "screenshoot1 TEXT, screenshoot2 TEXT, screenshoot3 TEXT, screenshootThumb1 TEXT, screenshootThumb2 TEXT, screenshootThumb3 TEXT, " +
                    "colorBase1 TEXT not null, colorBase2 TEXT not null, colorBase3 TEXT not null, " +
                    "color0_1 TEXT not null, color0_2 TEXT not null, color0_3 TEXT not null, " +
                    "color1_1 TEXT not null, color1_2 TEXT not null, color1_3 TEXT not null, " +
                    "color2_1 TEXT not null, color2_2 TEXT not null, color2_3 TEXT not null, " +
                    "color3_1 TEXT not null, color3_2 TEXT not null, color3_3 TEXT not null, " +
                    "color4_1 TEXT not null, color4_2 TEXT not null, color4_3 TEXT not null, " +
                    "color5_1 TEXT not null, color5_2 TEXT not null, color5_3 TEXT not null, " +
                    "color6_1 TEXT not null, color6_2 TEXT not null, color6_3 TEXT not null, " +
                    "color7_1 TEXT not null, color7_2 TEXT not null, color7_3 TEXT not null, " +
                    "color8_1 TEXT not null, color8_2 TEXT not null, color8_3 TEXT not null, " +
                    "pack_icon TEXT, base_theme TEXT, type TEXT  not null)";

    private Context context;

    public NineSqlHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(CREATE_CACHE_CATEGORY_TABLE);
        db.execSQL(CREATE_COLLECTION_TABLE);
        db.execSQL(CREATE_CARD_TABLE);
        db.execSQL(CREATE_GEO_INFO_TABLE);
        db.execSQL(CREATE_THEME_TABLE);
        // new Handler() binds to the calling thread's Looper, so the first open of the database
        // must happen on a thread that has one. Posting with delay 0 defers DBUtils until after
        // onCreate returns and the helper has finished opening the database.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                DBUtils.execAllVersionsDB(context);
            }
        }, 0L);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Each version step runs once, in ascending order. For example, 2 to 4 runs only steps 3
        // and 4. When oldVersion >= newVersion the loop does nothing.
        for (int i = oldVersion + 1; i <= newVersion; i++) {
            if (i == 2) {
                db.execSQL("ALTER TABLE theme ADD COLUMN pack_icon TEXT");
                db.execSQL("ALTER TABLE theme ADD COLUMN base_theme TEXT");
                db.execSQL("ALTER TABLE card ADD COLUMN notification TEXT");
            }
            if (i == 3) {
                db.execSQL("ALTER TABLE card ADD COLUMN micros INTEGER");
            }
            if (i == 4) {
                db.execSQL("ALTER TABLE collection ADD COLUMN sharedCollectionId TEXT");
                db.execSQL("ALTER TABLE collection ADD COLUMN originalSharedCollectionId TEXT");
                db.execSQL("ALTER TABLE collection ADD COLUMN sharedCollectionSubscribed INTEGER");
            }
        }
        // As in onCreate, the data work runs after onUpgrade returns, and it receives the original
        // version range.
        Handler h = new Handler();
        final int finalOldVersion = oldVersion;
        final int finalNewVersion = newVersion;
        h.post(new Runnable() {
            @Override
            public void run() {
                DBUtils.execVersionsDB(context, finalOldVersion, finalNewVersion);
            }
        });
    }

}
