/*
 * Keeps the launcher's in-memory list of collections and their cards, and mirrors every change
 * into the content provider's collection and card rows. It also builds card items for apps,
 * contacts and recommended apps, and renders icon and letter bitmaps into a private cache
 * directory. It applies icon packs, saves wallpapers and renews the Google sign-in token. The list
 * index of a collection is its stored position, and most editing methods change the in-memory
 * object first, then write its row and renumber the positions of the rows that follow. The
 * constructor calls load(), so the list is filled before any index-based method runs.
 */
package com.fortysevendeg.ninecardslauncher.utils;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.fortysevendeg.ninecardslauncher.R;
import com.fortysevendeg.ninecardslauncher.api.UserAuthenticatedCallback;
import com.fortysevendeg.ninecardslauncher.interfaces.Callback;
import com.fortysevendeg.ninecardslauncher.interfaces.LoadIconsListener;
import com.fortysevendeg.ninecardslauncher.models.GooglePlayApp;
import com.fortysevendeg.ninecardslauncher.models.GooglePlayRecommendationItems;
import com.fortysevendeg.ninecardslauncher.models.UserConfig;
import com.fortysevendeg.ninecardslauncher.models.UserConfigCollection;
import com.fortysevendeg.ninecardslauncher.models.UserConfigCollectionItem;
import com.fortysevendeg.ninecardslauncher.models.UserConfigDevice;
import com.fortysevendeg.ninecardslauncher.models.UserConfigTheme;
import com.fortysevendeg.ninecardslauncher.providers.CardEntity;
import com.fortysevendeg.ninecardslauncher.providers.CollectionEntity;
import com.fortysevendeg.ninecardslauncher.providers.GeoInfoEntity;
import com.fortysevendeg.ninecardslauncher.providers.NineContentProvider;
import com.fortysevendeg.ninecardslauncher.providers.ThemeEntity;
import com.fortysevendeg.ninecardslauncher.services.PersistenceNineCardServiceImpl;
import com.fortysevendeg.ninecardslauncher.utils.objects.CardGroup;
import com.fortysevendeg.ninecardslauncher.utils.objects.CardsGroups;
import com.fortysevendeg.ninecardslauncher.utils.objects.Collection;
import com.fortysevendeg.ninecardslauncher.utils.objects.CollectionGroup;
import com.fortysevendeg.ninecardslauncher.utils.objects.CollectionsGroups;
import com.fortysevendeg.ninecardslauncher.utils.objects.LauncherItem;
import com.fortysevendeg.ninecardslauncher.utils.objects.PagesGroup;
import com.fortysevendeg.ninecardslauncher.utils.types.CardType;
import com.fortysevendeg.ninecardslauncher.utils.types.CollectionType;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import ly.apps.android.connectors.google.GoogleAuthPreferences;
import ly.apps.api.entities.AuthData;
import ly.apps.api.entities.AuthGoogle;
import ly.apps.api.entities.AuthGoogleDevice;
import ly.apps.api.entities.UserEntity;
import ly.apps.api.services.UserService;
import ly.apps.api.services.persistence.PersistenceCallback;
import ly.apps.api.utils.BaseLoader;
import ly.apps.api.utils.BitmapUtils;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Guice hands out one shared instance, so every screen reads and edits the same collections list
 * and the same colour rotation.
 */
@Singleton
public class LauncherManager {

    private BitmapUtils bitmapUtils;

    private UserService userService;

    private PersistenceNineCardServiceImpl persistenceService;

    private NineCardPreferences nineCardPreferences;

    private Context context;

    /**
     * Smallest side, in pixels, that user-supplied bitmaps are padded up to in
     * transformMinimumSizeIfIsNecessary.
     */
    private int sizeCardIcon;

    /**
     * Side, in pixels, of the square letter bitmaps made by createDefaultBitmap.
     */
    private int defaultSize;

    /**
     * Every path built by getPath points into this directory.
     */
    private File cacheDir;

    /**
     * White, filled, anti-aliased paint whose text size is fitted once in the constructor.
     * createDefaultBitmap uses it to draw the letter.
     */
    private Paint paint;

    /**
     * Five background colours that getCurrentColor hands out in turn for letter bitmaps.
     */
    private int color1;

    private int color2;

    private int color3;

    private int color4;

    private int color5;

    /**
     * Index from 0 to 4 of the next colour that getCurrentColor returns.
     */
    private int currentColor = 0;

    private PackageManager packageManager;

    private ContentResolver contentResolver;

    /**
     * Cached current theme. getTheme loads it on demand, and load and reloadTheme replace it.
     */
    private ThemeEntity theme;

    /**
     * Position i in this list matches the position column of the collection row, and reorder and
     * remove methods rewrite the rows to keep it that way.
     */
    private List<Collection> collections = new ArrayList<>();

    private float radius;

    /**
     * Raw densityDpi of the display. saveBitmapDensity uses it to choose a size cap.
     */
    private int currentDensity = 0;

    /**
     * Densities, highest first, at which getBestBitmapForApp and getBestBitmap ask for an icon
     * drawable. The first one that yields a drawable wins.
     */
    private List<Integer> densities = new ArrayList<>();

    /**
     * Reads display metrics to fix the icon densities, the letter-bitmap size and the text size.
     * It then loads the colours and, as its last step, calls load(), which reads from the
     * provider.
     */
    @Inject
    public LauncherManager(Context context,
                           BitmapUtils bitmapUtils,
                           UserService userService,
                           PersistenceNineCardServiceImpl persistenceService,
                           NineCardPreferences nineCardPreferences) {
        this.context = context;
        this.bitmapUtils = bitmapUtils;
        this.userService = userService;
        this.persistenceService = persistenceService;
        this.nineCardPreferences = nineCardPreferences;
        // getDir creates this private directory if needed and returns it. Cached icons and letter
        // images are written there.
        cacheDir = context.getDir("icons_apps", Context.MODE_PRIVATE);
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        // Ordered from highest to lowest. The matching loop below depends on this order to find
        // the first bucket at or under the device density.
        int[] listDensity = new int[] {
                DisplayMetrics.DENSITY_XXXHIGH,
                DisplayMetrics.DENSITY_XXHIGH,
                DisplayMetrics.DENSITY_XHIGH,
                DisplayMetrics.DENSITY_HIGH
        };
        // The densities list becomes the next-higher bucket, then the device bucket, then every
        // lower bucket. An XHIGH device tries XXHIGH, XHIGH, HIGH. An XXXHIGH device has no higher
        // entry, so it starts at its own bucket. A density between two buckets counts as the lower
        // one (420 tries XXHIGH, XHIGH, HIGH), and one below HIGH counts as HIGH.
        currentDensity = dm.densityDpi;
        // DENSITY_TV lies below DENSITY_HIGH, so the general loop would give only XHIGH and HIGH.
        // This branch gives TV screens XXHIGH, XHIGH and HIGH instead.
        if (currentDensity == DisplayMetrics.DENSITY_TV) {
            densities.add(DisplayMetrics.DENSITY_XXHIGH);
            densities.add(DisplayMetrics.DENSITY_XHIGH);
            densities.add(DisplayMetrics.DENSITY_HIGH);
        } else {
            boolean add = false;
            for (int i = 0; i < listDensity.length; i++) {
                if (add) {
                    densities.add(listDensity[i]);
                } else if (currentDensity >= listDensity[i] || i == listDensity.length - 1) {
                    // At i == 0 there is no higher bucket to add before the match.
                    if (i > 0) {
                        densities.add(listDensity[i - 1]);
                    }
                    densities.add(listDensity[i]);
                    add = true;
                }
            }
        }
        // Dimension resources come back in pixels. The cast drops the fraction.
        sizeCardIcon = (int) context.getResources().getDimension(R.dimen.size_card_icon);
        int widthDisplay = dm.widthPixels;
        int heightDisplay = dm.heightPixels;
        // Takes the larger of one third of the width and one third of the height. For a 1080x1920
        // portrait screen that is max(360, 640) = 640.
        int diffWidth = widthDisplay / 3;
        int diffHeight = heightDisplay / 3;
        if (diffWidth > diffHeight) {
            defaultSize = diffWidth;
        } else {
            defaultSize = diffHeight;
        }
        paint = new Paint();
        paint.setColor(Color.WHITE);
        paint.setStyle(Paint.Style.FILL);
        paint.setAntiAlias(true);
        // Integer arithmetic gives 640 / 3 * 2 = 426. The text size becomes the smallest size at
        // which an "M" is at least 426 px wide.
        paint.setTextSize(determineMaxTextSize(defaultSize / 3 * 2));
        color1 = context.getResources().getColor(R.color.background_default_1);
        color2 = context.getResources().getColor(R.color.background_default_2);
        color3 = context.getResources().getColor(R.color.background_default_3);
        color4 = context.getResources().getColor(R.color.background_default_4);
        color5 = context.getResources().getColor(R.color.background_default_5);
        packageManager = context.getPackageManager();
        contentResolver = context.getContentResolver();
        radius = context.getResources().getDimension(R.dimen.radius_card);
        load();
    }

    /**
     * Rebuilds the whole list from the provider rows in ascending position order, so list index
     * and stored position agree. Clearing first keeps repeated calls from adding duplicates. It
     * also re-reads the current theme. moveItemToCollection calls this too, so collection objects
     * that callers hold from before a reload are no longer in the list.
     */
    public void load() {
        collections.clear();
        theme = ThemeEntity.getCurrentTheme(contentResolver);
        List<CollectionEntity> collectionEntities = CollectionEntity.list(
                contentResolver, "", "position asc");
        int count = collectionEntities.size();
        for (int i = 0; i < count; i++) {
            CollectionEntity entityCollection = collectionEntities.get(i);
            collections.add(entityCollection.toCollection(contentResolver));
        }
    }

    /**
     * Swaps the in-memory collection at this index for a fresh copy built from the row stored at
     * the same position. The index must be in range, or remove throws IndexOutOfBoundsException.
     */
    public void reloadCollection(int position) {
        CollectionEntity collectionEntity = CollectionEntity.getByPosition(contentResolver, position);
        collections.remove(position);
        collections.add(position, collectionEntity.toCollection(contentResolver));
    }

    /**
     * Gives every collection the same colour index, both in memory and in its row. A collection
     * that has no row reaches collectionEntity.update on a null reference.
     */
    public void reindexColorsCollections(int color) {
        int countCollections = collections.size();
        for (int i = 0; i < countCollections; i++) {
            collections.get(i).setThemedColorIndex(color);
            CollectionEntity collectionEntity = CollectionEntity.get(contentResolver,
                    collections.get(i).getDatabaseId());
            collectionEntity.setThemedColorIndex(color);
            collectionEntity.update(context);
        }
    }

    /**
     * Spreads the theme's colours round-robin by list position. With 5 theme colours and 7
     * collections the indexes are 0,1,2,3,4,0,1. A theme that reports zero colours makes the
     * modulo throw ArithmeticException. Collections without a row are still recoloured in memory.
     */
    public void reindexColorsCollections() {
        int count = collections.size();
        int maxColors = getTheme().getCountColors();
        for (int i = 0; i < count; i++) {
            int position = i % maxColors;
            collections.get(i).setThemedColorIndex(position);
            CollectionEntity collectionEntity = CollectionEntity.get(contentResolver,
                    collections.get(i).getDatabaseId());
            if (collectionEntity != null) {
                collectionEntity.setThemedColorIndex(position);
                collectionEntity.update(context);
            }
        }
    }

    /**
     * Builds a snapshot of this device and all its collections for the user's configuration. The
     * device is identified by Android id and model name. The collection order follows the list.
     */
    public UserConfigDevice getUserConfigDevice() {
        UserConfigDevice userConfigDevice = new UserConfigDevice();
        userConfigDevice.setDeviceId(AppUtils.getAndroidId(context));
        userConfigDevice.setDeviceName(android.os.Build.MODEL);
        List<UserConfigCollection> userConfigCollections = new ArrayList<>();
        for (Collection collection : collections) {
            UserConfigCollection userConfigCollection = new UserConfigCollection();
            userConfigCollection.setCollectionType(collection.getType().name());
            userConfigCollection.setThemedColorIndex(collection.getThemedColorIndex());
            userConfigCollection.setIcon(collection.getIcon());
            userConfigCollection.setName(collection.getName());
            userConfigCollection.setCategory(collection.getAppsCategory());
            userConfigCollection.setOriginalSharedCollectionId(collection.getOriginalSharedCollectionId());
            userConfigCollection.setSharedCollectionId(collection.getSharedCollectionId());
            List<UserConfigCollectionItem> userConfigItems = new ArrayList<>();
            for (LauncherItem launcherItem : collection.getItems()) {
                // Promoted-app cards are left out of the snapshot, so they are not part of the
                // saved configuration.
                if (!launcherItem.getType().equals(CardType.PROMOTED_APP)) {
                    UserConfigCollectionItem userConfigItem = new UserConfigCollectionItem();
                    userConfigItem.setTitle(launcherItem.getTitle());
                    userConfigItem.setItemType(launcherItem.getType().name());
                    userConfigItem.setMetadata(launcherItem.getIntent());
                    userConfigItems.add(userConfigItem);
                }
            }
            userConfigCollection.setItems(userConfigItems);
            userConfigCollections.add(userConfigCollection);
        }
        userConfigDevice.setCollections(userConfigCollections);
        return userConfigDevice;
    }

    /**
     * Sets the notification text on every card, in any collection, whose package name equals
     * packageName. packageName is the receiver of equals, so it must not be null, while cards
     * without a package simply do not match. Only memory changes, and no row is written.
     */
    public void updateNotification(String packageName, String notification) {
        int countCollections = collections.size();
        for (int i = 0; i < countCollections; i++) {
            Collection collection = collections.get(i);
            int countPackages = collection.size();
            List<LauncherItem> items = new ArrayList<>();
            for (int j = 0; j < countPackages; j++) {
                LauncherItem launcherItem = collection.get(j);
                if (packageName.equals(launcherItem.getPackageName())) {
                    launcherItem.setNotification(notification);
                }
            }
        }
    }

    /**
     * Drops APP and RECOMMENDED_APP cards of the package from every collection in memory only.
     * Matches are gathered first and removed with removeAll afterwards, because the loop walks the
     * collection by index. Card rows in the provider are not touched here.
     */
    public void removePackage(String packageName) {
        int countCollections = collections.size();
        for (int i = 0; i < countCollections; i++) {
            Collection collection = collections.get(i);
            int countPackages = collection.size();
            List<LauncherItem> items = new ArrayList<>();
            for (int j = 0; j < countPackages; j++) {
                LauncherItem launcherItem = collection.get(j);
                if ((launcherItem.getType().equals(CardType.RECOMMENDED_APP) ||
                        launcherItem.getType().equals(CardType.APP))
                        && launcherItem.getPackageName().equals(packageName)) {
                    items.add(launcherItem);
                }
            }
            collection.removeAll(items);
        }
    }

    /**
     * Turns installable cards of a package that is now installed into plain APP cards. The
     * notification is cleared and the stored intent action becomes OPEN_APP, while its other
     * extras are kept. Only memory changes.
     */
    public void removeRecommendedPackage(String packageName) {
        int countCollections = collections.size();
        for (int i = 0; i < countCollections; i++) {
            Collection collection = collections.get(i);
            int countPackages = collection.size();
            for (int j = 0; j < countPackages; j++) {
                LauncherItem launcherItem = collection.get(j);
                if (launcherItem.getType().isInstallable() &&
                        launcherItem.getPackageName().equals(packageName)) {
                    // The type has to change before the intent is rewritten, so the card is no
                    // longer installable when the next check runs.
                    launcherItem.setType(CardType.APP);
                    launcherItem.setNotification("");
                    NineCardIntent nineCardIntent = launcherItem.getIntent();
                    nineCardIntent.setAction("com.fortysevendeg.ninecardslauncher.OPEN_APP");
                    launcherItem.setIntent(nineCardIntent.toJson());
                }
            }
        }
    }

    /**
     * Empties only the in-memory list. Rows stay in the provider and load() brings them back.
     */
    public void clear() {
        collections.clear();
    }

    /**
     * Loads the current theme on first use and returns the cached one after that. Call reloadTheme
     * after the stored theme changes.
     */
    public ThemeEntity getTheme() {
        if (theme == null) {
            theme = ThemeEntity.getCurrentTheme(contentResolver);
        }
        return theme;
    }

    public void reloadTheme() {
        theme = ThemeEntity.getCurrentTheme(contentResolver);
    }

    /**
     * Finds the collection by grid slot. Each page holds a 3x3 grid, so page 1, row 2, column 0
     * gives 9 + 6 + 0 = 15. The colour is stored in memory and in the collection row.
     */
    public void updateColorCollection(int page, int row, int column, int color) {
        Collection collection = collections.get(page * 9 + row * 3 + column);
        collection.setThemedColorIndex(color);
        CollectionEntity collectionEntity = CollectionEntity.get(
                contentResolver, collection.getDatabaseId());
        collectionEntity.setThemedColorIndex(color);
        collectionEntity.update(context);
    }

    /**
     * Stores the same value as both the wallpaper and the local wallpaper of the current theme,
     * then writes the theme row.
     */
    public void updateWallpaper(String wallpaper) {
        ThemeEntity themeEntity = getTheme();
        themeEntity.setWallpaper(wallpaper);
        themeEntity.setLocalWallpaper(wallpaper);
        themeEntity.update(context);
    }

    /**
     * Inserts every theme from the configuration whose themeId is not among the stored non-current
     * themes, matching ids one against another. A null theme list counts as empty. The callback,
     * when given, gets true only if at least one theme was inserted.
     */
    public void synchronizeThemes(UserConfig userConfig, Callback callback) {
        List<ThemeEntity> themeEntities = ThemeEntity.list(context.getContentResolver(),
                "type is not 'current'", "");
        int localThemesCount = themeEntities.size();
        int configThemesCount = (userConfig.getThemes() != null) ? userConfig.getThemes().size() : 0;
        boolean newThemes = false;
        for (int i = 0; i < configThemesCount; i++) {
            UserConfigTheme userConfigTheme = userConfig.getThemes().get(i);
            boolean findTheme = false;
            for (int j = 0; j < localThemesCount; j++) {
                if (userConfigTheme.getThemeId().equals(themeEntities.get(j).getThemeId())) {
                    findTheme = true;
                    break;
                }
            }
            if (!findTheme) {
                ThemeEntity themeEntity = new ThemeEntity(userConfigTheme);
                themeEntity.insert(context);
                newThemes = true;
            }
        }
        if (callback != null) {
            callback.onCallback(newThemes);
        }
    }

    /**
     * Grows a text size one step at a time until an "M" drawn at that size is at least width
     * pixels wide, and returns that size. The do-while runs at least once, so a width of zero or
     * less gives 1.
     */
    private int determineMaxTextSize(float width) {
        int size = 0;
        Paint paint = new Paint();
        do {
            size++;
            paint.setTextSize(size);
        } while (paint.measureText("M") < width);
        return size;
    }

    /**
     * Turns a resolved launcher activity into an APP card. Its image is the cached icon, or a
     * letter image, from createAppBitmap, and its intent records the package and the activity
     * class used to open it.
     */
    public LauncherItem createApp(ResolveInfo resolveInfo) {
        LauncherItem launcherItem = new LauncherItem();
        String packageName = resolveInfo.activityInfo.applicationInfo.packageName;
        launcherItem.setPackageName(packageName);
        // toString, since a label with styling comes back as another CharSequence type.
        launcherItem.setTitle(resolveInfo.loadLabel(packageManager).toString());
        launcherItem.setImagePath(createAppBitmap(launcherItem.getTitle(), resolveInfo));
        launcherItem.setType(CardType.APP);
        NineCardIntent nineCardIntent = new NineCardIntent();
        nineCardIntent.setAction("com.fortysevendeg.ninecardslauncher.OPEN_APP");
        nineCardIntent.put("package_name", packageName);
        nineCardIntent.put("class_name", resolveInfo.activityInfo.name);
        launcherItem.setIntent(nineCardIntent.toJson());
        return launcherItem;
    }

    /**
     * Builds a PHONE card from the current row of a Phone cursor. The cursor must already be on a
     * row that has CONTACT_ID, DISPLAY_NAME and NUMBER. The image is the contact photo or a letter
     * image, cached under the contact id.
     */
    public LauncherItem createPhone(Cursor cursor) {
        LauncherItem launcherItem = new LauncherItem();
        launcherItem.setType(CardType.PHONE);
        long contactId = cursor.getLong(cursor.getColumnIndex(Phone.CONTACT_ID));
        launcherItem.setTitle(
                cursor.getString(cursor.getColumnIndex(Phone.DISPLAY_NAME)));
        launcherItem.setImagePath(createContactBitmap(launcherItem.getTitle(), contactId));
        NineCardIntent nineCardIntent = new NineCardIntent();
        nineCardIntent.setAction("com.fortysevendeg.ninecardslauncher.OPEN_PHONE");
        nineCardIntent.put("tel",
                cursor.getString(cursor.getColumnIndex(Phone.NUMBER)));
        launcherItem.setIntent(nineCardIntent.toJson());
        return launcherItem;
    }

    /**
     * Same as createPhone, but the card is of type SMS and its intent action opens a message to
     * the number.
     */
    public LauncherItem createSMS(Cursor cursor) {
        LauncherItem launcherItem = new LauncherItem();
        launcherItem.setType(CardType.SMS);
        long contactId = cursor.getLong(cursor.getColumnIndex(Phone.CONTACT_ID));
        launcherItem.setTitle(
                cursor.getString(cursor.getColumnIndex(Phone.DISPLAY_NAME)));
        launcherItem.setImagePath(createContactBitmap(launcherItem.getTitle(), contactId));
        NineCardIntent nineCardIntent = new NineCardIntent();
        nineCardIntent.setAction("com.fortysevendeg.ninecardslauncher.OPEN_SMS");
        nineCardIntent.put("tel",
                cursor.getString(cursor.getColumnIndex(Phone.NUMBER)));
        launcherItem.setIntent(nineCardIntent.toJson());
        return launcherItem;
    }

    /**
     * Builds an EMAIL card from the current row of an Email cursor. DATA1 holds the address, and
     * it is stored in the intent under "email".
     */
    public LauncherItem createEmail(Cursor cursor) {
        LauncherItem launcherItem = new LauncherItem();
        launcherItem.setType(CardType.EMAIL);
        long contactId = cursor.getLong(cursor.getColumnIndex(Email.CONTACT_ID));
        launcherItem.setTitle(
                cursor.getString(cursor.getColumnIndex(Email.DISPLAY_NAME)));
        launcherItem.setImagePath(createContactBitmap(launcherItem.getTitle(), contactId));
        NineCardIntent nineCardIntent = new NineCardIntent();
        nineCardIntent.setAction("com.fortysevendeg.ninecardslauncher.OPEN_EMAIL");
        nineCardIntent.put("email",
                cursor.getString(cursor.getColumnIndex(Email.DATA1)));
        launcherItem.setIntent(nineCardIntent.toJson());
        return launcherItem;
    }

    /**
     * Returns one PHONE card for each distinct number string of the contact, in cursor order.
     * Strings are compared exactly, so "555 1234" and "5551234" both produce a card.
     */
    public List<LauncherItem> getLauncherItemPhonesForContact(long contactId) {
        List<String> phones = new ArrayList<String>();
        List<LauncherItem> launcherItems = new ArrayList<>();
        Cursor phoneCursor = context.getContentResolver().query(
                ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                null,
                ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = " + contactId,
                null, null);
        while (phoneCursor != null && phoneCursor.moveToNext()) {
            String phoneNumber = phoneCursor
                    .getString(phoneCursor
                            .getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
            // The list lookup is a linear scan, which is enough for the few numbers one contact
            // has.
            if (!phones.contains(phoneNumber)) {
                phones.add(phoneNumber);
                launcherItems.add(createPhone(phoneCursor));
            }
        }
        phones.clear();
        phoneCursor.close();
        return launcherItems;
    }

    /**
     * Same query and de-duplication as getLauncherItemPhonesForContact, but each number becomes an
     * SMS card.
     */
    public List<LauncherItem> getLauncherItemSmsForContact(long contactId) {
        List<String> phones = new ArrayList<String>();
        List<LauncherItem> launcherItems = new ArrayList<>();
        Cursor phoneCursor = context.getContentResolver().query(
                ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                null,
                ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = " + contactId,
                null, null);
        while (phoneCursor != null && phoneCursor.moveToNext()) {
            String phoneNumber = phoneCursor
                    .getString(phoneCursor
                            .getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
            if (!phones.contains(phoneNumber)) {
                phones.add(phoneNumber);
                launcherItems.add(createSMS(phoneCursor));
            }
        }
        phones.clear();
        phoneCursor.close();
        return launcherItems;
    }

    /**
     * Returns one EMAIL card for each distinct address string of the contact. Comparison is exact,
     * so addresses that differ only in case both produce a card.
     */
    public List<LauncherItem> getLauncherItemEmailsForContact(long contactId) {
        List<String> emails = new ArrayList<String>();
        List<LauncherItem> launcherItems = new ArrayList<>();
        Cursor emailCursor = context.getContentResolver().query(
                ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                null,
                ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = " + contactId,
                null, null);
        while (emailCursor != null && emailCursor.moveToNext()) {
            String email = emailCursor
                    .getString(emailCursor
                            .getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
            if (!emails.contains(email)) {
                emails.add(email);
                launcherItems.add(createEmail(emailCursor));
            }
        }
        emails.clear();
        emailCursor.close();
        return launcherItems;
    }

    /**
     * Returns a cached image path for a contact. The file named by the contact id is used when it
     * exists. Otherwise the contact photo is saved as JPEG under that id, and without a photo the
     * shared letter image for the title's first character is used. Returns null if saving fails.
     */
    public String createContactBitmap(String term, long contactId) {
        String filenameContact = String.valueOf(contactId);
        String uriPhoto;
        if (!(new File(getPath(filenameContact))).exists()) {
            Bitmap bitmap = loadContactPhoto(contactId);
            if (bitmap != null) {
                uriPhoto = saveBitmapJPG(filenameContact, bitmap);
            } else {
                String letter;
                // The letter file is shared by every card with the same initial. "anna" and "Alex"
                // both map to "A", and an empty or null title maps to "_". Once written, a letter
                // image keeps the colour it was first drawn with.
                if (term != null && term.length() > 0) {
                    letter = term.substring(0, 1).toUpperCase();
                } else {
                    letter = "_";
                }
                if (!(new File(getPath(letter))).exists()) {
                    bitmap = createDefaultBitmap(letter);
                    uriPhoto = saveBitmap(letter, bitmap);
                } else {
                    uriPhoto = getPath(letter);
                }
            }
        } else {
            uriPhoto = getPath(filenameContact);
        }
        return uriPhoto;
    }

    /**
     * Returns a URI string instead of a file path. If the contact's photo decodes, the result is
     * the URI of the contact's photo directory. Otherwise it is the content URI that AppUtils
     * builds for the cached letter image.
     */
    public String getUriPhotoContact(String term, long contactId) {
        Uri uri = ContentUris.withAppendedId(Contacts.CONTENT_URI, contactId);
        InputStream input = null;
        if (uri != null) {
            input = Contacts.openContactPhotoInputStream(contentResolver, uri);
        }
        String uriPhoto;
        // The photo is decoded only to check that it is a readable image. The decoded bitmap is
        // thrown away.
        if (input != null && BitmapFactory.decodeStream(input) != null) {
            Uri uriPhotoContact = Uri.withAppendedPath(uri, Contacts.Photo.CONTENT_DIRECTORY);
            uriPhoto = uriPhotoContact.toString();
        } else {
            String letter;
            if (term != null && term.length() > 0) {
                letter = term.substring(0, 1).toUpperCase();
            } else {
                letter = "_";
            }
            if (!(new File(getPath(letter))).exists()) {
                Bitmap bitmap = createDefaultBitmap(letter);
                uriPhoto = saveBitmap(letter, bitmap);
            } else {
                uriPhoto = getPath(letter);
            }
            uriPhoto = AppUtils.getPathContentUri(uriPhoto);
        }
        return uriPhoto;
    }

    /**
     * An icon id of 0 makes the two-argument version look up the application's own icon.
     */
    private Bitmap getBestBitmapForApp(String packageName) {
        return getBestBitmapForApp(packageName, 0);
    }

    /**
     * Looks for a bitmap icon at the densities in the densities list. It uses iconId, or the
     * application icon when iconId is 0, and falls back to the package manager's default icon for
     * the package. It returns null when every path fails, for example when the package is not
     * installed or no drawable is a BitmapDrawable.
     */
    public Bitmap getBestBitmapForApp(String packageName, int iconId) {
        Bitmap bitmap = null;
        Resources resourcesApp = null;
        try {
            resourcesApp = packageManager.getResourcesForApplication(packageName);
        } catch (PackageManager.NameNotFoundException e) {
            Crashlytics.logException(e);
        }
        if (resourcesApp != null) {
            if (iconId == 0) {
                ApplicationInfo appInfo = null;
                try {
                    appInfo = packageManager.getApplicationInfo(packageName,
                            PackageManager.GET_META_DATA);
                } catch (PackageManager.NameNotFoundException e) {
                    Crashlytics.logException(e);
                }
                if (appInfo != null) {
                    iconId = appInfo.icon;
                }
            }
            if (iconId != 0) {
                Drawable drawable = null;
                // Every error at one density, including a NoSuchMethodError or an
                // OutOfMemoryError, is swallowed so the next, lower density can be tried.
                for (int density : densities) {
                    try {
                        drawable = resourcesApp.getDrawableForDensity(iconId, density);
                        if (drawable != null) {
                            break;
                        }
                    } catch (NoSuchMethodError e) {
                    } catch (OutOfMemoryError e) {
                    } catch (Exception e) {
                    }
                }
                if (drawable != null) {
                    try {
                        // Only BitmapDrawable icons can be used. Any other drawable kind throws
                        // ClassCastException here and leaves bitmap null, so the fallback below
                        // runs.
                        bitmap = ((BitmapDrawable) drawable).getBitmap();
                    } catch (ClassCastException e) {
                        Crashlytics.logException(e);
                    } catch (OutOfMemoryError e) {
                        Crashlytics.logException(e);
                    }
                }
            }
        }
        if (bitmap == null) {
            try {
                bitmap = ((BitmapDrawable) packageManager.getApplicationIcon(packageName)).getBitmap();
            } catch (ClassCastException e) {
                Crashlytics.logException(e);
            } catch (PackageManager.NameNotFoundException e) {
                Crashlytics.logException(e);
            } catch (OutOfMemoryError e) {
                Crashlytics.logException(e);
            }
        }
        return bitmap;
    }

    /**
     * Same density search as getBestBitmapForApp but against given resources, such as an icon
     * pack's, with no fallback. An icon id of 0, or a drawable that is not a BitmapDrawable, gives
     * null.
     */
    private Bitmap getBestBitmap(Resources resourcesApp, int iconId) {
        Bitmap bitmap = null;
        if (iconId != 0) {
            Drawable drawable = null;
            for (int density : densities) {
                try {
                    drawable = resourcesApp.getDrawableForDensity(iconId, density);
                    if (drawable != null) {
                        break;
                    }
                } catch (NoSuchMethodError e) {
                } catch (OutOfMemoryError e) {
                } catch (Exception e) {
                }
            }
            if (drawable != null) {
                try {
                    bitmap = ((BitmapDrawable) drawable).getBitmap();
                } catch (ClassCastException e) {
                    Crashlytics.logException(e);
                } catch (OutOfMemoryError e) {
                    Crashlytics.logException(e);
                }
            }
        }
        return bitmap;
    }

    /**
     * True only when the package has a launch intent and its application is enabled.
     */
    private boolean hasIntentLauncher(ApplicationInfo ai) {
        Intent launchIntent = packageManager.getLaunchIntentForPackage(ai.packageName);
        return launchIntent != null && ai.enabled;
    }

    /**
     * Writes the best available icon of every launcher activity into the cache, overwriting
     * earlier files. This restores unthemed icons. The listener gets (total, index) after each
     * app, so the last call is (n, n - 1).
     */
    public void loadDefaultAppIcons(LoadIconsListener listener) {
        Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
        mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        List<ResolveInfo> apps = packageManager.queryIntentActivities(mainIntent, 0);
        int countApps = apps.size();
        for (int i = 0; i < countApps; i++) {
            try {
                ResolveInfo resolveInfo = apps.get(i);
                Bitmap bitmap = getBestBitmapForApp(resolveInfo.activityInfo.applicationInfo
                        .packageName, resolveInfo.activityInfo.icon);
                if (bitmap != null) {
                    saveBitmap(AppUtils.convertToFilename(resolveInfo.activityInfo), bitmap, true);
                }
                if (listener != null) {
                    listener.onProgress(countApps, i);
                }
            } catch (Exception e) {
                Crashlytics.logException(e);
            }
        }
    }

    /**
     * Applies an icon-pack package to the cached app icons. It first reads the pack's appfilter
     * XML: back, overlay and mask image names, a scale factor, and a map from package to drawable.
     * Then, for each launcher activity, it looks for a themed drawable and writes it into the
     * cache, masked when the pack supplies all three mask images. Apps the pack does not cover are
     * given the mask treatment on their own icon. If the pack package is missing, only a log entry
     * results.
     */
    public void loadThemeIcons(String packageTheme, LoadIconsListener listener) {
        try {
            Resources resourcesTheme = packageManager.getResourcesForApplication(packageTheme);
            int resourceXML = resourcesTheme.getIdentifier("appfilter", "xml", packageTheme);
            String iconBack = null, iconUpon = null, iconMask = null;
            float scale = 1.0f;
            Map<String, String> icons = new HashMap<>();
            if (resourceXML != 0) {
                try {
                    XmlResourceParser parser = resourcesTheme.getXml(resourceXML);
                    // Moves the parser past the start-of-document event before the event loop
                    // reads the first event type.
                    parser.next();
                    int eventType = parser.getEventType();
                    // Each start tag is checked against every tag name the loop knows. Tags with
                    // other names are skipped, and a later tag of the same kind overwrites the
                    // earlier value.
                    while (eventType != XmlPullParser.END_DOCUMENT) {
                        if (eventType == XmlPullParser.START_TAG
                                && parser.getName().equals("iconback")) {
                            for (int i = 0; i < parser.getAttributeCount(); i++) {
                                if (parser.getAttributeName(i).equals("img1")) {
                                    iconBack = parser.getAttributeValue(i);
                                }
                            }
                        }
                        if (eventType == XmlPullParser.START_TAG
                                && parser.getName().equals("iconupon")) {
                            for (int i = 0; i < parser.getAttributeCount(); i++) {
                                if (parser.getAttributeName(i).equals("img1")) {
                                    iconUpon = parser.getAttributeValue(i);
                                }
                            }
                        }
                        if (eventType == XmlPullParser.START_TAG
                                && parser.getName().equals("iconmask")) {
                            for (int i = 0; i < parser.getAttributeCount(); i++) {
                                if (parser.getAttributeName(i).equals("img1")) {
                                    iconMask = parser.getAttributeValue(i);
                                }
                            }
                        }
                        if (eventType == XmlPullParser.START_TAG
                                && parser.getName().equals("scale")) {
                            for (int i = 0; i < parser.getAttributeCount(); i++) {
                                if (parser.getAttributeName(i).equals("factor")) {
                                    try {
                                        // A factor that cannot be read as a float leaves the
                                        // default 1.0, which addMask treats as no scaling.
                                        scale = parser.getAttributeFloatValue(i, 1.0f);
                                    } catch (RuntimeException e) {
                                        Crashlytics.logException(e);
                                    } catch (Exception e) {
                                        Crashlytics.logException(e);
                                    }
                                }
                            }
                        }
                        if (eventType == XmlPullParser.START_TAG
                                && parser.getName().equals("item")) {
                            String packageApp = "";
                            String icon = "";
                            for (int i = 0; i < parser.getAttributeCount(); i++) {
                                if (parser.getAttributeName(i).equals("component")) {
                                    String componentName = parser.getAttributeValue(i);
                                    // Takes the package out of a component string.
                                    // "ComponentInfo{com.example.app/com.example.app.Main}" gives
                                    // "com.example.app", and "{com.example.app}" with no slash
                                    // gives the same. With no "{" and no "}" the end index is -1,
                                    // substring throws, and the item is ignored because packageApp
                                    // stays empty.
                                    int indexInit = componentName.indexOf("{");
                                    int indexEnd = componentName.indexOf("/");
                                    if (indexEnd < 0) {
                                        indexEnd = componentName.indexOf("}");
                                    }
                                    try {
                                        packageApp = componentName.substring(indexInit + 1, indexEnd);
                                    } catch (StringIndexOutOfBoundsException s) {
                                    }
                                } else if (parser.getAttributeName(i).equals("drawable")) {
                                    icon = parser.getAttributeValue(i);
                                }
                            }
                            // Only items with both a package and a drawable are kept. When two
                            // items name the same package, the later one wins.
                            if (!TextUtils.isEmpty(packageApp) && !TextUtils.isEmpty(icon)) {
                                icons.put(packageApp, icon);
                                Log.d("9Cards", "icon: " + packageApp + " - " + icon);
                            }
                        }
                        eventType = parser.next();
                    }
                } catch (XmlPullParserException e) {
                    Crashlytics.logException(e);
                } catch (IOException e) {
                    Crashlytics.logException(e);
                }
            }
            Bitmap bitmapMask = null, bitmapBack = null, bitmapUpon = null;
            boolean hasMask = false;
            // Masking needs all three image names and all three decoded bitmaps. If any is
            // missing, hasMask stays false and icons are drawn without back, mask or overlay.
            if (!TextUtils.isEmpty(iconBack) && !TextUtils.isEmpty(iconMask) && !
                    TextUtils.isEmpty(iconUpon)) {
                bitmapMask = BitmapFactory.decodeResource(resourcesTheme,
                        resourcesTheme.getIdentifier(iconMask, "drawable", packageTheme));
                bitmapBack = BitmapFactory.decodeResource(resourcesTheme,
                        resourcesTheme.getIdentifier(iconBack, "drawable", packageTheme));
                bitmapUpon = BitmapFactory.decodeResource(resourcesTheme,
                        resourcesTheme.getIdentifier(iconUpon, "drawable", packageTheme));
                if (bitmapBack != null && bitmapMask != null &&
                        bitmapUpon != null) {
                    hasMask = true;
                }
                Log.d("9Cards", "iconBack: " + iconBack + " - iconMask: " + iconMask +
                    " - iconUpon: " + iconUpon + " - scale: " + scale);
            }
            Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
            mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            List<ResolveInfo> apps = packageManager.queryIntentActivities(mainIntent, 0);
            int countApps = apps.size();
            for (int i = 0; i < countApps; i++) {
                ResolveInfo ri = apps.get(i);
                String filename = AppUtils.convertToFilename(ri.activityInfo);
                String packageApp = ri.activityInfo.applicationInfo.packageName;
                int drawableId = 0;
                String term = ri.loadLabel(packageManager).toString();
                // Looks for a drawable in the pack in this order: the appfilter mapping, the
                // lower-cased label with spaces turned into underscores, the label with spaces
                // removed, and the launch activity class with dots turned into underscores. For
                // "Play Music" the label names tried are "play_music" and then "playmusic", and
                // for class com.example.Main the class name tried is "com_example_main".
                if (icons.containsKey(packageApp)) {
                    drawableId = resourcesTheme.getIdentifier(icons.get
                            (packageApp), "drawable", packageTheme);
                }
                if (drawableId == 0) {
                    String iconTerm = term.replace(" ", "_").toLowerCase();
                    drawableId = resourcesTheme.getIdentifier(iconTerm, "drawable", packageTheme);
                }
                if (drawableId == 0) {
                    String iconTerm2 = term.replace(" ", "").toLowerCase();
                    drawableId = resourcesTheme.getIdentifier(iconTerm2, "drawable", packageTheme);
                }
                if (drawableId == 0) {
                    Intent launchIntent = packageManager.getLaunchIntentForPackage(packageApp);
                    if (launchIntent != null) {
                        String iconTerm3 = launchIntent.getComponent().getClassName().replace(".",
                                "_").toLowerCase();
                        drawableId = resourcesTheme.getIdentifier(iconTerm3, "drawable", packageTheme);
                    }
                }
                if (drawableId != 0) {
                    try {
                        // Themed icons replace only apps whose icon is already cached, so apps
                        // that were never cached are skipped on this path.
                        if ((new File(getPath(filename))).exists()) {
                            Bitmap bitmap = getBestBitmap(resourcesTheme, drawableId);
                            if (bitmap != null) {
                                Log.d("9Cards", "Icon change: " + packageApp + " - id: " + drawableId);
                                if (hasMask) {
                                    bitmap = addMask(bitmap, bitmapBack, bitmapUpon, bitmapMask,
                                            scale);
                                }
                                saveBitmap(filename, bitmap, true);
                            }
                        }
                    } catch (Exception e) {
                        Crashlytics.setString("packageName", packageApp);
                        Crashlytics.setString("themePackageName", packageTheme);
                        Crashlytics.logException(e);
                    }
                } else if (hasMask) {
                    try {
                        Bitmap baseBitmap = getBestBitmapForApp(packageApp);
                        baseBitmap = addMask(baseBitmap, bitmapBack, bitmapUpon, bitmapMask,
                                scale);
                        saveBitmap(filename, baseBitmap, true);
                    } catch (Exception e) {
                        Crashlytics.setString("packageName", packageApp);
                        Crashlytics.setString("themePackageName", packageTheme);
                        Crashlytics.logException(e);
                    }
                }
                if (listener != null) {
                    listener.onProgress(countApps, i);
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            Crashlytics.logException(e);
        }
    }

    /**
     * Returns the cached icon path of an activity, named by AppUtils.convertToFilename. On the
     * first call it saves the best bitmap found. When no icon can be loaded it returns the shared
     * letter image for the label's first character. Returns null if saving throws.
     */
    public String createAppBitmap(String term, ResolveInfo resolveInfo) {
        String filename = AppUtils.convertToFilename(resolveInfo.activityInfo);
        String uriPhoto;
        if (!(new File(getPath(filename))).exists()) {
            Bitmap bitmap = getBestBitmapForApp(resolveInfo.activityInfo.applicationInfo
                    .packageName, resolveInfo.activityInfo.icon);
            if (bitmap != null) {
                uriPhoto = saveBitmap(filename, bitmap);
            } else {
                String letter;
                if (term != null && term.length() > 0) {
                    letter = term.substring(0, 1).toUpperCase();
                } else {
                    letter = "_";
                }
                if (!(new File(getPath(letter))).exists()) {
                    bitmap = createDefaultBitmap(letter);
                    uriPhoto = saveBitmap(letter, bitmap);
                } else {
                    uriPhoto = getPath(letter);
                }
            }
        } else {
            uriPhoto = getPath(filename);
        }
        return uriPhoto;
    }

    /**
     * Saves a caller-supplied bitmap under a new random UUID name, so each call adds a new file.
     * Small bitmaps are padded first. A null bitmap gives the letter image for the term instead.
     */
    public String createBitmap(String term, Bitmap bitmap) {
        String uriPhoto;
        if (bitmap != null) {
            bitmap = transformMinimumSizeIfIsNecessary(bitmap);
            uriPhoto = saveBitmap(UUID.randomUUID().toString(), bitmap);
        } else {
            String letter;
            if (term != null && term.length() > 0) {
                letter = term.substring(0, 1).toUpperCase();
            } else {
                letter = "_";
            }
            if (!(new File(getPath(letter))).exists()) {
                bitmap = createDefaultBitmap(letter);
                uriPhoto = saveBitmap(letter, bitmap);
            } else {
                uriPhoto = getPath(letter);
            }
        }
        return uriPhoto;
    }

    /**
     * Leaves the bitmap as it is unless both sides are under sizeCardIcon. Otherwise it is placed
     * centred on a transparent sizeCardIcon square. Bitmaps under half that size in both sides are
     * also scaled to half the square's width, keeping their aspect ratio.
     */
    private Bitmap transformMinimumSizeIfIsNecessary(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        if (width < sizeCardIcon && height < sizeCardIcon) {
            Bitmap newBitmap = Bitmap.createBitmap(sizeCardIcon, sizeCardIcon,
                    Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(newBitmap);
            // With sizeCardIcon 96, a 40x20 bitmap is scaled to 48x24 and drawn at left 24, top
            // 36. A 60x30 bitmap is not under half size in both sides, so it is drawn unscaled at
            // left 18, top 33.
            if (width < (sizeCardIcon / 2) && height < (sizeCardIcon / 2)) {
                Rect rectSource = new Rect();
                rectSource.left = 0;
                rectSource.top = 0;
                rectSource.right = width;
                rectSource.bottom = height;
                int newWidth = sizeCardIcon / 2;
                int newHeight = (newWidth * height) / width;
                int left = (sizeCardIcon - newWidth) / 2;
                int top = (sizeCardIcon - newHeight) / 2;
                Rect rectDest = new Rect();
                rectDest.left = left;
                rectDest.top = top;
                rectDest.right = left + newWidth;
                rectDest.bottom = top + newHeight;
                canvas.drawBitmap(bitmap, rectSource, rectDest, null);
            } else {
                canvas.drawBitmap(bitmap, (sizeCardIcon - width) / 2,
                        (sizeCardIcon - height) / 2, null);
            }
            bitmap = newBitmap;
        }
        return bitmap;
    }

    /**
     * Builds the cache path for a name without checking that the file exists.
     */
    public String getPath(String filename) {
        return String.format("%s/%s", cacheDir.getPath(), filename);
    }

    /**
     * Downloads the image and saves it, sized for the display, under the cache path for filename.
     * The cache path is returned even when the download gives null, so the caller may get a path
     * with no file behind it.
     */
    public String saveUrlToBitmap(String filename, String url) {
        String uriPhoto = getPath(filename);
        if (!(new File(filename)).exists()) {
            Bitmap bitmap = bitmapUtils.getBitmapFromURL(url);
            if (bitmap != null) {
                uriPhoto = saveBitmapDensity(filename, bitmap);
            }
        }
        return uriPhoto;
    }

    /**
     * Caps the size of a downloaded bitmap to a square chosen by the display density: 192 for
     * XXHIGH or TV, 144 for XHIGH, 96 for HIGH and 72 for MEDIUM. The cap applies only when the
     * width is larger. A 512-wide image on an XHIGH device becomes 144x144 even if it was not
     * square. Other densities keep the original size.
     */
    public String saveBitmapDensity(String filename, Bitmap bitmap) {
        String uriPhoto = getPath(filename);
        if (!(new File(filename)).exists()) {
            if ((currentDensity == DisplayMetrics.DENSITY_XXHIGH
                    || currentDensity == DisplayMetrics.DENSITY_TV) &&
                    bitmap.getWidth() > 192) {
                bitmap = Bitmap.createScaledBitmap(bitmap, 192, 192, true);
            } else if (currentDensity == DisplayMetrics.DENSITY_XHIGH &&
                    bitmap.getWidth() > 144) {
                bitmap = Bitmap.createScaledBitmap(bitmap, 144, 144, true);
            } else if (currentDensity == DisplayMetrics.DENSITY_HIGH &&
                    bitmap.getWidth() > 96) {
                bitmap = Bitmap.createScaledBitmap(bitmap, 96, 96, true);
            } else if (currentDensity == DisplayMetrics.DENSITY_MEDIUM &&
                    bitmap.getWidth() > 72) {
                bitmap = Bitmap.createScaledBitmap(bitmap, 72, 72, true);
            }
            uriPhoto = saveBitmap(filename, bitmap);
        }
        return uriPhoto;
    }

    /**
     * Wallpaper files live in the app's external files directory, named "wallpaper_" followed by
     * the id. The thumb version below adds "thumb_".
     */
    public String getWallpaperPath(String id) {
        return String.format("%s/wallpaper_" + id, context.getExternalFilesDir(null));
    }

    public String getWallpaperThumb(String id) {
        return String.format("%s/wallpaper_thumb_" + id, context.getExternalFilesDir(null));
    }

    /**
     * Writes the full bitmap and a 256x256 centre-cropped thumbnail, both as PNG, under a new
     * UUID. It then makes the full file the current theme's wallpaper. Returns the UUID, or null
     * if anything throws, in which case the theme may not have been changed.
     */
    public String saveWallpaper(Bitmap bitmap) {
        String filename = null;
        try {
            filename = UUID.randomUUID().toString();
            String path = getWallpaperPath(filename);
            String pathThumb = getWallpaperThumb(filename);
            File file = new File(path);
            if (file != null) {
                FileOutputStream fos = new FileOutputStream(path);
                bitmap.compress(Bitmap.CompressFormat.PNG, 90, fos);
                fos.close();
                FileOutputStream fosThumb = new FileOutputStream(pathThumb);
                Bitmap bitmapThumb = ThumbnailUtils.extractThumbnail(bitmap, 256, 256);
                bitmapThumb.compress(Bitmap.CompressFormat.PNG, 90, fosThumb);
                fosThumb.close();
                updateWallpaper(path);
            }
        } catch (Exception e) {
            Crashlytics.logException(e);
            filename = null;
        }
        return filename;
    }

    /**
     * Writes the wallpaper and its thumb in the background without touching the live theme. The
     * callback receives the key even if writing fails.
     */
    public boolean saveWallpaperAsync(FragmentActivity fragmentActivity, final Bitmap bitmap,
                                      final Callback callback) {
        // Becomes false only if building or starting the loader throws. Failures while writing in
        // the background are only logged and do not change it.
        boolean correctly = true;
        try {
            final String key = UUID.randomUUID().toString();
            final String path = getWallpaperPath(key);
            final String pathThumb = getWallpaperThumb(key);
            File file = new File(path);
            if (file != null) {
                BaseLoader loader = new BaseLoader(fragmentActivity, new BaseLoader.BaseLoaderListener() {
                    @Override
                    public Object loadInBackground(BaseLoader baseLoader, Bundle args) {
                        try {
                            // A key already recorded in preferences is not written again.
                            if (!nineCardPreferences.containsWallpaper(key)) {
                                FileOutputStream fos = new FileOutputStream(path);
                                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos);
                                fos.close();
                                FileOutputStream fosThumb = new FileOutputStream(pathThumb);
                                Bitmap bitmapThumb = ThumbnailUtils.extractThumbnail(bitmap, 256, 256);
                                bitmapThumb.compress(Bitmap.CompressFormat.JPEG, 90, fosThumb);
                                fosThumb.close();
                                // The key is recorded only after both files have been written and
                                // closed, so a failed write leaves it unrecorded.
                                nineCardPreferences.addWallpaper(key);
                            }
                        } catch (FileNotFoundException e) {
                            Crashlytics.logException(e);
                        } catch (IOException e) {
                            Crashlytics.logException(e);
                        }
                        return null;
                    }

                    @Override
                    public void onLoadFinished(BaseLoader baseLoader, Object data) {
                        if (callback != null) {
                            callback.onCallback(key);
                        }
                    }
                });
                loader.execute(null);
            }
        } catch (Exception e) {
            Crashlytics.logException(e);
            correctly = false;
        }
        return correctly;
    }

    /**
     * Composes a themed icon the size of the back image. The base icon is drawn into an isolated
     * layer, scaled by scale and centred, then the mask's opaque pixels erase it through DST_OUT.
     * Restoring the layer blends what is left over the back image, and the upon image is drawn
     * centred on top. With a 192-pixel back and scale 0.8, the base fills 153 pixels from offset
     * 19.
     */
    private Bitmap addMask(Bitmap baseBitmap, Bitmap back, Bitmap upon, Bitmap mask, float scale) {
        int width = back.getWidth();
        int height = back.getHeight();
        // The copy is mutable, which a Canvas needs. The pack's decoded back bitmap is left
        // unchanged for the next app.
        Bitmap cs = back.copy(Bitmap.Config.ARGB_8888, true);
        Canvas comboImage = new Canvas(cs);
        // Without a separate layer, DST_OUT would also erase the back image under the mask, not
        // just the base icon.
        int sc = comboImage.saveLayer(0, 0, width, height, null, Canvas.MATRIX_SAVE_FLAG |
                Canvas.CLIP_SAVE_FLAG | Canvas.HAS_ALPHA_LAYER_SAVE_FLAG |
                Canvas.FULL_COLOR_LAYER_SAVE_FLAG | Canvas.CLIP_TO_LAYER_SAVE_FLAG);
        Rect src = new Rect();
        src.left = 0;
        src.top = 0;
        src.bottom = baseBitmap.getHeight();
        src.right = baseBitmap.getWidth();
        Rect dest = new Rect();
        if (scale == 1) {
            dest.left = 0;
            dest.top = 0;
            dest.bottom = height;
            dest.right = width;
        } else {
            int widthReal = (int) (width * scale);
            int heightReal = (int) (height * scale);
            int left = (width - widthReal) / 2;
            int top = (height - heightReal) / 2;
            dest.left = left;
            dest.top = top;
            dest.bottom = top + heightReal;
            dest.right = left + widthReal;
        }
        Paint cropPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        cropPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
        comboImage.drawBitmap(baseBitmap, src, dest, null);
        comboImage.drawBitmap(mask, 0f, 0f, cropPaint);
        cropPaint.setXfermode(null);
        comboImage.restoreToCount(sc);
        comboImage.drawBitmap(upon, width / 2 - upon.getWidth() / 2, height / 2 -
                upon.getHeight() / 2, new Paint());
        return cs;
    }

    /**
     * Writes PNG without forcing. Returns the cache path, or null if writing throws.
     */
    public String saveBitmap(String filename, Bitmap bitmap) {
        return saveBitmap(filename, bitmap, false);
    }

    private String saveBitmap(String filename, Bitmap bitmap, boolean force) {
        String newBitmap;
        try {
            newBitmap = getPath(filename);
            // force writes even when a file exists. Icon-pack and default-icon loads use it so new
            // icons replace cached ones.
            if (force || !(new File(filename)).exists()) {
                FileOutputStream fos = new FileOutputStream(newBitmap);
                bitmap.compress(Bitmap.CompressFormat.PNG, 90, fos);
                fos.flush();
                fos.close();
            }
        } catch (Exception e) {
            newBitmap = null;
            Crashlytics.logException(e);
        }
        return newBitmap;
    }

    private String saveBitmapJPG(String filename, Bitmap bitmap) {
        return saveBitmapJPG(filename, bitmap, false);
    }

    /**
     * JPEG variant, used for contact photos, which need no transparency.
     */
    private String saveBitmapJPG(String filename, Bitmap bitmap, boolean force) {
        String newBitmap;
        try {
            newBitmap = getPath(filename);
            if (force || !(new File(filename)).exists()) {
                FileOutputStream fos = new FileOutputStream(newBitmap);
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos);
                fos.flush();
                fos.close();
            }
        } catch (Exception e) {
            newBitmap = null;
            Crashlytics.logException(e);
        }
        return newBitmap;
    }

    /**
     * Passing true asks for the high-resolution contact photo when one exists. Returns null when
     * the contact has no photo or it does not decode.
     */
    private Bitmap loadContactPhoto(long contactId) {
        Bitmap bm = null;
        Uri uri = ContentUris.withAppendedId(Contacts.CONTENT_URI, contactId);
        InputStream input = null;
        if (uri != null) {
            input = Contacts.openContactPhotoInputStream(contentResolver, uri, true);
        }
        if (input != null) {
            bm = BitmapFactory.decodeStream(input);
        }
        return bm;
    }

    /**
     * Returns the path of the shared letter image for the term's first character, creating it on
     * first use. "_" is used for a null or empty term. Returns null if the first save fails.
     */
    public String createDefaultImage(String term) {
        String uriPhoto;
        String letter;
        if (term != null && term.length() > 0) {
            // toUpperCase uses the default locale, so the file name for a letter can differ
            // between locales.
            letter = term.substring(0, 1).toUpperCase();
        } else {
            letter = "_";
        }
        if (!(new File(getPath(letter))).exists()) {
            Bitmap bitmap = createDefaultBitmap(letter);
            uriPhoto = saveBitmap(letter, bitmap);
        } else {
            uriPhoto = getPath(letter);
        }

        return uriPhoto;
    }

    /**
     * Draws text centred on a defaultSize square filled with the next rotating colour. Each call
     * moves the rotation on, even when the result is not kept. RGB_565 holds no alpha, so the
     * square is fully opaque.
     */
    public Bitmap createDefaultBitmap(String text) {
        Bitmap defaultBitmap = Bitmap.createBitmap(defaultSize, defaultSize, Bitmap.Config.RGB_565);
        Rect textBound = new Rect();
        paint.getTextBounds(text, 0, text.length(), textBound);
        // The text is centred by its measured glyph box, not by font metrics, so single letters
        // sit visually in the middle.
        int x = (int) (defaultSize / 2 - textBound.exactCenterX());
        int y = (int) (defaultSize / 2 - textBound.exactCenterY());
        Canvas c = new Canvas(defaultBitmap);
        c.drawColor(getCurrentColor());
        c.drawText(text, x, y, paint);
        return defaultBitmap;
    }

    /**
     * Returns colours 1 to 5 in turn, then starts again at colour 1. Because the counter is
     * shared, consecutive letter images get different backgrounds.
     */
    private int getCurrentColor() {
        int color = 0;
        if (currentColor == 0) {
            color = color1;
        } else if (currentColor == 1) {
            color = color2;
        } else if (currentColor == 2) {
            color = color3;
        } else if (currentColor == 3) {
            color = color4;
        } else {
            color = color5;
        }
        currentColor++;
        if (currentColor > 4) {
            currentColor = 0;
        }
        return color;
    }

    /**
     * Moves a collection within the list and then rewrites the stored position of every collection
     * row to match its new list index. Moving 0 to 2 in [A, B, C] gives [B, C, A] with positions
     * 0, 1, 2. Out-of-range indexes are logged, and collections without a row are skipped.
     */
    public void reorderCollections(int positionFrom, int positionTo) {
        if (positionFrom != positionTo) {
            try {
                collections.add(positionTo, collections.remove(positionFrom));
                int countCollections = collections.size();
                for (int i = 0; i < countCollections; i++) {
                    CollectionEntity collectionEntity = CollectionEntity.get(contentResolver,
                            collections.get(i).getDatabaseId());
                    if (collectionEntity != null) {
                        collectionEntity.setPosition(i);
                        collectionEntity.update(context);
                    }
                }
            } catch (IndexOutOfBoundsException e) {
                Crashlytics.logException(e);
            } catch (Exception e) {
                Crashlytics.logException(e);
            }
        }
    }

    /**
     * Moves a card within the collection at index page, then rewrites the position of every card
     * row in that collection to match its index. Cards without a row are skipped, and errors are
     * only logged.
     */
    public void reorderCards(int page, int positionFrom, int positionTo) {
        if (positionFrom != positionTo) {
            try {
                Collection collection = collections.get(page);
                collection.add(positionTo, collection.remove(positionFrom));
                int countCards = collection.size();
                for (int i = 0; i < countCards; i++) {
                    CardEntity cardEntity = CardEntity.get(contentResolver, collection.get(i).getDatabaseId());
                    if (cardEntity != null) {
                        cardEntity.setPosition(i);
                        cardEntity.update(context);
                    }
                }
            } catch (IndexOutOfBoundsException e) {
                Crashlytics.logException(e);
            } catch (Exception e) {
                Crashlytics.logException(e);
            }
        }
    }

    /**
     * Renames and re-icons the collection at this list index in memory, then in its row when one
     * exists.
     */
    public void updateCollection(int currentPage, String title, String icon) {
        Collection collection = collections.get(currentPage);
        collection.setName(title);
        collection.setIcon(icon);
        CollectionEntity collectionEntity = CollectionEntity.get(contentResolver,
                collection.getDatabaseId());
        if (collectionEntity != null) {
            collectionEntity.setName(title);
            collectionEntity.setIcon(icon);
            collectionEntity.update(context);
        }
    }

    /**
     * Stores the shared-collection id in memory and, when the collection has a row, in that row
     * too.
     */
    public void updateShareCollectionId(int currentPage, String sharedCollectionId) {
        Collection collection = collections.get(currentPage);
        collection.setSharedCollectionId(sharedCollectionId);
        CollectionEntity collectionEntity = CollectionEntity.get(contentResolver,
                collection.getDatabaseId());
        if (collectionEntity != null) {
            collectionEntity.setSharedCollectionId(sharedCollectionId);
            collectionEntity.update(context);
        }
    }

    /**
     * Keeps the collection's current colour index.
     */
    public void addCollection(Collection collection) {
        addCollection(collection, collection.getThemedColorIndex());
    }

    /**
     * The int argument is stored as the themed colour index, not as a list position. The
     * collection is always appended, and its row position is the new last index. A null type is
     * stored as FREE and an empty category as "". The collection row is inserted first because its
     * new id is needed as the collection id of every card row that addCards inserts.
     */
    public void addCollection(Collection collection, int position) {
        collection.setThemedColorIndex(position);
        collections.add(collection);
        CollectionEntity collectionEntity = new CollectionEntity();
        collectionEntity.setPosition(collections.size() - 1);
        collectionEntity.setName(collection.getName());
        collectionEntity.setAppsCategory(TextUtils.isEmpty(collection.getAppsCategory()) ? ""
                : collection.getAppsCategory());
        collectionEntity.setType(collection.getType() != null ? collection.getType().name()
                : CollectionType.FREE.name());
        collectionEntity.setIcon(collection.getIcon());
        collectionEntity.setThemedColorIndex(collection.getThemedColorIndex());
        collectionEntity.setConstrains(collection.getConstrains());
        collectionEntity.setSharedCollectionId(collection.getSharedCollectionId());
        collectionEntity.setOriginalSharedCollectionId(collection.getOriginalSharedCollectionId());
        collectionEntity.setSharedCollectionSubscribed(collection.isSharedCollectionSubscribed());
        collectionEntity.insert(context);
        collection.setDatabaseId(collectionEntity.getId());
        addCards(collection);
    }

    /**
     * Returns the former list index, or -1 when the collection is not in the list. A negative
     * database id means nothing was stored, so rows are deleted only otherwise, the collection row
     * and all its cards. The remaining rows are then renumbered 0 to n - 1 to match the list.
     */
    public int removeCollection(Collection collection) {
        int position = collections.indexOf(collection);
        if (collection.getDatabaseId() >= 0) {
            contentResolver.delete(Uri.withAppendedPath(NineContentProvider.CONTENT_URI_COLLECTION,
                    String.valueOf(collection.getDatabaseId())), null, null);
            contentResolver.delete(NineContentProvider.CONTENT_URI_CARD, "collection_id=" + collection
                            .getDatabaseId(),
                    null);
        }
        collections.remove(collection);
        int countCards = collections.size();
        for (int i = 0; i < countCards; i++) {
            CollectionEntity collectionEntity = CollectionEntity.get(contentResolver,
                    collections.get(i).getDatabaseId());
            if (collectionEntity != null) {
                collectionEntity.setPosition(i);
                collectionEntity.update(context);
            }
        }
        return position;
    }

    /**
     * Inserts one card row per item, with its position equal to its index, and writes each new row
     * id back into the item. The collection must already have its database id.
     */
    private void addCards(Collection collection) {
        int collectionId = collection.getDatabaseId();
        int countCards = collection.getItems().size();
        for (int i = 0; i < countCards; i++) {
            LauncherItem launcherItem = collection.getItems().get(i);
            CardEntity cardEntity = new CardEntity();
            cardEntity.setPosition(i);
            cardEntity.setCollectionId(collectionId);
            cardEntity.setTerm(launcherItem.getTitle());
            cardEntity.setPackageName(launcherItem.getPackageName());
            cardEntity.setType(launcherItem.getType().name());
            cardEntity.setImagePath(launcherItem.getImagePath());
            cardEntity.setStarRating(launcherItem.getStarRating());
            cardEntity.setNumDownloads(launcherItem.getNumDownloads());
            cardEntity.setIntent(launcherItem.getJsonIntent());
            cardEntity.insert(context);
            launcherItem.setDatabaseId(cardEntity.getId());
        }
    }

    /**
     * Returns the list index of the first collection whose type is a moment type (home morning,
     * home night, work or transit) and whose moment AppUtils reports as active for the current
     * Wi-Fi SSID and the stored locations. Returns -1 when none matches. List order decides
     * between two active moments.
     */
    public int getCurrentMoment() {
        String ssid = AppUtils.getCurrentSSID(context);
        List<GeoInfoEntity> geoInfoEntities = GeoInfoEntity.list(contentResolver, "", "");
        int size = collections.size();
        for (int i = 0; i < size; i++) {
            Collection collection = collections.get(i);
            String constrain = null;
            if (collection.getType().equals(CollectionType.HOME_MORNING)) {
                constrain = "home_morning";
            } else if (collection.getType().equals(CollectionType.HOME_NIGHT)) {
                constrain = "home_night";
            } else if (collection.getType().equals(CollectionType.WORK)) {
                constrain = "work";
            } else if (collection.getType().equals(CollectionType.TRANSIT)) {
                constrain = "transit";
            }
            if (constrain != null) {
                if (AppUtils.isMomentNow(constrain, ssid, geoInfoEntities)) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Returns the live list, not a copy, so changes made by callers change this manager's state
     * without touching the provider.
     */
    public List<Collection> getCollections() {
        return collections;
    }

    public Collection getCollection(int index) {
        return collections.get(index);
    }

    public int getCollectionsCount() {
        return collections.size();
    }

    public int getItemsInCollectionCount(int page) {
        return collections.get(page).size();
    }

    /**
     * True if any card in the collection at this index is an EMPTY placeholder.
     */
    public boolean hasEmpty(int page) {
        Collection collection = collections.get(page);
        int count = collection.size();
        for (int i = 0; i < count; i++) {
            if (collection.get(i).getType().equals(CardType.EMPTY)) {
                return true;
            }
        }
        return false;
    }

    /**
     * APPS collections match only when their category equals name. The listed single-kind types
     * match on type alone, and any other type returns false.
     */
    public boolean hasCollection(CollectionType type, String name) {
        int count = collections.size();
        for (int i = 0; i < count; i++) {
            Collection collection = collections.get(i);
            if (collection.getType().equals(type)) {
                if (type.equals(CollectionType.APPS)) {
                    if (name.equals(collection.getAppsCategory())) {
                        return true;
                    }
                } else if (type.equals(CollectionType.CONTACTS) ||
                        type.equals(CollectionType.HOME_MORNING) ||
                        type.equals(CollectionType.HOME_NIGHT) ||
                        type.equals(CollectionType.WORK) ||
                        type.equals(CollectionType.TRANSIT) ||
                        type.equals(CollectionType.FREE) ||
                        type.equals(CollectionType.EMPTY)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Puts the item at the given slot through Collection.update. It keeps the card row's id and
     * rewrites every editable card column. The row must already exist, or only memory changes.
     */
    public void update(int currentDatabaseId, LauncherItem launcherItem, int collection, int page,
                       int column, int row) {
        launcherItem.setDatabaseId(currentDatabaseId);
        Collection collectionObject = collections.get(collection);
        collectionObject.update(launcherItem, page, column, row);
        CardEntity cardEntity = CardEntity.get(contentResolver, currentDatabaseId);
        if (cardEntity != null) {
            cardEntity.setTerm(launcherItem.getTitle());
            cardEntity.setPackageName(launcherItem.getPackageName());
            cardEntity.setType(launcherItem.getType().name());
            cardEntity.setImagePath(launcherItem.getImagePath());
            cardEntity.setStarRating(launcherItem.getStarRating());
            cardEntity.setNumDownloads(launcherItem.getNumDownloads());
            cardEntity.setIntent(launcherItem.getJsonIntent());
            cardEntity.update(context);
        }
    }

    /**
     * Appends the card to the collection that CollectionEntity.get finds from position. The new
     * position is the highest existing card position plus 1: cards at 0 to 4 give 5, and an empty
     * collection gives 0. The whole list is then rebuilt with load(), so collection objects held
     * from before are stale.
     */
    public void moveItemToCollection(int currentDatabaseId, int position) {
        CollectionEntity collectionEntityTo = CollectionEntity.get(contentResolver, position);
        List<CardEntity> cardsEntities = CardEntity.list(contentResolver, "collection_id = ?",
                new String[]{String.valueOf(collectionEntityTo.getId())}, "position desc");
        int newPosition = 0;
        if (cardsEntities != null && cardsEntities.size() > 0) {
            newPosition = cardsEntities.get(0).getPosition() + 1;
        }
        CardEntity cardEntity = CardEntity.get(contentResolver, currentDatabaseId);
        if (cardEntity != null) {
            cardEntity.setCollectionId(collectionEntityTo.getId());
            cardEntity.setPosition(newPosition);
            cardEntity.update(context);
        }
        load();
    }

    /**
     * Appends the item to the collection at index page. The position it gets is the number of
     * cards already there. The row is inserted first so its id can be set on the item before it
     * joins the collection.
     */
    public void add(LauncherItem launcherItem, int page) {
        Collection collection = collections.get(page);
        CardEntity cardEntity = new CardEntity();
        cardEntity.setPosition(collection.size());
        cardEntity.setCollectionId(collection.getDatabaseId());
        cardEntity.setTerm(launcherItem.getTitle());
        cardEntity.setPackageName(launcherItem.getPackageName());
        cardEntity.setType(launcherItem.getType().name());
        cardEntity.setImagePath(launcherItem.getImagePath());
        cardEntity.setStarRating(launcherItem.getStarRating());
        cardEntity.setNumDownloads(launcherItem.getNumDownloads());
        cardEntity.setIntent(launcherItem.getJsonIntent());
        cardEntity.insert(context);
        launcherItem.setDatabaseId(cardEntity.getId());
        Log.d("9Cards", "add: " + cardEntity.getId());
        collection.add(launcherItem);
    }

    /**
     * Removes the card at the grid slot in memory, deletes its row by id, and then renumbers the
     * rows of the remaining cards to match their new indexes. Null entries are skipped.
     */
    public void remove(long currentDatabaseId, int collection, int page, int column, int row) {
        Collection collectionObject = collections.get(collection);
        collectionObject.remove(page, column, row);
        contentResolver.delete(Uri.withAppendedPath(NineContentProvider.CONTENT_URI_CARD,
                String.valueOf(currentDatabaseId)), null, null);
        int countCards = collectionObject.size();
        for (int i = 0; i < countCards; i++) {
            LauncherItem launcherItem = collectionObject.get(i);
            if (launcherItem != null) {
                CardEntity cardEntity = CardEntity.get(contentResolver, launcherItem.getDatabaseId());
                if (cardEntity != null) {
                    cardEntity.setPosition(i);
                    cardEntity.update(context);
                }
            }
        }
    }

    /**
     * Regroups cards by grid slot. Group i holds, for every collection, the card at slot i of each
     * of its pages. A collection with n cards has n / 9 + 1 pages, using integer division, so 9
     * cards give 2 pages. Slots without a card get a placeholder. Because i is the outer loop, the
     * first one missing is the slot right after the last card, and it becomes EMPTY. Every later
     * missing slot of that collection becomes DISCARD. With 5 cards, slot 5 is EMPTY and slots 6
     * to 8 are DISCARD.
     */
    public CardsGroups getGroups() {
        int count = collections.size();
        // One flag per collection, kept across all nine groups, so each collection gets exactly
        // one EMPTY slot.
        boolean[] isDiscard = new boolean[count];
        for (int i = 0; i < count; i++) {
            isDiscard[i] = false;
        }
        CardsGroups cardsGroups = new CardsGroups();
        // Nine cards per page
        int maxGroups = 9;
        for (int i = 0; i < maxGroups; i++) {
            CardGroup cardGroup = new CardGroup();
            for (int j = 0; j < collections.size(); j++) {
                Collection collection = collections.get(j);
                PagesGroup pagesGroup = new PagesGroup();
                int countPages = (int) Math.floor(collection.size() / maxGroups) + 1;
                for (int k = 0; k < countPages; k++) {
                    LauncherItem launcherItem = collection.get(k * maxGroups + i);
                    if (launcherItem == null) {
                        launcherItem = new LauncherItem();
                        launcherItem.setType(isDiscard[j] ? CardType.DISCARD : CardType.EMPTY);
                        pagesGroup.addItem(launcherItem);
                        isDiscard[j] = true;
                    } else {
                        pagesGroup.addItem(launcherItem);
                    }
                }
                cardGroup.addPage(pagesGroup);
            }
            cardsGroups.addGroup(cardGroup);
        }
        return cardsGroups;
    }

    /**
     * Regroups collections by grid slot across pages, the same way getGroups does for cards. A
     * single flag marks the first missing slot EMPTY and all later ones DISCARD. With 4
     * collections, slots 0 to 3 are real, 4 is EMPTY and 5 to 8 are DISCARD.
     */
    public CollectionsGroups getCollectionsGroups() {
        CollectionsGroups collectionsGroups = new CollectionsGroups();
        int countCollections = collections.size();
        // Nine collections per page
        int maxGroups = 9;
        int countPages = (int) Math.floor(collections.size() / maxGroups) + 1;
        boolean isDiscard = false;
        for (int i = 0; i < maxGroups; i++) {
            CollectionGroup collectionGroup = new CollectionGroup();
            for (int j = 0; j < countPages; j++) {
                int index = j * maxGroups + i;
                if (index < countCollections) {
                    collectionGroup.addItem(collections.get(index));
                } else {
                    Collection collection = new Collection();
                    collection.setType(isDiscard ? CollectionType.DISCARD : CollectionType.EMPTY);
                    collectionGroup.addItem(collection);
                    isDiscard = true;
                }
            }
            collectionsGroups.addPage(collectionGroup);
        }
        return collectionsGroups;
    }

    /**
     * Drops the cached Google token, then asks AccountManager for a new one for the stored user
     * and signs in with it. If the stored user is not among the device accounts, no token is
     * asked for. Errors are only logged, so the callback is not called.
     */
    public void invalidateToken(final Activity activity,
            final UserAuthenticatedCallback.UserReauthenticatedCallback userAuthenticatedCallback) {

        final GoogleAuthPreferences googleAuthPreferences = new GoogleAuthPreferences
                (activity);
        AccountManager accountManager = AccountManager.get(activity);
        // AccountManager's cached token has to be invalidated before getAuthToken is called, or
        // the same expired token would come back.
        accountManager.invalidateAuthToken("com.google", googleAuthPreferences.getToken());

        googleAuthPreferences.setToken(null);

        Account userAccount = null;
        String user = googleAuthPreferences.getUser();
        for (Account account : accountManager.getAccountsByType("com.google")) {
            if (account.name.equals(user)) {
                userAccount = account;
                break;
            }
        }
        if (userAccount == null) {
            return;
        }
        // Passing the activity lets AccountManager show its own consent screen when needed. With a
        // null handler, the callback runs on the main thread.
        accountManager.getAuthToken(userAccount, context.getString(R.string.oauth_scopes), null,
                activity,
                new AccountManagerCallback<Bundle>() {
                    @Override
                    public void run(AccountManagerFuture<Bundle> future) {
                        try {
                            Bundle bundle = future.getResult();
                            String token = bundle.getString(AccountManager.KEY_AUTHTOKEN);
                            googleAuthPreferences.setToken(token);

                            AuthGoogle authGoogle = new AuthGoogle();

                            authGoogle.setEmail(googleAuthPreferences.getUser());

                            List<AuthGoogleDevice> devices = new ArrayList<AuthGoogleDevice>();

                            AuthGoogleDevice device = new AuthGoogleDevice();

                            device.setDeviceId(AppUtils.getAndroidId(context));
                            // The device entry carries the token that was just stored in
                            // preferences.
                            device.setSecretToken(googleAuthPreferences.getToken());
                            device.setName(Build.MODEL);
                            // This double-brace initialiser creates an anonymous ArrayList
                            // subclass that holds the single scope string.
                            device.setPermissions(new ArrayList<String>() {{
                                add(context.getString(R.string.oauth_scopes));
                            }});

                            devices.add(device);

                            authGoogle.setDevices(devices);
                            login(authGoogle, userAuthenticatedCallback);
                        } catch (OperationCanceledException e) {
                            Crashlytics.logException(e);
                        } catch (IOException e) {
                            Crashlytics.logException(e);
                        } catch (AuthenticatorException e) {
                            Crashlytics.logException(e);
                        }
                    }
                }, null);
    }

    /**
     * Links the Google data to the user. On success it stores the returned user entity and then
     * notifies the callback. onError is empty, so a failed link gives no notification at all.
     */
    private void login(AuthGoogle authGoogle,
                       final UserAuthenticatedCallback.UserReauthenticatedCallback userAuthenticatedCallback) {
        AuthData authData = new AuthData();
        authData.setGoogle(authGoogle);
        persistenceService.linkAuthData(authData, new PersistenceCallback<UserEntity>() {
            @Override
            public void onResults(UserEntity userEntity) {
                userService.setUserEntity(userEntity);
                if (userAuthenticatedCallback != null) {
                    userAuthenticatedCallback.onUserReauthenticated();
                }
            }

            @Override
            public void onError(Throwable exception) {
            }

        });
    }

    /**
     * Builds a RECOMMENDED_APP card from a recommendation, with its icon given as a ready path.
     * The ad click URL is stored in the intent only when an ad with a non-empty URL exists. The
     * rating and the details are read without null checks, so both must be present.
     */
    public LauncherItem toLauncherItem(GooglePlayRecommendationItems item, String imagePathIcon) {
        GooglePlayApp googlePlayApp = item.getApp();
        LauncherItem launcherItem = new LauncherItem();
        launcherItem.setType(CardType.RECOMMENDED_APP);
        NineCardIntent nineCardIntent = new NineCardIntent();
        nineCardIntent.setAction("com.fortysevendeg.ninecardslauncher.OPEN_RECOMMENDED_APP");
        nineCardIntent.put("package_name",
                googlePlayApp.getPackageName());
        if (item.getAd() != null && !TextUtils.isEmpty(item.getAd().getClickProxyURL())) {
            nineCardIntent.put("url_ad", item.getAd().getClickProxyURL());
        }
        launcherItem.setIntent(nineCardIntent.toJson());
        launcherItem.setPackageName(googlePlayApp.getPackageName());
        launcherItem.setTitle(googlePlayApp.getTitle());
        launcherItem.setImagePath(imagePathIcon);
        launcherItem.setCommentCount(googlePlayApp.getAggregateRating().getCommentCount());
        launcherItem.setRatingsCount(googlePlayApp.getAggregateRating().getRatingsCount());
        launcherItem.setStarRating(googlePlayApp.getAggregateRating().getStarRating());
        launcherItem.setNumDownloads(googlePlayApp.getDetails().getAppDetails().getNumDownloads());
        return launcherItem;
    }

    /**
     * Builds a RECOMMENDED_APP card straight from app data. The image path is the app's icon value
     * as given, not a cached file. Ratings and download counts are copied only when their parts
     * are present, so missing data leaves the card's defaults.
     */
    public LauncherItem toLauncherItem(GooglePlayApp googlePlayApp) {
        LauncherItem launcherItem = new LauncherItem();
        launcherItem.setType(CardType.RECOMMENDED_APP);
        NineCardIntent nineCardIntent = new NineCardIntent();
        nineCardIntent.setAction("com.fortysevendeg.ninecardslauncher.OPEN_RECOMMENDED_APP");
        nineCardIntent.put("package_name",
                googlePlayApp.getPackageName());
        launcherItem.setIntent(nineCardIntent.toJson());
        launcherItem.setPackageName(googlePlayApp.getPackageName());
        launcherItem.setTitle(googlePlayApp.getTitle());
        launcherItem.setImagePath(googlePlayApp.getIcon());
        if (googlePlayApp.getAggregateRating() != null) {
            launcherItem.setCommentCount(googlePlayApp.getAggregateRating().getCommentCount());
            launcherItem.setRatingsCount(googlePlayApp.getAggregateRating().getRatingsCount());
            launcherItem.setStarRating(googlePlayApp.getAggregateRating().getStarRating());
        }
        if (googlePlayApp.getDetails() != null && googlePlayApp.getDetails().getAppDetails() !=
                null) {
            launcherItem.setNumDownloads(googlePlayApp.getDetails().getAppDetails()
                    .getNumDownloads());
        }
        return launcherItem;
    }
}
