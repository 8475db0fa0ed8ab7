/*
 * Robolectric tests that drive the theme editor, the launcher's publish flow, the theme gallery
 * and the shared-link receiver through their views, then check the results in the theme content
 * provider, the LauncherManager, preferences, notifications, toasts and a stub backend. Before
 * each test, setUp starts the backend, adds and signs in an account, preloads apps and takes the
 * LauncherManager from the RoboGuice injector; tearDown stops the backend. Helpers let the main
 * looper run, send taps, click popup menu items and dialog list entries, and search view trees.
 * Backend calls go through PersistenceNineCardServiceImpl with callbacks that write their result
 * into a one-element array, and polling loops wait up to 15 seconds for those slots to fill.
 */
package com.fortysevendeg.ninecardslauncher;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.fortysevendeg.ninecardslauncher.activities.EditThemeActivity;
import com.fortysevendeg.ninecardslauncher.activities.NineCardsLauncherActivity;
import com.fortysevendeg.ninecardslauncher.activities.SharedItemsReceiverActivity;
import com.fortysevendeg.ninecardslauncher.activities.ThemeGalleryActivity;
import com.fortysevendeg.ninecardslauncher.adapters.PopupMenuAdapter;
import com.fortysevendeg.ninecardslauncher.api.UserAuthenticatedCallback;
import com.fortysevendeg.ninecardslauncher.components.HSVColorPickerDialog;
import com.fortysevendeg.ninecardslauncher.dialogs.AdobeKulerDialogFragment;
import com.fortysevendeg.ninecardslauncher.dialogs.DownloadLastVersionGooglePlayDialogFragment;
import com.fortysevendeg.ninecardslauncher.fragments.ListCommunityThemesFragment;
import com.fortysevendeg.ninecardslauncher.interfaces.Callback;
import com.fortysevendeg.ninecardslauncher.models.UserConfig;
import com.fortysevendeg.ninecardslauncher.models.UserConfigListThemes;
import com.fortysevendeg.ninecardslauncher.models.UserConfigTheme;
import com.fortysevendeg.ninecardslauncher.providers.NineContentProvider;
import com.fortysevendeg.ninecardslauncher.providers.ThemeEntity;
import com.fortysevendeg.ninecardslauncher.services.CreateSharedThemeService;
import com.fortysevendeg.ninecardslauncher.services.PersistenceNineCardServiceImpl;
import com.fortysevendeg.ninecardslauncher.services.SaveThemeService;
import com.fortysevendeg.ninecardslauncher.utils.AppUtils;
import com.fortysevendeg.ninecardslauncher.utils.LauncherManager;
import com.fortysevendeg.ninecardslauncher.utils.NineCardPreferences;
import com.fortysevendeg.ninecardslauncher.utils.PreloadManager;
import com.fortysevendeg.ninecardslauncher.utils.objects.Collection;
import com.fortysevendeg.ninecardslauncher.utils.types.CollectionType;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import ly.apps.android.rest.client.Response;
import ly.apps.api.response.AssetResponse;
import ly.apps.api.response.AssetThumbResponse;
import ly.apps.api.services.UserService;
import roboguice.RoboGuice;
import stubs.backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class ThemesTest {

    /**
     * Stub server started fresh for each test; tests build wallpaper URLs from its base URL, make
     * a path return an error and set the version code it reports.
     */
    private BackendServer backend;

    /**
     * Taken from the injector after sign-in and preloading; tests use it to read the current
     * theme, turn wallpaper keys into file paths, save wallpapers and add collections.
     */
    private LauncherManager launcherManager;

    @Before
    public void setUp() throws Exception {
        // Started before the account is added and signed in; tearDown stops this same instance, so
        // no test sees another test's server.
        backend = Host.startBackend();
        Host.addGoogleAccount(Host.EMAIL);
        Host.signIn(Host.EMAIL);
        // as the app does when it starts with a stored user
        Host.preloadApps();
        // Comes from the same injector the tests use to reach preferences, services and the
        // preload manager.
        launcherManager = RoboGuice.getInjector(Host.context()).getInstance(LauncherManager.class);
    }

    @After
    public void tearDown() {
        // JUnit runs @After methods even when the test fails, so the server is stopped either way.
        backend.stop();
    }

    /**
     * Lets animations and delayed posts run.
     */
    private static void settle() {
        // Five rounds that each advance the main looper's clock by 500 ms and then call
        // Host.rest(500). Work that another thread posts during one round is run by the looper in
        // the next round, so about 2.5 s pass in both clocks.
        for (int i = 0; i < 5; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            Host.rest(500);
        }
    }

    private static void touch(View view, float x, float y) {
        // Both events share the same down time, and the up event is stamped 50 ms later, so the
        // pair reads as one short tap at (x, y) in the view's own coordinates with no meta keys.
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    private static void menu(int id) {
        // Acts on the most recently shown popup menu, so it must follow right after the click that
        // opens that menu. findItem returns null when the id is not in that menu.
        PopupMenu popupMenu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popupMenu).getOnMenuItemClickListener().onMenuItemClick(popupMenu.getMenu().findItem(id));
    }

    private static void chooseInDialog(FragmentActivity activity, int position) {
        // Expects the dialog fragment to be added under the tag "dialog" and its dialog to be an
        // AlertDialog with a list. Under any other tag the lookup is null and getDialog throws
        // NullPointerException.
        AlertDialog dialog = (AlertDialog) ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("dialog")).getDialog();
        ListView items = dialog.getListView();
        // performItemClick needs a row view, so a new one is built from the adapter; the position
        // is also passed as the row id.
        items.performItemClick(items.getAdapter().getView(position, null, items), position, position);
    }

    @Test
    public void editedThemeIsCurrentAfterApply() throws Exception {
        // Snapshot taken before editing, used later to show that the first base colour changed and
        // the second did not.
        ThemeEntity before = ThemeEntity.getCurrentTheme(Host.context().getContentResolver());
        EditThemeActivity activity = Host.start(EditThemeActivity.class, new Intent());
        settle();

        // a built-in wallpaper: after the add button come the four built-in ones
        ViewGroup wallpapers = (ViewGroup) activity.findViewById(R.id.list_wallpapers);
        ((ViewGroup) wallpapers.getChildAt(wallpapers.getChildCount() - 2)).getChildAt(0).performClick();
        ((SeekBar) activity.findViewById(R.id.content_edit_theme_alpha)).setProgress(128);
        ((SeekBar) activity.findViewById(R.id.content_edit_theme_alpha_collection)).setProgress(100);

        // the first base colour, picked on the wheel
        activity.findViewById(R.id.base_colors).performClick();
        // Opens the base colour panel; settle lets it finish showing before the swatch is clicked.
        settle();
        activity.findViewById(R.id.theme_edit_color1).performClick();
        settle();
        HSVColorPickerDialog picker = (HSVColorPickerDialog) activity.findViewById(R.id.color_picker);
        // With r = width / 2, the tap lands at (w/2 + r/2, r). On a square view that is half a
        // radius to the right of the centre, at the centre's height. For a width of 400 that gives
        // r = 200 and a tap at (300, 200): inside the wheel and away from its centre, so the
        // colour changes.
        float radius = picker.getWidth() / 2f;
        touch(picker, picker.getWidth() / 2f + radius / 2, radius);
        // Read straight after the tap, before the second swatch reuses the same picker view.
        int picked = picker.getCurrentColor();
        // the second swatch keeps the first pick and opens the picker on it; going back drops
        // what was picked for it
        activity.findViewById(R.id.theme_edit_color2).performClick();
        settle();
        // Second tap straight above the centre, at (w/2, r/2); for a width of 400 that is (200,
        // 100). The asserts below show this pick is not kept.
        touch(picker, picker.getWidth() / 2f, radius / 2);
        // Clicked twice, with settle after each, so that each step back out completes before the
        // next click.
        activity.findViewById(R.id.image_background).performClick();
        settle();
        activity.findViewById(R.id.image_background).performClick();
        settle();

        activity.findViewById(R.id.top_bar_collections_options).performClick();
        // Chooses apply in the popup opened by the options click just above; applying finishes the
        // editor.
        menu(R.id.applyTheme);
        assertTrue(activity.isFinishing());

        // Reloads the manager so that its in-memory theme matches what apply stored. The same
        // asserts then run on the provider's current row and on the manager's theme.
        launcherManager.load();
        for (ThemeEntity theme : new ThemeEntity[]{ThemeEntity.getCurrentTheme(Host.context().getContentResolver()), launcherManager.getTheme()}) {
            assertEquals("drawable://wallpaper_02", theme.getWallpaper());
            assertEquals(128, theme.getAlpha());
            assertEquals(151, theme.getCollectionsAlpha());
            assertEquals(picked, theme.getBaseColor()[0]);
            // Makes sure the tap did not land on the old colour, which would leave the first
            // colour assert proving nothing.
            assertNotEquals(before.getBaseColor()[0], picked);
            assertEquals(before.getBaseColor()[1], theme.getBaseColor()[1]);
        }
    }

    @Test
    public void aPickedImageIsCroppedSavedAndAppliedAsTheWallpaper() throws Exception {
        EditThemeActivity activity = Host.start(EditThemeActivity.class, new Intent());
        settle();
        // the add button's second option picks an image
        ((ViewGroup) activity.findViewById(R.id.list_wallpapers)).getChildAt(0).performClick();
        settle();
        chooseInDialog(activity, 1);
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        // The started activity wraps the real request in EXTRA_INTENT, and the wrapped intent's
        // action must be GET_CONTENT.
        assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) pick.intent.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        File picked = File.createTempFile("picked", ".png");
        // A real 300x200 solid PNG, so the result handed back below has a file Uri that points to
        // an existing file.
        png(picked, 300, 200, Color.GREEN);
        // Hands back the picked file as the chooser would: RESULT_OK, with the file Uri as the
        // data.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        settle();
        // the picked image, copied to the aux file, is cropped (its pixels are not the picked
        // ones: Robolectric's MediaStore decodes every Uri as a blank bitmap)
        ShadowActivity.IntentForResult crop = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
        // The crop request reads from the aux wallpaper path, which holds the copy of the picked
        // image.
        assertEquals(Uri.fromFile(new File(launcherManager.getWallpaperPath(EditThemeActivity.KEY_AUX_WALLPAPER))), crop.intent.getData());
        int cropped = Color.rgb(200, 40, 40);
        // Stands in for the crop app: it writes a solid image of the requested outputX by outputY
        // size (each 0 if missing) to the EXTRA_OUTPUT path.
        png(new File(((Uri) crop.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()),
                crop.intent.getIntExtra("outputX", 0), crop.intent.getIntExtra("outputY", 0), cropped);
        // The result comes back with no data intent, because the output is in the file written
        // above.
        shadowOf(activity).receiveResult(crop.intent, Activity.RESULT_OK, null);
        settle();

        // saved, it is listed after the add button; its options use it
        ViewGroup wallpapers = (ViewGroup) activity.findViewById(R.id.list_wallpapers);
        // Six children: the add button, the newly saved image and the four built-in wallpapers.
        assertEquals(6, wallpapers.getChildCount());
        ((ViewGroup) wallpapers.getChildAt(1)).getChildAt(1).performClick();
        settle();
        // Entry 0 of the saved image's options dialog, opened by the second child of row 1,
        // selects that image before the theme is applied.
        chooseInDialog(activity, 0);
        activity.findViewById(R.id.top_bar_collections_options).performClick();
        menu(R.id.applyTheme);
        List<String> saved = RoboGuice.getInjector(Host.context()).getInstance(NineCardPreferences.class).getWallpapers();
        // Preferences hold exactly one saved wallpaper, and the applied theme's local wallpaper is
        // its file.
        assertEquals(1, saved.size());
        String path = launcherManager.getWallpaperPath(saved.get(0));
        assertEquals(path, ThemeEntity.getCurrentTheme(Host.context().getContentResolver()).getLocalWallpaper());
        FileInputStream in = new FileInputStream(path);
        Bitmap wallpaper = BitmapFactory.decodeStream(in);
        in.close();
        // The stored file is 854x1200. Its pixel at (400, 600) must match the crop colour within
        // near's tolerance, which shows that the cropped output was saved rather than the blank
        // decode.
        assertEquals(854, wallpaper.getWidth());
        assertEquals(1200, wallpaper.getHeight());
        assertTrue(Integer.toHexString(wallpaper.getPixel(400, 600)), near(cropped, wallpaper.getPixel(400, 600)));

        // the editor opened again lists it among the saved ones
        activity = Host.start(EditThemeActivity.class, new Intent());
        settle();
        wallpapers = (ViewGroup) activity.findViewById(R.id.list_wallpapers);
        assertEquals(6, wallpapers.getChildCount());
        // Thumbnail bitmap of the saved row in the new editor; its pixel at (128, 128) is compared
        // with the crop colour.
        Bitmap thumb = ((BitmapDrawable) ((ImageView) ((ViewGroup) wallpapers.getChildAt(1)).getChildAt(0)).getDrawable()).getBitmap();
        assertTrue(near(cropped, thumb.getPixel(128, 128)));

        // the add button's dialog that the system recreates closes
        wallpapers.getChildAt(0).performClick();
        settle();
        // recreate rebuilds the activity as a configuration change would, while the add dialog
        // opened above is showing; the dialog restored by the fragment manager must then not be
        // showing.
        activity.recreate();
        settle();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    private static void png(File file, int width, int height, int color) throws Exception {
        // ARGB_8888 filled with one colour and written as PNG, which is lossless, so the quality
        // value of 100 has no effect.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
    }

    /**
     * The same colour but for JPEG's small errors.
     */
    private static boolean near(int color, int other) {
        // Red, green and blue must each differ by less than 8, and alpha is ignored. For example,
        // rgb(200,40,40) against rgb(205,38,44) passes with differences of 5, 2 and 4, while
        // against rgb(208,40,40) it fails with a red difference of 8.
        return Math.abs(Color.red(color) - Color.red(other)) < 8 && Math.abs(Color.green(color) - Color.green(other)) < 8
                && Math.abs(Color.blue(color) - Color.blue(other)) < 8;
    }

    @Test
    public void kulerPaletteFillsTheColours() throws Exception {
        EditThemeActivity activity = Host.start(EditThemeActivity.class, new Intent());
        settle();
        ((ViewGroup) activity.findViewById(R.id.list_colors)).getChildAt(0).performClick();
        settle();
        chooseInDialog(activity, 2);
        settle();
        DialogFragment kuler = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("dialog");
        assertTrue(kuler instanceof AdobeKulerDialogFragment);
        // palettes finds the list in the palette dialog's window. The first child of that scroll
        // view holds one view per palette, and there must be five here.
        ViewGroup palettes = (ViewGroup) palettes(kuler.getDialog().getWindow().getDecorView()).getChildAt(0);
        assertEquals(5, palettes.getChildCount());
        palettes.getChildAt(1).performClick();
        settle();
        // the add button and one row per colour of the palette
        assertEquals(6, ((ViewGroup) activity.findViewById(R.id.list_colors)).getChildCount());

        activity.findViewById(R.id.top_bar_collections_options).performClick();
        menu(R.id.applyTheme);
        ThemeEntity theme = ThemeEntity.getCurrentTheme(Host.context().getContentResolver());
        // Five colour slots, one per palette entry in order.
        assertEquals(5, theme.getCountColors());
        String[] palette = {"2C3E50", "E74C3C", "ECF0F1", "3498DB", "2980B9"};
        for (int i = 0; i < palette.length; i++) {
            int color = Color.parseColor("#" + palette[i]);
            // Each slot must hold three equal ints, so choosing a palette sets all three values of
            // a slot to that palette colour.
            assertArrayEquals(new int[]{color, color, color}, theme.getColors(i));
        }
    }

    /**
     * The palette dialog's own scrolling list (the dialog's message area is a scroll view too).
     */
    private static ScrollView palettes(View view) {
        // Depth-first search in child order. A ScrollView counts only if its first child is a
        // LinearLayout. The method returns null when nothing matches, and the caller's getChildAt
        // would then throw NullPointerException.
        if (view instanceof ScrollView && ((ScrollView) view).getChildCount() > 0 && ((ScrollView) view).getChildAt(0) instanceof LinearLayout) {
            return (ScrollView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ScrollView found = palettes(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Picks an entry of the launcher's options popup, which lives in a window of its own.
     */
    private static void launcherOption(NineCardsLauncherActivity launcher, int position) throws Exception {
        // The popup is not in the activity's view tree, so after the click every root registered
        // with WindowManagerGlobal is searched by reflection for the list.
        launcher.findViewById(R.id.top_bar_collections_options).performClick();
        // Real-time pause so that the popup window is added before the roots are listed.
        Host.rest(500);
        Class<?> type = Class.forName("android.view.WindowManagerGlobal");
        Object global = type.getMethod("getInstance").invoke(null);
        for (String name : (String[]) type.getMethod("getViewRootNames").invoke(global)) {
            // withClass returns only the first ListView of each root. A root whose first ListView
            // has another adapter is passed over, and the first root that matches gets the click.
            ListView list = (ListView) withClass((View) type.getMethod("getRootView", String.class).invoke(global, name), ListView.class);
            if (list != null && list.getAdapter() instanceof PopupMenuAdapter) {
                list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
                return;
            }
        }
        // Reached when no window root showed a list backed by PopupMenuAdapter.
        throw new AssertionError("no options popup");
    }

    /**
     * Depth-first pre-order search that returns the first view that is an instance of type,
     * subclasses included, or null.
     */
    private static View withClass(View view, Class<?> type) {
        if (type.isInstance(view)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = withClass(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void savedThemeIsUploadedAndInTheUserConfig() throws Exception {
        Collection collection = new Collection();
        collection.setName("Empty");
        collection.setIcon("social");
        collection.setType(CollectionType.FREE);
        // An empty free collection is added at index 0 before the launcher starts.
        launcherManager.addCollection(collection, 0);
        // a picked image is the wallpaper
        Bitmap picked = Bitmap.createBitmap(64, 96, Bitmap.Config.ARGB_8888);
        picked.eraseColor(Color.rgb(10, 120, 200));
        // saveWallpaper returns a key that getWallpaperPath turns into a file path. The bytes at
        // that path are compared later with the uploaded copy.
        String wallpaperPath = launcherManager.getWallpaperPath(launcherManager.saveWallpaper(picked));

        // the editor's "publish" returns to the launcher, which takes two screenshots and asks
        // for the title and the author
        NineCardsLauncherActivity launcher = Host.start(NineCardsLauncherActivity.class, new Intent());
        settle();
        // Option 1 of the launcher's popup starts the editor for a result. Robolectric only
        // records started activities, so the editor is started by hand with that same intent.
        launcherOption(launcher, 1);
        ShadowActivity.IntentForResult edit = shadowOf(launcher).getNextStartedActivityForResult();
        EditThemeActivity editor = Host.start(EditThemeActivity.class, edit.intent);
        settle();
        editor.findViewById(R.id.top_bar_collections_options).performClick();
        menu(R.id.publishCommunity);
        // Real-time wait for the publish step, which must have finished the editor by the end of
        // it.
        Host.rest(2000);
        assertTrue(editor.isFinishing());
        // Passes the editor's result code and intent back to the launcher, as the system would on
        // return.
        shadowOf(launcher).receiveResult(edit.intent, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
        settle();
        AlertDialog dialog = (AlertDialog) ((DialogFragment) launcher.getSupportFragmentManager().findFragmentByTag("dialog")).getDialog();
        TextView author = (TextView) dialog.findViewById(R.id.save_theme_author);
        // The author field comes prefilled with "user" and is then overwritten, so the published
        // author must be the typed one.
        assertEquals("user", author.getText().toString());
        author.setText("Ana Sailor");
        ((TextView) dialog.findViewById(R.id.save_theme_title)).setText("Ocean");
        ((TextView) dialog.findViewById(R.id.save_theme_description)).setText("Blue all over");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.rest(500);
        Intent service = null;
        // Drains every started service and keeps the last SaveThemeService intent. If none was
        // started, service stays null and buildService gets a null intent.
        for (Intent started; (started = shadowOf(launcher).getNextStartedService()) != null; ) {
            if (started.getComponent().getClassName().equals(SaveThemeService.class.getName())) {
                service = started;
            }
        }
        // Built and started by hand with start id 1; the instance is kept so that a second command
        // can be sent to it later.
        SaveThemeService saver = Robolectric.buildService(SaveThemeService.class, service).create().startCommand(0, 1).get();
        settle();
        List<Notification> notifications = shadowOf((NotificationManager) Host.context().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        // Only the newest notification's title is checked.
        assertEquals(launcher.getString(R.string.themePublishedSuccessful), shadowOf(notifications.get(notifications.size() - 1)).getContentTitle().toString());

        // the user config on the backend lists the theme, its images uploaded there
        PersistenceNineCardServiceImpl persistenceService = RoboGuice.getInjector(Host.context()).getInstance(PersistenceNineCardServiceImpl.class);
        // Slot 0 receives the user config and slot 1 the first page of latest themes. Both
        // requests run at once, and the loop below waits up to 15 s for both slots.
        final Object[] answers = new Object[2];
        persistenceService.userConfig(new UserAuthenticatedCallback<UserConfig>(Host.context()) {
            @Override
            public void onResponse(Response<UserConfig> response) {
                super.onResponse(response);
                answers[0] = response.getResult();
            }
        });
        persistenceService.getThemes(ListCommunityThemesFragment.KEY_LATEST, 0, new UserAuthenticatedCallback<UserConfigListThemes>(Host.context()) {
            @Override
            public void onResponse(Response<UserConfigListThemes> response) {
                super.onResponse(response);
                answers[1] = response.getResult();
            }
        });
        // If time runs out, one slot stays null and the casts below fail with
        // NullPointerException.
        for (long end = System.currentTimeMillis() + 15000; (answers[0] == null || answers[1] == null) && System.currentTimeMillis() < end; ) {
            Host.rest(200);
        }
        List<UserConfigTheme> themes = ((UserConfig) answers[0]).getThemes();
        assertEquals(1, themes.size());
        UserConfigTheme theme = themes.get(0);
        assertEquals("Ocean", theme.getName());
        assertEquals("Blue all over", theme.getDescription());
        // The wallpaper URL must lie under the backend's /files/ path, and the bytes it serves
        // must equal the local wallpaper file's bytes.
        assertTrue(theme.getWallpaper(), theme.getWallpaper().startsWith(backend.getBaseUrl() + "/files/"));
        assertArrayEquals(read(new FileInputStream(wallpaperPath)), read(new URL(theme.getWallpaper()).openStream()));
        // Two screenshots. For each index 0 and 1, the full image and its first thumbnail are
        // compared byte for byte with the files that AppUtils names for that index.
        assertEquals(2, theme.getScreenshots().size());
        for (int i = 0; i < 2; i++) {
            AssetResponse screenshot = theme.getScreenshots().get(i);
            assertArrayEquals(read(new FileInputStream(AppUtils.getPathScreenShoot(Host.context(), i))), read(new URL(screenshot.getUri()).openStream()));
            assertArrayEquals(read(new FileInputStream(AppUtils.getThumbPathScreenShoot(Host.context(), i))),
                    read(new URL(((AssetThumbResponse) screenshot.getThumbs().get(0)).getUrl()).openStream()));
        }
        // it is among my themes on this device, and published under the author given
        assertEquals("Ocean", ThemeEntity.getByThemeId(Host.context().getContentResolver(), theme.getThemeId()).getName());
        // The first item of the latest page is taken to be this theme, the only one published in
        // this test.
        UserConfigTheme published = ((UserConfigListThemes) answers[1]).getItems().get(0);
        assertEquals(theme.getThemeId(), published.getThemeId());
        assertEquals("Ana Sailor", published.getAuthor());

        // the same service then saves another theme, which it does not publish
        NotificationManager notificationManager = (NotificationManager) Host.context().getSystemService(Context.NOTIFICATION_SERVICE);
        // Cleared so that the loop below sees only notifications from the second save.
        notificationManager.cancelAll();
        // Start id 2 on the same service instance; the intent carries only a title and an empty
        // description.
        saver.onStartCommand(new Intent(Host.context(), SaveThemeService.class).putExtra(SaveThemeService.KEY_TITLE, "Harbour")
                .putExtra(SaveThemeService.KEY_DESCRIPTION, ""), 0, 2);
        String title = launcher.getString(R.string.uploadingTheme);
        // title starts as the uploading text, so the loop runs at least once. It polls until the
        // newest notification's title is something else, or 15 s pass.
        for (long end = System.currentTimeMillis() + 15000; title.equals(launcher.getString(R.string.uploadingTheme)) && System.currentTimeMillis() < end; ) {
            settle();
            notifications = shadowOf(notificationManager).getAllNotifications();
            if (!notifications.isEmpty()) {
                title = shadowOf(notifications.get(notifications.size() - 1)).getContentTitle().toString();
            }
        }
        assertEquals(launcher.getString(R.string.saveThemeSuccessful), title);

        // asked again, the dialog that the system recreates closes
        shadowOf(launcher).receiveResult(edit.intent, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
        settle();
        launcher.recreate();
        settle();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    private static byte[] read(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        // The buffer holds 8192 bytes, so read returns -1 only at the end of the stream, and the
        // loop stops there. The stream is closed after reading.
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toByteArray();
    }

    @Test
    public void publishedThemeIsLatestForAnotherUserWhoAppliesIt() throws Exception {
        // one of my themes, with a wallpaper kept online
        UserConfigTheme harbour = launcherManager.getTheme().getUserConfigTheme();
        harbour.setThemeId("t-harbour");
        harbour.setName("Harbour");
        harbour.setDescription("Boats at dusk");
        harbour.setWallpaper(backend.getBaseUrl() + "/images/wallpaper/harbour.png");
        harbour.setLocalWallpaper(null);
        harbour.getBaseColor().setPrimary("#FFC0392B");
        new ThemeEntity(harbour).insert(Host.context());

        ThemeGalleryActivity gallery = Host.start(ThemeGalleryActivity.class, new Intent());
        settle();
        // The gallery's first fragment is the my-themes page.
        ListView mine = (ListView) gallery.getSupportFragmentManager().getFragments().get(0).getView().findViewById(R.id.list);
        int position = 0;
        // Steps through the rows until it finds the one named Harbour. If that row is missing,
        // getItem runs past the end and throws.
        while (!"Harbour".equals(((UserConfigTheme) mine.getAdapter().getItem(position)).getName())) {
            position++;
        }
        mine.getAdapter().getView(position, null, mine).findViewById(R.id.item_publish_theme).performClick();
        settle();
        AlertDialog dialog = (AlertDialog) ((DialogFragment) gallery.getSupportFragmentManager().findFragmentByTag("dialog")).getDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        // Publishing from the gallery reports success in a toast.
        assertEquals(gallery.getString(R.string.themePublishedSuccessful), ShadowToast.getTextOfLatestToast());

        // another user on another device
        Host.context().getContentResolver().delete(NineContentProvider.CONTENT_URI_THEME, ThemeEntity.THEME_ID + " = ?", new String[]{"t-harbour"});
        // Unregisters and signs in a second account, then saves that account's user config locally
        // with no callback. The 2 s real-time wait gives that request time to finish.
        RoboGuice.getInjector(Host.context()).getInstance(UserService.class).unregister();
        Host.signIn("friend@example.com");
        RoboGuice.getInjector(Host.context()).getInstance(PreloadManager.class).saveUserConfigLocal((Callback) null);
        Host.rest(2000);
        gallery = Host.start(ThemeGalleryActivity.class, new Intent());
        settle();
        ListView latest = latest(gallery);
        // The single published theme is the only row on the latest page.
        assertEquals(1, latest.getAdapter().getCount());
        View row = latest.getAdapter().getView(0, null, latest);
        List<String> texts = new ArrayList<String>();
        // Host.texts collects the row's texts, which must include the theme name and the author
        // "user".
        Host.texts(row, texts);
        assertTrue(texts.toString(), texts.contains("Harbour") && texts.contains("user"));
        row.findViewById(R.id.item_apply_theme).performClick();
        settle();

        // Applying finishes the gallery with RESULT_OK and makes t-harbour current, with its
        // colour and a local wallpaper file that exists. That same file is stored on the t-harbour
        // row.
        assertTrue(gallery.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(gallery).getResultCode());
        ThemeEntity current = ThemeEntity.getCurrentTheme(Host.context().getContentResolver());
        assertEquals("t-harbour", current.getThemeId());
        assertEquals("Harbour", current.getName());
        assertEquals("#FFC0392B", current.getColorBase1());
        assertTrue(current.getLocalWallpaper(), new File(current.getLocalWallpaper()).exists());
        // and it is among the themes of this user
        assertEquals(current.getLocalWallpaper(), ThemeEntity.getByThemeId(Host.context().getContentResolver(), "t-harbour").getLocalWallpaper());
    }

    /**
     * Opens the gallery's "latest" page and gives its list.
     */
    private static ListView latest(ThemeGalleryActivity gallery) {
        // The tab is found by its tag in the window's decor view. The list comes from the fragment
        // whose KEY_TYPE argument equals KEY_LATEST; if several match the last one wins, and the
        // result is null if none does.
        gallery.getWindow().getDecorView().findViewWithTag("theme_title_new_themes").performClick();
        settle();
        ListView latest = null;
        for (Fragment fragment : gallery.getSupportFragmentManager().getFragments()) {
            if (fragment.getArguments() != null && ListCommunityThemesFragment.KEY_LATEST.equals(fragment.getArguments().getString(ListCommunityThemesFragment.KEY_TYPE))) {
                latest = (ListView) fragment.getView().findViewById(R.id.list);
            }
        }
        return latest;
    }

    private static void waitFor(Object[] answer) {
        // Polls every 200 ms for up to 15 s. It returns even if slot 0 is still null, leaving the
        // caller to fail on it.
        for (long end = System.currentTimeMillis() + 15000; answer[0] == null && System.currentTimeMillis() < end; ) {
            Host.rest(200);
        }
    }

    /**
     * Publishes the current theme under this id, its wallpaper kept online; gives its share link.
     */
    private String publish(String themeId) {
        // The wallpaper URL is built from the id; for example, t-harbour gives the base URL
        // followed by /images/wallpaper/t-harbour.png.
        return publish(themeId, backend.getBaseUrl() + "/images/wallpaper/" + themeId + ".png");
    }

    private String publish(String themeId, String wallpaper) {
        // Sets id, name, wallpaper and a null local wallpaper on the current theme's config, then
        // publishes it and waits up to 15 s for the reply.
        UserConfigTheme theme = launcherManager.getTheme().getUserConfigTheme();
        theme.setThemeId(themeId);
        theme.setName("Harbour");
        theme.setWallpaper(wallpaper);
        theme.setLocalWallpaper(null);
        final Object[] answer = new Object[1];
        RoboGuice.getInjector(Host.context()).getInstance(PersistenceNineCardServiceImpl.class).publishTheme(theme,
                new UserAuthenticatedCallback<UserConfigTheme>(Host.context()) {
                    @Override
                    public void onResponse(Response<UserConfigTheme> response) {
                        super.onResponse(response);
                        answer[0] = response.getResult();
                    }
                });
        waitFor(answer);
        // The published theme returned by the backend carries the share link. If the wait timed
        // out, answer[0] is null and this line throws.
        return ((UserConfigTheme) answer[0]).getShareLink();
    }

    @Test
    public void sharedThemeLinkInstallsItForAnotherUser() throws Exception {
        // one theme's wallpaper is uploaded, the other's is one of the app's own
        String[] themeIds = {"t-harbour", "t-pier"};
        // Both themes are published under the first account before switching to the second one.
        String[] links = {publish(themeIds[0]), publish(themeIds[1], "drawable://wallpaper_01")};
        RoboGuice.getInjector(Host.context()).getInstance(UserService.class).unregister();
        Host.signIn("friend@example.com");

        for (int i = 0; i < themeIds.length; i++) {
            String themeId = themeIds[i];
            // the link opened on the friend's device starts the install
            Activity receiver = Host.start(SharedItemsReceiverActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(links[i])));
            // The receiver only starts CreateSharedThemeService. Robolectric records that start
            // without running it, so the service is built and run by hand with the recorded
            // intent.
            Robolectric.buildService(CreateSharedThemeService.class, shadowOf(receiver).getNextStartedService()).create().startCommand(0, 1);
            // Waits up to 15 s for this theme to become the current one.
            for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end
                    && !themeId.equals(ThemeEntity.getCurrentTheme(Host.context().getContentResolver()).getThemeId()); ) {
                Host.rest(200);
            }
            ThemeEntity installed = ThemeEntity.getByThemeId(Host.context().getContentResolver(), themeId);
            assertEquals("Harbour", installed.getName());
            assertEquals(themeId, ThemeEntity.getCurrentTheme(Host.context().getContentResolver()).getThemeId());
            // The i-th theme in the second account's user config is the one just installed, so
            // installs appear in the order of the links.
            assertEquals(themeId, userConfig().getThemes().get(i).getThemeId());
        }
        String downloaded = ThemeEntity.getByThemeId(Host.context().getContentResolver(), "t-harbour").getLocalWallpaper();
        assertTrue(downloaded, new File(downloaded).exists());
        // The built-in wallpaper stays a drawable reference, while the uploaded wallpaper was
        // downloaded to a file.
        assertEquals("drawable://wallpaper_01", ThemeEntity.getByThemeId(Host.context().getContentResolver(), "t-pier").getLocalWallpaper());
    }

    @Test
    public void galleryNeitherAddsNorAppliesAThemeTheBackendDidNotSave() throws Exception {
        publish("t-harbour");
        // The theme path returns 500 only after the publish above, so only the gallery's later
        // requests get the error.
        backend.fail("/ninecards/userconfig/theme", 500);
        String current = ThemeEntity.getCurrentTheme(Host.context().getContentResolver()).getThemeId();
        ThemeGalleryActivity gallery = Host.start(ThemeGalleryActivity.class, new Intent());
        settle();
        ListView latest = latest(gallery);
        for (int button : new int[]{R.id.item_add_theme, R.id.item_apply_theme}) {
            // Reset for each button so that the wait below sees only this click's toast.
            ShadowToast.reset();
            latest.getAdapter().getView(0, null, latest).findViewById(button).performClick();
            for (long end = System.currentTimeMillis() + 15000; ShadowToast.shownToastCount() == 0 && System.currentTimeMillis() < end; ) {
                Host.rest(200);
            }
            assertEquals(gallery.getString(R.string.contactUsError), ShadowToast.getTextOfLatestToast());
            // After each button: no t-harbour row was added, the gallery stays open and the
            // current theme is unchanged.
            assertNull(ThemeEntity.getByThemeId(Host.context().getContentResolver(), "t-harbour"));
            assertFalse(gallery.isFinishing());
            assertEquals(current, ThemeEntity.getCurrentTheme(Host.context().getContentResolver()).getThemeId());
        }
    }

    /**
     * Stores a theme of mine, its wallpaper kept online.
     */
    private void harbour() {
        // Same setup as the theme built at the start of the publish test, without the description
        // or colour change; it is inserted as a row of the signed-in account.
        UserConfigTheme harbour = launcherManager.getTheme().getUserConfigTheme();
        harbour.setThemeId("t-harbour");
        harbour.setName("Harbour");
        harbour.setWallpaper(backend.getBaseUrl() + "/images/wallpaper/harbour.png");
        harbour.setLocalWallpaper(null);
        new ThemeEntity(harbour).insert(Host.context());
    }

    /**
     * The row of the named theme on the gallery's "my themes" page, or null.
     */
    private static View mine(ThemeGalleryActivity gallery, String name) {
        // Scans the my-themes list by name and builds a new row view for the first match, so
        // clicks reach the listeners the adapter sets on that view.
        ListView mine = (ListView) gallery.getSupportFragmentManager().getFragments().get(0).getView().findViewById(R.id.list);
        for (int i = 0; i < mine.getAdapter().getCount(); i++) {
            if (name.equals(((UserConfigTheme) mine.getAdapter().getItem(i)).getName())) {
                return mine.getAdapter().getView(i, null, mine);
            }
        }
        return null;
    }

    /**
     * Blocking fetch of the signed-in account's user config, waiting up to 15 s; returns null if
     * the reply never came.
     */
    private UserConfig userConfig() {
        final Object[] answer = new Object[1];
        RoboGuice.getInjector(Host.context()).getInstance(PersistenceNineCardServiceImpl.class).userConfig(
                new UserAuthenticatedCallback<UserConfig>(Host.context()) {
                    @Override
                    public void onResponse(Response<UserConfig> response) {
                        super.onResponse(response);
                        answer[0] = response.getResult();
                    }
                });
        waitFor(answer);
        return (UserConfig) answer[0];
    }

    @Test
    public void thePublishDialogRecreatedByTheSystemCloses() throws Exception {
        harbour();
        ThemeGalleryActivity gallery = Host.start(ThemeGalleryActivity.class, new Intent());
        settle();
        mine(gallery, "Harbour").findViewById(R.id.item_publish_theme).performClick();
        settle();
        // recreate while the publish dialog is up; the dialog restored with the gallery must not
        // be showing.
        gallery.recreate();
        settle();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void myThemeIsPublishedSharedAndDeleted() throws Exception {
        harbour();
        ThemeGalleryActivity gallery = Host.start(ThemeGalleryActivity.class, new Intent());
        settle();
        // not published yet: nothing to share
        mine(gallery, "Harbour").findViewById(R.id.item_options).performClick();
        menu(R.id.share);
        // Sharing an unpublished theme shows a toast and starts no activity.
        assertEquals(gallery.getString(R.string.themeIsNoPublished), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(gallery).getNextStartedActivity());

        mine(gallery, "Harbour").findViewById(R.id.item_publish_theme).performClick();
        settle();
        ((AlertDialog) ((DialogFragment) gallery.getSupportFragmentManager().findFragmentByTag("dialog")).getDialog())
                .getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        final Object[] latest = new Object[1];
        RoboGuice.getInjector(Host.context()).getInstance(PersistenceNineCardServiceImpl.class).getThemes(ListCommunityThemesFragment.KEY_LATEST, 0,
                new UserAuthenticatedCallback<UserConfigListThemes>(Host.context()) {
                    @Override
                    public void onResponse(Response<UserConfigListThemes> response) {
                        super.onResponse(response);
                        latest[0] = response.getResult();
                    }
                });
        // Waits for the latest page, whose first item must be this theme.
        waitFor(latest);
        UserConfigTheme published = ((UserConfigListThemes) latest[0]).getItems().get(0);
        assertEquals("t-harbour", published.getThemeId());
        // The account's user config now lists it as its first theme.
        assertEquals("t-harbour", userConfig().getThemes().get(0).getThemeId());

        // shared with its link
        mine(gallery, "Harbour").findViewById(R.id.item_options).performClick();
        menu(R.id.share);
        Intent chooser = null;
        // Polls every 200 ms for up to 15 s until the gallery has started an activity.
        for (long end = System.currentTimeMillis() + 15000; chooser == null && System.currentTimeMillis() < end; ) {
            Host.rest(200);
            chooser = shadowOf(gallery).getNextStartedActivity();
        }
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        String text = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        // The shared text, wrapped in the chooser's EXTRA_INTENT, must end with ": " followed by
        // the link the backend gave when publishing.
        assertTrue(text, text.endsWith(": " + published.getShareLink()));

        // deleted on the backend and here
        mine(gallery, "Harbour").findViewById(R.id.item_options).performClick();
        menu(R.id.delete);
        // Rebuilds the row lookup every 200 ms until the theme is gone from the list or 15 s pass.
        for (long end = System.currentTimeMillis() + 15000; mine(gallery, "Harbour") != null && System.currentTimeMillis() < end; ) {
            Host.rest(200);
        }
        assertNull(mine(gallery, "Harbour"));
        assertNull(ThemeEntity.getByThemeId(Host.context().getContentResolver(), "t-harbour"));
        assertTrue(userConfig().getThemes().isEmpty());
    }

    @Test
    public void themesAreNotAppliedUntilTheAppIsUpdated() throws Exception {
        // Sets the version code the backend reports for this app's package to "53". With it,
        // applying from either page below shows the update dialog instead of applying.
        backend.setVersionCode(Host.context().getPackageName(), "53");
        harbour();
        publish("t-harbour");
        String current = ThemeEntity.getCurrentTheme(Host.context().getContentResolver()).getThemeId();
        ThemeGalleryActivity gallery = Host.start(ThemeGalleryActivity.class, new Intent());
        settle();
        // Page 0 is the my-themes page and page 1 the latest page; the same checks run on both.
        for (int page = 0; page < 2; page++) {
            ListView latest = page == 0 ? null : latest(gallery);
            (page == 0 ? mine(gallery, "Harbour") : latest.getAdapter().getView(0, null, latest)).findViewById(R.id.item_apply_theme).performClick();
            DialogFragment dialog = null;
            // The dialog can appear only after a backend reply, so the fragment manager is polled
            // for up to 15 s.
            for (long end = System.currentTimeMillis() + 15000; dialog == null && System.currentTimeMillis() < end; ) {
                Host.rest(200);
                dialog = (DialogFragment) gallery.getSupportFragmentManager().findFragmentByTag("dialog");
            }
            assertTrue(dialog instanceof DownloadLastVersionGooglePlayDialogFragment);
            assertFalse(gallery.isFinishing());
            assertEquals(current, ThemeEntity.getCurrentTheme(Host.context().getContentResolver()).getThemeId());
            // its update button opens the store page
            ((AlertDialog) dialog.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            settle();
            // The update button starts an activity whose data is the store Uri taken from
            // R.string.google_play_9cards.
            assertEquals(Uri.parse(gallery.getString(R.string.google_play_9cards)), shadowOf(gallery).getNextStartedActivity().getData());
        }
    }
}
