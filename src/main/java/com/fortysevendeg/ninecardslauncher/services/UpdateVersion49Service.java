/*
 * A foreground service that rewrites every stored card once the installed apps have been loaded.
 * In a background task, each application card is relinked to a matching launcher item, and images
 * are rebuilt for phone, SMS, email and shortcut cards from contact data or activity icons.
 * Application cards with no match are given a path from launcherManager.getPath, and their package
 * names are collected. When any exist, the names go to googlePlayPackages, and the returned items
 * are handed to CreateBitmapsForPackages. Each branch shown ends in closeService, or in
 * failedService when the background task fails, and both remove the notification and stop the
 * service.
 */
package com.fortysevendeg.ninecardslauncher.services;

import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.IBinder;
import android.provider.ContactsContract;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.crashlytics.android.Crashlytics;
import com.fortysevendeg.ninecardslauncher.R;
import com.fortysevendeg.ninecardslauncher.activities.NineCardsLauncherActivity;
import com.fortysevendeg.ninecardslauncher.api.UserAuthenticatedCallback;
import com.fortysevendeg.ninecardslauncher.async.CreateBitmapsForPackages;
import com.fortysevendeg.ninecardslauncher.models.GooglePlayPackages;
import com.fortysevendeg.ninecardslauncher.providers.CardEntity;
import com.fortysevendeg.ninecardslauncher.utils.AppUtils;
import com.fortysevendeg.ninecardslauncher.utils.LauncherManager;
import com.fortysevendeg.ninecardslauncher.utils.NineCardIntent;
import com.fortysevendeg.ninecardslauncher.utils.NineCardPreferences;
import com.fortysevendeg.ninecardslauncher.utils.PreloadManager;
import com.fortysevendeg.ninecardslauncher.utils.SafeAsyncTask;
import com.fortysevendeg.ninecardslauncher.utils.SafeAsyncTaskResult;
import com.fortysevendeg.ninecardslauncher.utils.VersionManager;
import com.fortysevendeg.ninecardslauncher.utils.objects.LauncherItem;
import com.fortysevendeg.ninecardslauncher.utils.types.CardType;

import java.util.ArrayList;
import java.util.List;

import ly.apps.android.rest.client.Response;
import ly.apps.android.rest.utils.ExecutionUtils;

import roboguice.RoboGuice;

public class UpdateVersion49Service
        extends Service {

    /**
     * startForeground posts under this id, and stopForeground(true) in both exit methods removes
     * it.
     */
    private static final int NOTIFICATION_ID = 1112;

    private NineCardPreferences nineCardPreferences;

    private PreloadManager preloadManager;

    private LauncherManager launcherManager;

    private VersionManager versionManager;

    private PersistenceNineCardServiceImpl persistenceNineCardService;

    private NotificationCompat.Builder builder;

    @Override
    public void onCreate() {
        super.onCreate();
        // All dependencies come from the application context's RoboGuice injector in onCreate, so
        // they are set before onStartCommand uses them.
        preloadManager = RoboGuice.getInjector(getApplicationContext()).getInstance(PreloadManager.class);
        launcherManager = RoboGuice.getInjector(getApplicationContext()).getInstance(LauncherManager.class);
        nineCardPreferences = RoboGuice.getInjector(getApplicationContext()).getInstance(NineCardPreferences.class);
        versionManager = RoboGuice.getInjector(getApplicationContext()).getInstance(VersionManager.class);
        persistenceNineCardService = RoboGuice.getInjector(getApplicationContext()).getInstance(PersistenceNineCardServiceImpl.class);
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        // A new notification is built on each start. Tapping it opens the launcher activity
        // through a PendingIntent whose request code comes from AppUtils.getUniqueId.
        builder = new NotificationCompat.Builder(this);
        Intent notificationIntent = new Intent(this, NineCardsLauncherActivity.class);
        String title = getString(R.string.notificationAdministrationTaskTitle);
        builder.setContentTitle(title)
                .setTicker(title)
                .setContentText(getString(R.string.notificationAdministrationTaskMessage))
                .setSmallIcon(R.drawable.icon_notification_working)
                .setContentIntent(PendingIntent.getActivity(this, AppUtils.getUniqueId(), notificationIntent, 0));
        // The service goes foreground before starting the asynchronous work, so the notification
        // shows while the cards are rewritten.
        startForeground(NOTIFICATION_ID, builder.build());

        // getApps reports through this listener. The card pass runs only once the launcher items
        // are delivered as items.
        preloadManager.getApps(new PreloadManager.PreloadAppsListener() {

            @Override
            public void onTaskFinished(final List<LauncherItem> items, boolean success) {
                // The database and contact queries run in SafeAsyncTask's background method.
                // onPostExecute takes the failure branch when result.ok() is false.
                ExecutionUtils.execute(new SafeAsyncTask<Void, Void, List<String>>() {

                    @Override
                    protected List<String> safeDoInBackground(Void... params) {
                        // Null selection and order load every card, with no filter.
                        List<CardEntity> list = CardEntity.list(getContentResolver(), null, null, null);
                        // Each contacts cursor is opened lazily, at most once, by the first card
                        // that needs it, and then reused for the following cards.
                        Cursor cursorPhones = null;
                        Cursor cursorEmails = null;
                        // Collects the package names of application cards that match no launcher
                        // item.
                        List<String> packagesNotFound = new ArrayList<String>();
                        for (CardEntity cardEntity : list) {
                            CardType cardType = CardType.convert(cardEntity.getType());
                            NineCardIntent nineCardIntent = NineCardIntent.fromJson(cardEntity.getIntent());
                            // Index 0 holds the package name and index 1 the class name, and both
                            // are used below for matching and for the shortcut icon.
                            String[] packageNameAndClassName = nineCardIntent.extractPackageAndClassName();
                            String packageName = packageNameAndClassName[0];
                            String className = packageNameAndClassName[1];
                            if (cardType.isApplication()) {
                                LauncherItem launcherItemSelected = null;
                                // With a class name, both package and class must match; without
                                // one, the package alone decides. The loops do not break, so the
                                // last match wins: for a package with two launcher activities and
                                // no class name, the second is chosen.
                                if (!TextUtils.isEmpty(className)) {
                                    for (LauncherItem launcherItem : items) {
                                        String[] packageNameAndClassNameLauncherItem = launcherItem.getIntent().extractPackageAndClassName();
                                        String packageNameLauncherItem = packageNameAndClassNameLauncherItem[0];
                                        String classNameLauncherItem = packageNameAndClassNameLauncherItem[1];
                                        if (packageName.equals(packageNameLauncherItem) && className.equals(classNameLauncherItem)) {
                                            launcherItemSelected = launcherItem;
                                        }
                                    }
                                } else {
                                    for (LauncherItem launcherItem : items) {
                                        if (packageName.equals(launcherItem.getPackageName())) {
                                            launcherItemSelected = launcherItem;
                                        }
                                    }
                                }
                                if (launcherItemSelected != null) {
                                    // A matched card takes the launcher item's intent as well as
                                    // its image path, so its launch target is replaced.
                                    cardEntity.setIntent(launcherItemSelected.getJsonIntent());
                                    cardEntity.setImagePath(launcherItemSelected.getImagePath());
                                    cardEntity.update(getBaseContext());
                                } else {
                                    // This uses the card entity's own package name, not the one
                                    // taken from the intent, both for the report list and for the
                                    // image path.
                                    packagesNotFound.add(cardEntity.getPackageName());
                                    cardEntity.setImagePath(launcherManager.getPath(cardEntity.getPackageName()));
                                    cardEntity.update(getBaseContext());
                                }
                            } else if (cardType.equals(CardType.PHONE) || cardType.equals(CardType.SMS)) {
                                LauncherItem launcherItemSelected = null;
                                if (cursorPhones == null) {
                                    // Only contact id, number and display name are fetched, which
                                    // is what the createPhone and createSMS calls get to read from
                                    // the row.
                                    cursorPhones = getContentResolver().query(
                                            ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                                            new String[]{
                                                    ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
                                                    ContactsContract.CommonDataKinds.Phone.NUMBER,
                                                    ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME
                                            }, null, null, null);
                                }

                                // The number is read from the intent's "tel" extra. Without it,
                                // the card is left unchanged.
                                String phone = (String) nineCardIntent.getExtra("tel");
                                if (cursorPhones != null && phone != null) {
                                        // The cursor is shared between cards, so rewind it before the first row
                                        cursorPhones.moveToPosition(-1);
                                        while (cursorPhones.moveToNext()) {
                                            String auxPhone = cursorPhones.getString(
                                                    cursorPhones.getColumnIndex(
                                                            ContactsContract.CommonDataKinds.Phone.NUMBER));
                                            // Plain string equality is used, so the same number
                                            // stored with different formatting does not match. The
                                            // break keeps the first matching row.
                                            if (phone.equals(auxPhone)) {
                                                if (cardType.equals(CardType.PHONE)) {
                                                    // The cursor is passed while it sits on the matched
                                                    // row, so the item is built from that contact.
                                                    launcherItemSelected = launcherManager.createPhone(cursorPhones);
                                                } else if (cardType.equals(CardType.SMS)) {
                                                    launcherItemSelected = launcherManager.createSMS(cursorPhones);
                                                }
                                                break;
                                            }
                                        }
                                }
                                // If no row matched, the card keeps its existing image path.
                                if (launcherItemSelected != null) {
                                    cardEntity.setImagePath(launcherItemSelected.getImagePath());
                                    cardEntity.update(getBaseContext());
                                }
                            } else if (cardType.equals(CardType.EMAIL)) {
                                LauncherItem launcherItemSelected = null;
                                if (cursorEmails == null) {
                                    cursorEmails = getContentResolver().query(
                                            ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                                            new String[]{
                                                    ContactsContract.CommonDataKinds.Email.CONTACT_ID,
                                                    ContactsContract.CommonDataKinds.Email.DATA,
                                                    ContactsContract.CommonDataKinds.Email.DISPLAY_NAME
                                            }, null, null, null);
                                }
                                String email = (String) nineCardIntent.getExtra("email");
                                if (cursorEmails != null && email != null) {
                                    // The cursor is shared between cards, so rewind it before the first row
                                    cursorEmails.moveToPosition(-1);
                                    while (cursorEmails.moveToNext()) {
                                        String auxEmail = cursorEmails.getString(cursorEmails.getColumnIndex(
                                                ContactsContract.CommonDataKinds.Email.DATA));
                                        // Unlike phone numbers, emails match without regard to
                                        // case, so an address matches whatever its capitalisation.
                                        if (email.equalsIgnoreCase(auxEmail)) {
                                            launcherItemSelected = launcherManager.createEmail(cursorEmails);
                                            break;
                                        }
                                    }
                                }
                                if (launcherItemSelected != null) {
                                    cardEntity.setImagePath(launcherItemSelected.getImagePath());
                                    cardEntity.update(getBaseContext());
                                }
                            } else if (cardType.equals(CardType.SHORTCUT)) {
                                Bitmap bitmap = null;
                                // A ComponentName needs both parts, so a shortcut missing either
                                // one goes on with a null bitmap.
                                if (packageName != null && className != null) {
                                    try {
                                        Drawable drawable = getPackageManager().getActivityIcon(
                                                new ComponentName(packageName, className));
                                        if (drawable != null) {
                                            // The icon is drawn at its intrinsic size into an
                                            // ARGB_8888 bitmap whose bounds match the canvas, so
                                            // it fills the bitmap exactly.
                                            Bitmap bitmapTemp = Bitmap.createBitmap(drawable.getIntrinsicWidth(),
                                                    drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
                                            Canvas canvas = new Canvas(bitmapTemp);
                                            drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
                                            drawable.draw(canvas);
                                            bitmap = bitmapTemp;
                                        }
                                    } catch (PackageManager.NameNotFoundException e) {
                                        // A missing activity is logged without stopping the loop,
                                        // and the card still gets an image from its term alone.
                                        Crashlytics.logException(e);
                                    }
                                }

                                // createBitmap receives the card's term and the icon, which may be
                                // null, and the path it returns is stored on the card.
                                cardEntity.setImagePath(launcherManager.createBitmap(cardEntity.getTerm(), bitmap));
                                cardEntity.update(getBaseContext());
                            }
                        }
                        return packagesNotFound;
                    }

                    @Override
                    protected void onPostExecute(SafeAsyncTaskResult<List<String>, Exception> result) {
                        super.onPostExecute(result);
                        // A failure in the background task leads to failedService. A success leads
                        // to the Play lookup only if some package went unmatched.
                        if (result.ok()) {
                            if (result.getResult().size() > 0) {
                                persistenceNineCardService.googlePlayPackages(
                                        result.getResult(), new UserAuthenticatedCallback<GooglePlayPackages>(getBaseContext()) {
                                    @Override
                                    public void onResponse(final Response<GooglePlayPackages> googlePlayPackagesResponse) {
                                        super.onResponse(googlePlayPackagesResponse);
                                        // A status other than 200, or a null body, still closes
                                        // the service normally, and unmatched cards keep the path
                                        // they got from getPath.
                                        if (googlePlayPackagesResponse.getStatusCode() == 200) {
                                            if (googlePlayPackagesResponse.getResult() != null) {
                                                // closeService runs from the task's callback, so the
                                                // service stays alive until the package bitmaps have
                                                // been created.
                                                ExecutionUtils.execute(new CreateBitmapsForPackages(googlePlayPackagesResponse.getResult().getItems(), launcherManager, new com.fortysevendeg.ninecardslauncher.interfaces.Callback() {
                                                    @Override
                                                    public void onCallback(Object param) {
                                                        closeService();
                                                    }
                                                }), new Void[]{});
                                            } else {
                                                closeService();
                                            }
                                        } else {
                                            closeService();
                                        }
                                    }
                                });
                            } else {
                                closeService();
                            }
                        } else {
                            failedService();
                        }
                    }
                }, new Void[]{});
            }
        });

        // Returns the superclass's start mode. The service ends itself through stopSelf once the
        // work finishes.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service cannot be bound and works only when started.
        return null;
    }

    private void failedService() {
        // Stores 49 as the forced version, where closeService stores 0. The database-updated flag
        // and the reload broadcast are skipped on this path.
        versionManager.setForceVersion(49);
        stopForeground(true);
        stopSelf();
    }

    /**
     * Marks the update as done, clearing a forced version so it does not run again, and broadcasts
     * so the cards are reloaded with their new intents and images, then removes the notification
     * and stops.
     */
    private void closeService() {
        versionManager.setForceVersion(0);
        nineCardPreferences.setDatabaseUpdatedFromService(true);
        Intent intent = new Intent("com.fortysevendeg.ninecardslauncher.reload_cards");
        sendBroadcast(intent);
        stopForeground(true);
        stopSelf();
    }

}
