/*
 * Static helpers that prepare the Robolectric environment for the launcher tests and drive it.
 * They start the backend server on the port named by the app's API endpoint string, and register a
 * Google account with a cached token and a Google services content provider. They also install
 * packages with a launcher activity and write collections and cards into the app's storage. Other
 * helpers sign in or preload apps through injected services and then poll, start activities
 * through their lifecycle, and run the main looper until it stays idle. All of them work on the
 * one application context from RuntimeEnvironment, and callers stop the returned server when done.
 */
package com.fortysevendeg.ninecardslauncher;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import com.fortysevendeg.ninecardslauncher.providers.CardEntity;
import com.fortysevendeg.ninecardslauncher.providers.CollectionEntity;
import com.fortysevendeg.ninecardslauncher.utils.NineCardIntent;
import com.fortysevendeg.ninecardslauncher.utils.PreloadManager;
import com.fortysevendeg.ninecardslauncher.utils.objects.LauncherItem;

import ly.apps.api.entities.AuthGoogle;
import ly.apps.api.services.UserService;
import roboguice.RoboGuice;
import stubs.backend.BackendServer;

/**
 * The host's part of a run: the device's Google account, its installed apps, the Google services
 * provider, the backend stand-in at the address that res/values names, and the main looper.
 */
public class Host {

    /**
     * The account email the tests register and later look for on screen.
     */
    public static final String EMAIL = "user@example.com";

    /**
     * Robolectric's application for the current test; it is rebuilt for each test, so state stored
     * through it does not carry over.
     */
    public static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    public static BackendServer startBackend() throws Exception {
        // Only the port of the endpoint URL is used; binding the server there makes the app's own
        // requests reach it.
        Uri endpoint = Uri.parse(context().getString(R.string.appsly_api_endpoint));
        // Another run on this machine may hold the port for a while
        for (int i = 0; ; i++) {
            try {
                return BackendServer.start(endpoint.getPort());
            } catch (java.net.BindException e) {
                // Retries every 500 ms and rethrows on the 602nd failure, when i reaches 601. That
                // is 601 sleeps, so the wait is bounded at roughly five minutes.
                if (i > 600) {
                    throw e;
                }
                Thread.sleep(500);
            }
        }
    }

    public static void addGoogleAccount(String email) {
        Account account = new Account(email, "com.google");
        AccountManager accountManager = AccountManager.get(context());
        shadowOf(accountManager).addAuthenticator(account.type);
        shadowOf(accountManager).addAccount(account);
        accountManager.setAuthToken(account, context().getString(R.string.oauth_scopes), "token-" + email);
        // Registers GServicesProvider under the authority com.google.android.gsf.gservices, so
        // queries against that authority get its one-row cursor.
        Robolectric.setupContentProvider(GServicesProvider.class, "com.google.android.gsf.gservices");
    }

    /**
     * Signs the user in on the backend stand-in through the app's UserService, as the wizard does.
     */
    public static UserService signIn(String email) {
        // Takes UserService from the injector bound to the application context, the one the app
        // itself uses.
        UserService userService = RoboGuice.getInjector(context()).getInstance(UserService.class);
        AuthGoogle authGoogle = new AuthGoogle();
        authGoogle.setEmail(email);
        // With a null callback, completion can only be detected by polling getUserEntity.
        userService.login(authGoogle, null);
        // Polls for up to ten seconds in 200 ms rests. On timeout the service is returned anyway
        // with no user entity.
        long end = System.currentTimeMillis() + 10000;
        while (userService.getUserEntity() == null && System.currentTimeMillis() < end) {
            rest(200);
        }
        return userService;
    }

    /**
     * What the app's process does when it starts with the user signed in: the installed apps, their
     * categories and the contacts are loaded.
     */
    public static void preloadApps() {
        PreloadManager preloadManager = RoboGuice.getInjector(context()).getInstance(PreloadManager.class);
        preloadManager.preload();
        // A one-element array lets the anonymous listener set a flag that the enclosing method
        // reads; the apps and the success value are ignored.
        final boolean[] loaded = {false};
        preloadManager.getApps(new PreloadManager.PreloadAppsListener() {
            @Override
            public void onTaskFinished(List<LauncherItem> apps, boolean success) {
                loaded[0] = true;
            }
        });
        // Up to 300 rests of at most 200 ms each, about a minute. It returns quietly whether or
        // not the listener fired.
        for (int i = 0; i < 300 && !loaded[0]; i++) {
            rest(200);
        }
    }

    /**
     * A stored collection; gives its id. A null category leaves it without one.
     */
    public static int collection(int position, String name, String type, String category, String icon) {
        CollectionEntity entity = new CollectionEntity();
        entity.setPosition(position);
        entity.setName(name);
        entity.setType(type);
        entity.setAppsCategory(category);
        entity.setIcon(icon);
        // The returned id is what card() takes as collectionId.
        return entity.insert(context());
    }

    /**
     * A stored card that opens the package's main activity.
     */
    public static void card(int collectionId, int position, String title, String packageName, String type) {
        // The intent's JSON carries package_name and a class_name of the package plus
        // .MainActivity, the same activity that installApp registers.
        NineCardIntent intent = new NineCardIntent();
        intent.setAction(NineCardIntent.OPEN_APP);
        intent.put("package_name", packageName);
        intent.put("class_name", packageName + ".MainActivity");
        CardEntity entity = new CardEntity();
        entity.setPosition(position);
        entity.setCollectionId(collectionId);
        entity.setTerm(title);
        entity.setPackageName(packageName);
        entity.setType(type);
        entity.setIntent(intent.toJson());
        entity.insert(context());
    }

    /**
     * Registers the package and its MainActivity with the shadow package manager, with the label
     * on both the application and the activity. The activity gets a MAIN/LAUNCHER filter, so
     * getLaunchIntentForPackage and launcher-app queries find it.
     */
    public static void installApp(String packageName, String label) {
        PackageInfo packageInfo = new PackageInfo();
        packageInfo.packageName = packageName;
        packageInfo.applicationInfo = new ApplicationInfo();
        packageInfo.applicationInfo.packageName = packageName;
        packageInfo.applicationInfo.nonLocalizedLabel = label;
        shadowOf(context().getPackageManager()).installPackage(packageInfo);
        ComponentName component = new ComponentName(packageName, packageName + ".MainActivity");
        ActivityInfo activityInfo = shadowOf(context().getPackageManager()).addActivityIfNotPresent(component);
        activityInfo.nonLocalizedLabel = label;
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        try {
            // The shadow method declares a checked exception; it is rethrown unchecked so callers
            // need no throws clause.
            shadowOf(context().getPackageManager()).addIntentFilterForActivity(component, filter);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Starts an activity as the system does: one that finishes in onCreate is neither started nor
     * resumed, but destroyed.
     */
    public static <T extends Activity> T start(Class<T> type, Intent intent) {
        // create() runs onCreate. An activity that finished there, as the launcher does for a new
        // user, skips the rest of the lifecycle.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).create();
        if (!controller.get().isFinishing()) {
            // The full visible path: onStart, onPostCreate with no saved state, onResume, then
            // attaching the window so the views are laid out.
            controller.start().postCreate(null).resume().visible();
        } else {
            controller.destroy();
        }
        // Returns the same instance in both branches, so callers can check isFinishing or read the
        // activity it started next.
        return controller.get();
    }

    /**
     * Runs the main looper and lets background work finish, until nothing is left for a while.
     */
    public static void rest(long maxMillis) {
        // Each pass runs the main looper and then sleeps 30 ms so background threads can post
        // results. The loop ends after 20 passes in a row found the looper already idle, about 600
        // ms of quiet, or when maxMillis runs out.
        long end = System.currentTimeMillis() + maxMillis;
        int quiet = 0;
        while (System.currentTimeMillis() < end && quiet < 20) {
            // Idleness is read before the queue is run, so any pass that had tasks to run resets
            // the quiet count to zero.
            boolean idle = shadowOf(Looper.getMainLooper()).isIdle();
            shadowOf(Looper.getMainLooper()).idle();
            quiet = idle ? quiet + 1 : 0;
            try {
                Thread.sleep(30);
            } catch (InterruptedException e) {
                // An interrupt ends the rest early.
                return;
            }
        }
    }

    /**
     * Depth-first collection of non-empty texts, in child order. A view that is not VISIBLE is
     * skipped together with its whole subtree.
     */
    public static void texts(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                texts(group.getChildAt(i), out);
            }
        }
    }

    public static void screenshot(Activity activity, String path) throws Exception {
        View root = activity.getWindow().getDecorView();
        // Both sides are clamped to at least one pixel because createBitmap rejects a zero size,
        // which a decor view that was never laid out has.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        FileOutputStream out = new FileOutputStream(path);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
    }

    /**
     * The device's Google services provider, which answers the android_id that the sign-in sends.
     */
    public static class GServicesProvider extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // Answers every query with the same single android_id row in key/value columns,
            // whatever the URI, projection or selection.
            MatrixCursor cursor = new MatrixCursor(new String[]{"key", "value"});
            cursor.addRow(new Object[]{"android_id", "1234567890"});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            // Gives no MIME type, and writes change nothing: insert gives null, and delete and
            // update report zero rows.
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }
}
