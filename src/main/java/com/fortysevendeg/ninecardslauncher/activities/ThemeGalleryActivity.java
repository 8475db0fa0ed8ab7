/*
 * Shows a three-page theme gallery over the launcher's current background and wallpaper, with tab
 * titles and a line indicator kept in step with the pager. Themes come back to the activity
 * through addTheme, applyTheme and publishThemeDialog. When a theme's wallpaper is still a web
 * URL, addTheme and applyTheme first download it on a background task, swap in the saved local
 * path and then call themselves again, so the second pass takes the local branch. Themes not yet
 * stored are saved through the persistence service before a local ThemeEntity row is inserted.
 * Applying copies the theme onto the launcher's current theme, sets RESULT_OK and finishes. A
 * single progressDialog field is shared by downloads and publishing, and onPause dismisses it.
 */
package com.fortysevendeg.ninecardslauncher.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fortysevendeg.ninecardslauncher.R;
import com.fortysevendeg.ninecardslauncher.adapters.ThemesPagerAdapter;
import com.fortysevendeg.ninecardslauncher.api.UserAuthenticatedCallback;
import com.fortysevendeg.ninecardslauncher.components.AwesomeBackground;
import com.fortysevendeg.ninecardslauncher.components.LineCollectionView;
import com.fortysevendeg.ninecardslauncher.components.WallpaperView;
import com.fortysevendeg.ninecardslauncher.dialogs.PublishThemeDialogFragment;
import com.fortysevendeg.ninecardslauncher.models.UserConfig;
import com.fortysevendeg.ninecardslauncher.models.UserConfigTheme;
import com.fortysevendeg.ninecardslauncher.providers.ThemeEntity;
import com.fortysevendeg.ninecardslauncher.services.PersistenceNineCardServiceImpl;
import com.fortysevendeg.ninecardslauncher.utils.Analytics;
import com.fortysevendeg.ninecardslauncher.utils.AppUtils;
import com.fortysevendeg.ninecardslauncher.utils.LauncherManager;
import com.google.inject.Inject;

import java.util.List;

import ly.apps.android.rest.client.Response;
import ly.apps.android.rest.utils.ExecutionUtils;
import ly.apps.api.analytics.AnalyticService;
import ly.apps.api.services.ContextUtils;
import ly.apps.api.utils.BitmapUtils;

import roboguice.activity.RoboFragmentActivity;
import roboguice.inject.InjectView;

@SuppressWarnings("deprecation")
public class ThemeGalleryActivity extends RoboFragmentActivity {

    private static final int RC_SIGN_IN = 0;

    /**
     * The tagged views are filled in by RoboGuice once the content view is set in onCreate, so
     * they can be used from onPostCreate on.
     */
    @InjectView(tag = "page_theme_line")
    LineCollectionView lineCollectionView;

    @InjectView(tag = "theme_title_my_themes")
    TextView titleMyThemes;

    @InjectView(tag = "theme_title_top_themes")
    TextView titleTopThemes;

    @InjectView(tag = "theme_title_new_themes")
    TextView titleNewThemes;

    @InjectView(tag = "wallpaper")
    private WallpaperView wallpaper;

    @InjectView(tag = "image_background")
    AwesomeBackground awesomeBackground;

    @InjectView(tag = "theme_pager")
    private ViewPager pager;

    @Inject
    AnalyticService analyticService;

    @Inject
    ContextUtils contextUtils;

    @Inject
    LauncherManager launcherManager;

    @Inject
    BitmapUtils bitmapUtils;

    @Inject
    PersistenceNineCardServiceImpl persistenceService;

    /**
     * Created in onPostCreate; the save and publish callbacks use it to reload the My Themes page,
     * so it must exist before any of them run.
     */
    private ThemesPagerAdapter themesPagerAdapter;

    /**
     * Holds the one dialog currently shown, or null; every path that dismisses it also sets it to
     * null, so the later null checks skip a dialog that is already gone.
     */
    private ProgressDialog progressDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The activity fades in while the previous screen holds; onPause sets the reverse pair for
        // leaving.
        overridePendingTransition(R.anim.fade_in, R.anim.hold);
        AppUtils.startCrashlytics(this);

        setContentView(R.layout.theme_gallery_activity);
        // Pushes the content down by the margin AppUtils computes; the cast requires the content
        // view's parent to be a FrameLayout, otherwise it throws ClassCastException.
        FrameLayout.LayoutParams lpContent = (FrameLayout.LayoutParams) findViewById(R.id.content).getLayoutParams();
        lpContent.topMargin = AppUtils.getMarginTop(this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forward the result to every attached fragment
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        // The support fragment manager can return null, or a list with null slots, so both are
        // skipped.
        if (fragments != null) {
            for (Fragment fragment : fragments) {
                if (fragment != null) {
                    fragment.onActivityResult(requestCode, resultCode, data);
                }
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // The background and wallpaper come from the launcher's current theme and collections, so
        // the gallery shows the look that is already applied.
        awesomeBackground.load(launcherManager.getTheme(), launcherManager.getCollections());
        awesomeBackground.setBase();

        wallpaper.setCurrentWallpaper(launcherManager.getTheme(), contextUtils);

        // Tab indexes 0, 1 and 2 pick the My, Top and New pages; they must match the adapter's
        // page order and the count of 3 given to the line view below.
        titleMyThemes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pager.setCurrentItem(0, true);
            }
        });
        titleTopThemes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pager.setCurrentItem(1, true);
            }
        });
        titleNewThemes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pager.setCurrentItem(2, true);
            }
        });

        // To handle line animation between top tabs
        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Moves the line under the title of the selected page, so a swipe and a title tap
                // both end with the indicator on the same tab.
                lineCollectionView.setCurrentCollection(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        themesPagerAdapter = new ThemesPagerAdapter(getSupportFragmentManager());
        pager.setAdapter(themesPagerAdapter);

        // Set the number of tabs on the line once it has been laid out
        ViewTreeObserver vto = lineCollectionView.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The listener removes itself on its first call, so the count is set only once;
                // removeOnGlobalLayoutListener exists only from Jelly Bean, and older releases use
                // the deprecated name.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    lineCollectionView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                } else {
                    lineCollectionView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
                lineCollectionView.setCollections(3);
            }
        });

    }

    @Override
    protected void onPause() {
        super.onPause();
        // Dismissing here means a download or publish callback that finishes later finds
        // progressDialog null and skips the dismiss.
        overridePendingTransition(R.anim.hold, R.anim.fade_out);
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }

    }

    public void addTheme(final UserConfigTheme userConfigTheme) {
        Analytics.Themes.Events.Add.track(analyticService, userConfigTheme.getName());
        // Rows of type 'current' are left out, so only stored gallery themes count. The loop does
        // not break, and a match on any row sets exist.
        List<ThemeEntity> themeEntities = ThemeEntity.list(getContentResolver(), "type is not 'current'", "");
        boolean exist = false;
        for (ThemeEntity t : themeEntities) {
            if (userConfigTheme.getThemeId().equals(t.getThemeId())) {
                exist = true;
            }
        }
        if (!exist) {
            // We should download wallpaper first
            if (userConfigTheme.getLocalWallpaper().startsWith("http://")
                    || userConfigTheme.getLocalWallpaper().startsWith("https://")) {
                // Indeterminate and not cancelable, so the user waits for the download.
                progressDialog = ProgressDialog.show(this, "", getString(R.string.downloadingTheme), true,
                        false);
                AsyncTask<UserConfigTheme, Void, Boolean> asyncTask = new AsyncTask<UserConfigTheme, Void, Boolean>() {

                    // Kept in a field because only doInBackground receives the parameters, while
                    // onPostExecute gets just the Boolean.
                    private UserConfigTheme theme;

                    @Override
                    protected Boolean doInBackground(UserConfigTheme... params) {
                        theme = params[0];
                        // Runs off the UI thread; a null bitmap returns false, which shows the
                        // error toast and adds nothing.
                        Bitmap bitmap = bitmapUtils.getBitmapFromURL(theme.getLocalWallpaper());
                        if (bitmap != null) {
                            String wallpaper = launcherManager.saveWallpaper(bitmap);
                            // Changes the theme object in place, so the next addTheme call sees a
                            // local path instead of a URL.
                            theme.setLocalWallpaper(launcherManager.getWallpaperPath(wallpaper));
                            return true;
                        } else {
                            return false;
                        }
                    }

                    @Override
                    protected void onPostExecute(Boolean successful) {
                        super.onPostExecute(successful);
                        // Null when onPause has already dismissed the dialog.
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                            progressDialog = null;
                        }
                        if (successful) {
                            // Runs addTheme again, duplicate check included, now with the local
                            // wallpaper path.
                            addTheme(theme);
                        } else {
                            Toast.makeText(ThemeGalleryActivity.this, R.string.errorDownloadingTheme,
                                    Toast.LENGTH_SHORT).show();
                        }
                    }
                };
                ExecutionUtils.execute(asyncTask, userConfigTheme);
            } else {
                // The local row is inserted only after the service saves it (status 200), and the
                // list refresh is posted to the UI thread because the callback's thread is not
                // fixed here.
                persistenceService.saveTheme(userConfigTheme, new UserAuthenticatedCallback<UserConfig>(this) {
                    @Override
                    public void onResponse(Response<UserConfig> userConfigResponse) {
                        super.onResponse(userConfigResponse);
                        // Any status other than 200 shows the error toast, and no local row is
                        // inserted.
                        if (userConfigResponse.getStatusCode() != 200) {
                            Toast.makeText(ThemeGalleryActivity.this, R.string.contactUsError, Toast.LENGTH_SHORT).show();
                            return;
                        }
                        ThemeEntity themeEntityNew = new ThemeEntity(userConfigTheme);
                        // Inserted before the refresh below, so loadThemes picks up the new row.
                        themeEntityNew.insert(ThemeGalleryActivity.this);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                themesPagerAdapter.getMyThemesFragment().loadThemes();
                                Toast.makeText(ThemeGalleryActivity.this, R.string.themeAddedSuccessful,
                                        Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                });
            }
        } else {
            // The theme id is already stored, so nothing is saved.
            Toast.makeText(this, R.string.themeExist, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Uses the same download-then-call-again pattern as addTheme. The download branch also points
     * any stored row for this theme at the downloaded file, and the local branch saves the theme
     * first when it is not stored. Either way it ends in apply, which finishes the activity.
     */
    public void applyTheme(final UserConfigTheme userConfigTheme) {
        Analytics.Themes.Events.Apply.track(analyticService, userConfigTheme.getName());

        // We should download wallpaper first
        if (userConfigTheme.getLocalWallpaper().startsWith("http://")
                || userConfigTheme.getLocalWallpaper().startsWith("https://")) {
            progressDialog = ProgressDialog.show(this, "", getString(R.string.downloadingTheme), true,
                    false);
            AsyncTask<UserConfigTheme, Void, Boolean> asyncTask = new AsyncTask<UserConfigTheme, Void, Boolean>() {

                private UserConfigTheme theme;

                @Override
                protected Boolean doInBackground(UserConfigTheme... params) {
                    theme = params[0];
                    Bitmap bitmap = bitmapUtils.getBitmapFromURL(theme.getLocalWallpaper());
                    if (bitmap != null) {
                        String wallpaper = launcherManager.saveWallpaper(bitmap);
                        String wallpaperPath = launcherManager.getWallpaperPath(wallpaper);
                        theme.setLocalWallpaper(wallpaperPath);
                        // Null when the theme is not stored yet; the second applyTheme call then
                        // saves it through the service, with the local path already set.
                        ThemeEntity themeEntity = ThemeEntity.getByThemeId(getContentResolver(),
                                theme.getThemeId());
                        if (themeEntity != null) {
                            themeEntity.setLocalWallpaper(wallpaperPath);
                            themeEntity.update(ThemeGalleryActivity.this);
                        }
                        return true;
                    } else {
                        return false;
                    }
                }

                @Override
                protected void onPostExecute(Boolean successful) {
                    super.onPostExecute(successful);
                    if (progressDialog != null) {
                        // dismiss throws IllegalArgumentException when the dialog's window is no
                        // longer attached; catching it lets the method still apply the theme or
                        // show the toast.
                        try {
                            progressDialog.dismiss();
                        } catch (IllegalArgumentException e) {
                            // Ignored, the dialog reference is dropped anyway
                        }
                        progressDialog = null;
                    }
                    if (successful) {
                        applyTheme(theme);
                    } else {
                        Toast.makeText(ThemeGalleryActivity.this, R.string.errorDownloadingTheme,
                                Toast.LENGTH_SHORT).show();
                    }
                }
            };
            ExecutionUtils.execute(asyncTask, userConfigTheme);

        } else {
            // Same duplicate scan as addTheme: all rows except the 'current' one are compared by
            // theme id.
            List<ThemeEntity> themeEntities = ThemeEntity.list(getContentResolver(), "type is not 'current'", "");
            boolean exist = false;
            for (ThemeEntity t : themeEntities) {
                if (userConfigTheme.getThemeId().equals(t.getThemeId())) {
                    exist = true;
                }
            }
            // A theme that is not stored yet is saved remotely and, once saved (status 200),
            // inserted locally before it is applied. apply finishes the activity, so nothing may
            // follow it.
            if (!exist) {
                persistenceService.saveTheme(userConfigTheme, new UserAuthenticatedCallback<UserConfig>(this) {
                    @Override
                    public void onResponse(Response<UserConfig> userConfigResponse) {
                        super.onResponse(userConfigResponse);
                        if (userConfigResponse.getStatusCode() != 200) {
                            Toast.makeText(ThemeGalleryActivity.this, R.string.contactUsError, Toast.LENGTH_SHORT).show();
                            return;
                        }
                        ThemeEntity themeEntityNew = new ThemeEntity(userConfigTheme);
                        themeEntityNew.insert(ThemeGalleryActivity.this);
                        apply(userConfigTheme);
                    }
                });
            } else {
                // Already stored locally, apply it directly
                apply(userConfigTheme);
            }
        }
    }

    /**
     * Overwrites the launcher's current ThemeEntity field by field rather than creating a new row,
     * then persists it, returns RESULT_OK to the caller and closes the gallery.
     */
    private void apply(UserConfigTheme userConfigTheme) {
        ThemeEntity themeEntity = launcherManager.getTheme();
        themeEntity.setThemeId(userConfigTheme.getThemeId());
        themeEntity.setAlpha(userConfigTheme.getAlpha());
        int collectionAlpha = userConfigTheme.getCollectionsAlpha();
        // Keeps the collections alpha at 51 or higher: 20 becomes 51, and 128 stays 128.
        if (collectionAlpha < 51) collectionAlpha = 51;
        themeEntity.setCollectionsAlpha(collectionAlpha);
        themeEntity.setName(userConfigTheme.getName());
        themeEntity.setDescription(userConfigTheme.getDescription());
        themeEntity.setWallpaper(userConfigTheme.getWallpaper());
        themeEntity.setLocalWallpaper(userConfigTheme.getLocalWallpaper());
        themeEntity.setColorBase1(userConfigTheme.getBaseColor().getPrimary());
        themeEntity.setColorBase2(userConfigTheme.getBaseColor().getSecondary());
        themeEntity.setColorBase3(userConfigTheme.getBaseColor().getTertiary());
        themeEntity.setUserConfigThemeColors(userConfigTheme.getColors());
        themeEntity.update(ThemeGalleryActivity.this);
        setResult(RESULT_OK);
        finish();
    }

    /**
     * Marks the theme shared before saving it. The publish dialog opens only on status 200 with a
     * non-null result, and it gets that result's id and the Plus display name, or null when there
     * is no Plus profile; any other response shows the error toast.
     */
    public void publishThemeDialog(final UserConfigTheme userConfigTheme) {
        userConfigTheme.setShared(true);
        persistenceService.saveTheme(userConfigTheme, new UserAuthenticatedCallback<UserConfig>(this) {
            @Override
            public void onResponse(Response<UserConfig> userConfigResponse) {
                super.onResponse(userConfigResponse);
                if (userConfigResponse.getStatusCode() == 200 && userConfigResponse.getResult() != null) {
                    publishThemeDialog(userConfigTheme, userConfigResponse.getResult().getId(),
                            userConfigResponse.getResult().getPlusProfile() != null ?
                                    userConfigResponse.getResult().getPlusProfile().getDisplayName() : null);
                } else {
                    Toast.makeText(ThemeGalleryActivity.this, R.string.contactUsError, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    private void publishThemeDialog(final UserConfigTheme userConfigTheme, final String userConfigId,
            final String userName) {
        // Tracked each time the dialog is shown, including each time it is shown again below.
        Analytics.Themes.Events.PublishShown.track(analyticService, userConfigTheme.getName());
        PublishThemeDialogFragment publishThemeDialogFragment = new PublishThemeDialogFragment(
                new PublishThemeDialogFragment.OnPublishTheme() {
                    @Override
                    public void onPublishTheme(UserConfigTheme userConfigTheme) {
                        // The dialog passes back a theme, and it is published only when both
                        // author and name are non-empty. Otherwise a toast is shown and the dialog
                        // opens again with the theme that was passed back, until both fields are
                        // filled.
                        if (!TextUtils.isEmpty(userConfigTheme.getAuthor())
                                && !TextUtils.isEmpty(userConfigTheme.getName())) {
                            publishTheme(userConfigTheme);
                        } else {
                            Toast.makeText(ThemeGalleryActivity.this, R.string.fieldsRequiredForPublishTheme,
                                    Toast.LENGTH_SHORT).show();
                            publishThemeDialog(userConfigTheme, userConfigId, userName);
                        }
                    }
                }, userConfigTheme, userConfigId, userName);
        publishThemeDialogFragment.show(getSupportFragmentManager(), "dialog");
    }

    /**
     * Shows a progress dialog while the service publishes the theme. On status 200 it marks the
     * stored row as shared, reloads My Themes and confirms with a toast; any other status shows an
     * error toast. The dialog is dismissed in both cases.
     */
    private void publishTheme(final UserConfigTheme userConfigTheme) {
        Analytics.Themes.Events.PublishShown.track(analyticService, userConfigTheme.getName());
        progressDialog = ProgressDialog.show(this, "", getString(R.string.publishingTheme), true, false);
        persistenceService.publishTheme(userConfigTheme, new UserAuthenticatedCallback<UserConfigTheme>(this) {
            @Override
            public void onResponse(Response<UserConfigTheme> userConfigThemeResponse) {
                // The Publish event is tracked for every response, before the status is checked,
                // so failed attempts are counted too.
                Analytics.Themes.Events.Publish.track(analyticService, userConfigTheme.getName());
                super.onResponse(userConfigThemeResponse);
                if (progressDialog != null) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
                if (userConfigThemeResponse.getStatusCode() == 200) {
                    // Looked up by theme id; null when the theme is not stored locally, and then
                    // only the list is reloaded.
                    ThemeEntity theme = ThemeEntity.getByThemeId(getContentResolver(), userConfigTheme.getThemeId());
                    if (theme != null) {
                        theme.setShared(true);
                        theme.update(getContext());
                    }
                    themesPagerAdapter.getMyThemesFragment().loadThemes();
                    Toast.makeText(ThemeGalleryActivity.this, R.string.themePublishedSuccessful, Toast.LENGTH_SHORT)
                            .show();
                } else {
                    Toast.makeText(ThemeGalleryActivity.this, R.string.themePublishError, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

}
